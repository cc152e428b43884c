/*
 * JavaFX controller for the operation scene, whose links terminate the application, clear the
 * service log or restart services, and whose labels are filled with localized text.
 */
package com.lorrivel.pcs.ui;

import com.lorrivel.pcs.ws.RestWebService;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.ServiceManager;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.stage.WindowEvent;

public class OperationSceneCtrl extends GeneralCtrl {

	@FXML Label actionLbl;
	@FXML Label stateLbl;
	@FXML Label terminateLnk;
	@FXML Label restartLnk;
	@FXML Label clearLogLnk;
	
	/**
	 * Maps each action to the numeric id that performActionHandler receives.
	 */
	enum ActionId {
		CLEAR_SERVICE_LOG(2);
		
		private final int id;
		
		private ActionId(int aId) {
			this.id = aId;
		}
		
		public int getId() {
			return id;
		}
	}
	
	@Override
	@FXML
	protected final void initialize() {
		super.initialize();
	}
	
	@FXML
	private void terminateService() {
		primaryStage.fireEvent(new WindowEvent(primaryStage, // Dirty hack 
				WindowEvent.WINDOW_CLOSE_REQUEST)); 		//to call onCloseRequest
	}
	
	@FXML
	private void clearServiceLog() {
		performActionHandler(ActionId.CLEAR_SERVICE_LOG.getId());
	}
	
	/**
	 * Stops the web service first and starts it last, so requests are not served while the task
	 * manager and model restart.
	 */
	@FXML
	private void restartServices() {
		IModel m = ServiceManager.getModel();
		ITaskManager tm = ServiceManager.getTaskManager();
		
		RestWebService.getInstance().stop();
		tm.stop();
		
		m.restart();
		
		tm.start();
		RestWebService.getInstance().start();
	}
	
	/**
	 * Only reapplies the localized label texts, for example after the language changes.
	 */
	void updateScene() {
		localizationRoutine();
	}
	
	@Override
	public final void localizationRoutine() {
		actionLbl.setText(getLocalizatedString("actionLbl"));
		stateLbl.setText(getLocalizatedString("stateLbl"));
		restartLnk.setText(getLocalizatedString("restartLnk"));
		terminateLnk.setText(getLocalizatedString("terminateLnk"));
		clearLogLnk.setText(getLocalizatedString("clearLogLnk"));
	}
}
