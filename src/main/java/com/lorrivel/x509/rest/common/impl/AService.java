/*
 * Base lifecycle for services: a volatile state moves between STOPPED and STARTED under
 * synchronized start and stop, and each transition fires a property change to listeners registered
 * for STATE_PROP. Subclasses call checkInternalState before doing work so that calls made while
 * stopped are rejected. Log texts, error texts and the displayed service name come from localized
 * resources keyed by class.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class AService implements IService {

  public static final String STATE_PROP = "stateProp";
  protected final PropertyChangeSupport propertyChangeSupport;
  /**
   * Volatile so that getState and checkInternalState, which are not synchronized, read the latest
   * value written by start or stop.
   */
  protected volatile EServiceState internalState;
  protected String serviceName;

  public AService(String aServiceName) {
    this.propertyChangeSupport = new PropertyChangeSupport(this);
    this.internalState = EServiceState.STOPPED;
    this.serviceName = "nonameService";
    this.serviceName = aServiceName;
  }

  protected void checkInternalState() {
    if (internalState != EServiceState.STARTED) {
      String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "notRunned");
      throw new IllegalStateException(getName() + " " + lMessage);
    }
  }

  @Override
  public void addStateChangeListener(String aPropertyName, PropertyChangeListener aListener) {
    propertyChangeSupport.addPropertyChangeListener(aPropertyName, aListener);
  }

  @Override
  public void removeStateChangeListener(String aPropertyName, PropertyChangeListener aListener) {
    propertyChangeSupport.removePropertyChangeListener(aPropertyName, aListener);
  }

  @Override
  public synchronized boolean start() {
    String lMessage;
    // Returns false instead of throwing when not stopped, so a repeated start only logs a warning.
    if (internalState != EServiceState.STOPPED) {
      lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyRunned");
      LoggerHelper.getLogger().warn(getName() + " " + lMessage);
      return false;
    } else {
      // The event fires before the field changes, so a listener that calls getState during the
      // event still sees STOPPED.
      propertyChangeSupport.firePropertyChange(STATE_PROP, this.internalState, EServiceState.STARTED);
      internalState = EServiceState.STARTED;
      lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "succesfullyRunned");
      LoggerHelper.getLogger().info(getName() + " " + lMessage);
      return true;
    }
  }

  @Override
  public synchronized void stop() {
    String lMessage;
    if (internalState != EServiceState.STARTED) {
      lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyStopped");
      LoggerHelper.getLogger().warn(getName() + " " + lMessage);
    } else {
      // As in start, listeners are notified while getState still reports the old value.
      propertyChangeSupport.firePropertyChange(STATE_PROP, this.internalState, EServiceState.STOPPED);
      internalState = EServiceState.STOPPED;
      lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "stopped");
      LoggerHelper.getLogger().info(getName() + " " + lMessage);
    }
  }

  @Override
  public EServiceState getState() {
    return internalState;
  }

  @Override
  public String getName() {
    // The stored name is a resource key looked up against the runtime subclass, not the displayed
    // text itself.
    return ResourceHelper.getInstance().getLocalizedString(getClass(), serviceName);
  }
}
