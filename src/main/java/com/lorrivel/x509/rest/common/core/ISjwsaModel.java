package com.lorrivel.x509.rest.common.core;

/**
 * Model SJWSA is the extension of {@link IModel model} with special
 * functionality used for implementation of 'SJWSA' client functions.
 * 
 * @see IModel
 *
 */
public interface ISjwsaModel extends IPcsModel
{

    // SERVICE SJWSA
    public static final String POPUP_UI = "popupUi";

    /**
     * Restarts the service uptime timeout.
     * 
     * @see #getServiceUptime()
     */
    void updateUptimeTimeout();

    /**
     * Starts using of personal keys.
     */
    void startUsingPersonalKeys();

    /**
     * Terminates using of personal keys.
     */
    void terminateUsingPersonalKeys();

    /**
     * Mark about necessity to show popup UI on outer interface.<br>
     * Interface listener is declared by the name {@value #POPUP_UI}.
     */
    void popupUi();

    /**
     * Sets the service uptime timeout.
     * 
     * @param aServiceUptime the service uptime
     * @see #getServiceUptime()
     * @see #updateUptimeTimeout()
     */
    void setServiceUptime(String aServiceUptime);

    /**
     * Gets the currently set service timeout.
     * 
     * @return {@code <int>} maximum permissible time of service uptime
     * @see #setServiceUptime(String)
     */
    int getServiceUptime();

    /**
     * Sets service uptime timeout to <code>int</code> value.
     * 
     * @see #getServiceUptime()
     * @see #setServiceUptime(String)
     */
    void setServiceUptime(int aServiceUptime);

}
