/*
 * Base for scene controllers. initialize runs the subclass's localizationRoutine, and
 * getLocalizatedString looks up text keyed by the concrete controller class. A map holds callbacks
 * registered per action id, which performActionHandler later runs. The primary stage is static, so
 * every controller shares it, and App sets it before any scene loads.
 */
package com.lorrivel.pcs.ui;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.stage.Stage;

public abstract class GeneralCtrl {

	private final Map<Integer, ActionHandler> actionHandlers = new ConcurrentHashMap<Integer, ActionHandler>();
	
	protected static Stage primaryStage;

	public static final void setPrimaryStage(final Stage aStage) {
		primaryStage = aStage;
	}
	
    public abstract void localizationRoutine();
	
    protected void initialize() {
    	localizationRoutine();
    }

    protected final void performActionHandler(final int aActionId) {
        // An id with no registered handler is silently ignored.
        ActionHandler ah = actionHandlers.getOrDefault(aActionId, null);
        if (ah == null) {
            return;
        }
        
        ah.handle();
    }

    protected final String getLocalizatedString(final String aString) {
    	return ResourceHelper.getInstance().getLocalizedString(this.getClass(), aString);
    }

    public final void setActionHandler(final int aActionId, final ActionHandler aHandler) {
        actionHandlers.put(aActionId, aHandler);
    }
    
    @FunctionalInterface
    public static interface ActionHandler {
        
        void handle();
    }
}
