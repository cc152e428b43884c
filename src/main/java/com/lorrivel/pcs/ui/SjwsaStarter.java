package com.lorrivel.pcs.ui;

import com.lorrivel.pcs.ws.RestWebService;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.model.SjwsaModelService;

import java.beans.PropertyChangeListener;

/**
 * Launcher of the SJWSA variant: the same {@link App} with {@link SjwsaModelService} as the model,
 * which adds personal-keys sessions, the service uptime and the window's popup on request.
 */
public class SjwsaStarter {

  /**
   * The model's personal-keys events, which need no window: a session's start restarts the task
   * manager, whose workers made their crypto context at start; its end empties the key store and
   * restarts the services over the empty dedicated context.
   */
  public static final PropertyChangeListener PERSONAL_KEYS = e -> {
    // Only the two properties registered in listen arrive here, so anything other than start is
    // the end of a session.
    ISjwsaModel m = (ISjwsaModel) e.getSource();
    if (IModel.START_USING_PERSONAL_KEYS_PROP.equals(e.getPropertyName())) {
      ServiceManager.getTaskManager().restart();
      return;
    }
    // Key settings and the empty-context flag are set before the restart, so the model restarts
    // over them.
    m.setKeyStorage("");
    m.setKeyStoragePassword("");
    m.setKeyCertificate("");
    m.setEmptyDedicatedCryptoContextFlag(true);
    // The web service is stopped first and started last, so it is down the whole time the task
    // manager and the model restart.
    RestWebService.getInstance().stop();
    ServiceManager.getTaskManager().stop();
    m.restart();
    ServiceManager.getTaskManager().start();
    RestWebService.getInstance().start();
  };

  /**
   * Joins the listeners that need no window to the model.
   *
   * @param aModel the model
   * @return the model
   */
  public static ISjwsaModel listen(final ISjwsaModel aModel) {
    aModel.addStateChangeListener(IModel.START_USING_PERSONAL_KEYS_PROP, PERSONAL_KEYS);
    aModel.addStateChangeListener(IModel.TERMINATE_USING_PERSONAL_KEYS_PROP, PERSONAL_KEYS);
    return aModel;
  }

  /**
   * The application entry point.
   *
   * @param args the command line parameters
   */
  public static void main(String[] args) {
    // Listeners are attached before the application starts, so no personal-keys event is missed.
    App.main(listen(SjwsaModelService.getInstance()), args);
  }
}
