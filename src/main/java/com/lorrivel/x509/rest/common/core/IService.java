package com.lorrivel.x509.rest.common.core;

import java.beans.PropertyChangeListener;

/**
 * Some {@link IService} is a standalone part of application or some service, unit which can work
 * almost independently.<br>
 * Each application service is responsible for indicating about its current state. 
 *
 */
public interface IService
{

    /**
     * STOPPING marks a requested shutdown that has not completed yet.
     */
    public static enum EServiceState
    {
        /** State without operation*/
        STOPPED,
        /** Running state*/
        STARTED,
        /** State meaning request for shutdown*/
        STOPPING;
    }
    
    /**
     * Service must initialize and start its work on event of this method. If they are already running, the
     * call to this method is ignored (if the service is already in state {@link EServiceState#STARTED},
     * then current call must be ignored).
     * 
     * @return <code>boolean</code> equal to <code>true</code> if current call on this method
     * was accepted for execution
     */
    boolean start();

    /**
     * Service must stop work on event of this method. If the service is already stopped, the call to this
     * method is ignored (if the service is already in state {@link EServiceState#STOPPED}, then current
     * call must be ignored).
     */
    void stop();

    /**
     * <code>IService</code> object is able to restart itself.
     * 
     * @default.implementation Consequently stops and starts this service.
     * See {@link #stop()} and {@link #start()} methods for details.
     */
    default void restart()
    {
        // Stop comes first, so the service is started fresh; start() alone would be ignored while
        // the service is already STARTED.
        stop();
        start();
    }

    /**
     * Returns current state of service.
     * 
     * @return current state of service which is represented by element of enum {@link EServiceState}
     */
    EServiceState getState();

    /**
     * Listeners are registered per property name.
     */
    void addStateChangeListener(final String aPropertyName, final PropertyChangeListener aListener);
    
    void removeStateChangeListener(final String aPropertyName, final PropertyChangeListener aListener);

    /**
     * Name identifying this service.
     */
    String getName();
}
