package com.lorrivel.x509.rest.common.core;

import java.util.Map;

/**
 * Presentation of specifications (general type of storage and temporary parameters by key).
 */
public interface IKeyStoreSpecification
{
    
    /**
     * Kind of storage that the temporary parameters apply to.
     */
    public EKeyStoreType getKeyStoreType();
    
    public Map<String, ?> getTemporaryParameters();
    
    /**
     * Replaces the current temporary parameters with the given map.
     */
    public void setTemporaryParameters(final Map<String, ?> aParams);
    
    public void clearTemporaryParameters();
    
    /**
     * Checks that each of the named keys is present among the temporary parameters.
     */
    public void checkTemporaryParametersPresence(final String... aParams);
    
}
