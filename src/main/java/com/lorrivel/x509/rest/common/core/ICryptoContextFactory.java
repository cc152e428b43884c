package com.lorrivel.x509.rest.common.core;

/***
 * This interface presents the main factory for crypto context creation.<br>
 * As format of produced context is decision of the factory implementation, the factory is reuired
 * ONLY to perform the context creation.
 *
 * @param <V> type of base implementation interface, access to which is restricted if current context is not valid
 */
public interface ICryptoContextFactory<V>
{
    /**
     * Creates cryptographic context.
     *
     * @return crypto context
     */
    public ICryptoContext<V> createContext() throws Exception;

}
