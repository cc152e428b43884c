package com.lorrivel.x509.rest.common.core;

/**
 * Abstract definition of work session with cryptographic context.
 * 
 * @param <V> type of base implementation interface, access to which is restricted if current context is not valid
 */
public interface ICryptoContext<V> {
    
    /**
     * Gets base cryptographic instance of type defined as generic parameter of type
     * of the context.
     */
    public V getBaseInstance();
    
    
    /**
     * Check state of the context.
     * 
     * @return {@code <boolean>} whether the context can be used to obtain access to cryptographic resources (<code>true</code>), or
     * is in invalid state (<code>false</code> - renewal is expected)
     */
    public boolean isValid();

    
}
