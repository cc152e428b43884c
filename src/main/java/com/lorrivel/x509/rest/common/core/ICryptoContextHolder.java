/*
 * Exposes a crypto context typed by its base instance V.
 */
package com.lorrivel.x509.rest.common.core;

public interface ICryptoContextHolder<V>
{

    public ICryptoContext<V> getCryptoContext();
        
}
