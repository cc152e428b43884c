package com.lorrivel.ccx509.core.utils;

/**
 * Defines the connection timeout for establishing a connection
 * and the read timeout for reading the data
 * from the connection.
 */
public class ConnectionTimeout 
{
    private final int connectTimeout;
    private final int readTimeout;
    
    /**
     * Zero values pass validation, so the default instance is accepted like any other; zero is not
     * checked against any special meaning here.
     */
    final static public ConnectionTimeout defaultTimeout =
        new ConnectionTimeout(0, 0);

    /**
     * Get the default instance of this class.
     * 
     * @return The default instance of the {@code ConnectionTimeout} class.
     */
    static public final ConnectionTimeout getDefault() {
        return defaultTimeout;
    }

    /**
     * Initializes an instance of the {@code ConnectionTimeout} class.
     * 
     * @param connectTimeout Connection timeout in milliseconds.
     *   Cannot be negative.
     * @param readTimeout Read timeout in milliseconds.
     *   Cannot be negative.
     */
    public ConnectionTimeout(int connectTimeout, int readTimeout) {
        // Only negative values are rejected, so zero and any positive millisecond value up to
        // Integer.MAX_VALUE are accepted.
        if(connectTimeout < 0) {
            throw new IllegalArgumentException(
                "connectTimeout < 0: " + connectTimeout);
        }
        if(readTimeout < 0) {
            throw new IllegalArgumentException(
                "readTimeout < 0: " + readTimeout);
        }
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Get the value of the connection timeout.
     * 
     * @return The value of the connection timeout,
     *   in milliseconds.
     */
    public int getConnectTimeout() { return connectTimeout; }

    /**
     * Get the value of the read timeout.
     * 
     * @return The value of the read timeout in milliseconds.
     */
    public int getReadTimeout() { return readTimeout; }

    @Override
    public String toString() 
    {
        // For example, new ConnectionTimeout(5000, 30000) prints as "[5000, 30000]".
        return String.format("[%d, %d]", connectTimeout, readTimeout);
    }

}
