/*
 * Shows log output in a non-modal dialog. initialize registers a handler with SimpleAppender that
 * appends each message to the text area on the JavaFX thread. showServiceLogDlg builds the dialog
 * on first use, wrapping the FXML topContainer with Clear log and Close buttons, and shows that
 * same dialog on later calls. localizationRoutine relabels whichever of these controls exist so
 * far.
 */
package com.lorrivel.pcs.ui;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;

public class LogSceneCtrl extends GeneralCtrl {

    @FXML
    private TextArea loggerView;

	@FXML
	private Node topContainer;
	
	@FXML
	private Label logLbl;

	/**
	 * Created on first show and kept afterwards, so later calls reuse the same dialog and its
	 * accumulated text.
	 */
	private Dialog logDlg = null;
	
	private Button clearLogButton;
    
	private Button closeButton;

	@Override
    @FXML
    protected final void initialize() {
        super.initialize();
        
    	SimpleAppender.setEventHandler(message -> {
    		if (loggerView == null) {
    			return;
    		}
    		// The append is posted to the JavaFX thread, since the handler may be called from
    		// another thread.
    		Platform.runLater(() -> loggerView.appendText(message));
    	});
    }

	@FXML
	void showServiceLogDlg() {
    	if (logDlg == null) {
    	    logDlg = new Dialog();
        	logDlg.setTitle(getLocalizatedString("log"));
    		logDlg.getDialogPane().setMinHeight(300);
    		logDlg.getDialogPane().setMinWidth(600);
    	    logDlg.setResizable(true);
    	    logDlg.initOwner(primaryStage);
    	    logDlg.initModality(Modality.NONE);
    	    logDlg.getDialogPane().setContent(topContainer);
    	    ButtonType buttonTypeClose = new ButtonType(getLocalizatedString("closeLbl"), ButtonBar.ButtonData.CANCEL_CLOSE);
    	    ButtonType buttonTypeClearLog = new ButtonType(getLocalizatedString("clearLogLnk"), ButtonBar.ButtonData.OTHER);
    	    logDlg.getDialogPane().getButtonTypes().setAll(buttonTypeClearLog, buttonTypeClose);
    	    clearLogButton = (Button) logDlg.getDialogPane().lookupButton(buttonTypeClearLog);
    	    closeButton = (Button) logDlg.getDialogPane().lookupButton(buttonTypeClose);

    	    // Consuming the action stops the dialog button from closing the dialog; the area is
    	    // then cleared, and show is called again so the dialog stays visible.
    	    clearLogButton.addEventFilter(ActionEvent.ACTION, event -> {
    	    	event.consume();
    	    	if (loggerView == null) {
        			return;
        		}
    	    	Platform.runLater(() -> {
    	    		loggerView.clear();
    	    		logDlg.show();
    	    	});
    	    });

    	    // Close is the default button, so pressing Enter closes the dialog.
    	    closeButton.setDefaultButton(true);

    		// An empty order keeps Clear log before Close, as they were added.
    		ButtonBar buttonBar = (ButtonBar) logDlg.getDialogPane().lookup(".button-bar");
    		buttonBar.setButtonOrder("");
    	}
    	logDlg.show();
    }
    
	/**
	 * Clears the text area on the JavaFX thread; it does nothing before the FXML field has been
	 * injected.
	 */
	void clearServiceLog() {
    	if (loggerView == null) {
			return;
		}
    	Platform.runLater(() -> loggerView.clear());
    }

	@Override
    public final void localizationRoutine() {
		if (logDlg != null) {
			logDlg.setTitle(getLocalizatedString("log"));
		}
	    if (clearLogButton != null) {
	    	clearLogButton.setText(getLocalizatedString("clearLogLnk"));
	    }
	    if (closeButton != null) {
	    	closeButton.setText(getLocalizatedString("closeLbl"));
	    }
	    // This label exists from FXML loading onward, so unlike the dialog controls above it needs
	    // no null check.
	    logLbl.setText(getLocalizatedString("showLogBtn"));
    }
}
