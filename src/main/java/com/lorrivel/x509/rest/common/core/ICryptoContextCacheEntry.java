package com.lorrivel.x509.rest.common.core;

import com.lorrivel.ccx509.CCX509Context;

import java.util.Optional;

/**
 * Single cache entry which contains cryptographic context.
 */
public interface ICryptoContextCacheEntry {

    /**
     * Load and get the cryptographic state from the entry. State is of abstract type of {@link ICryptoContext}.
     * 
     * @param pass password to access to cached context
     * @return Optional of <code>ICryptoContext</code> object.
     */
    Optional <ICryptoContext<CCX509Context>> getContext(String pass);
    
    
}
