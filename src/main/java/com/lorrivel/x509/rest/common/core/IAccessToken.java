package com.lorrivel.x509.rest.common.core;

/**
 * Access tokens can be used to control availability of some application services or functionality.
 * <p>
 * Parameters of the request for access are described by {@link IAccessTokenDescription}.
 */
@FunctionalInterface
public interface IAccessToken
{

    /**
     * Responsible to trigger the logic of use of some service.
     * 
     * @return <code>true</code> if operation can be executed by initiator and <code>false</code> otherwise
     */
    public boolean utilize();
    
}
