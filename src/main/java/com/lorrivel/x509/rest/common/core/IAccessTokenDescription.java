package com.lorrivel.x509.rest.common.core;

/**
 * Describes access token which has request parameters to the user that can give user some description of
 * particular operation, the use of which is protected by access token. 
 * Parameters include short description for console-style mode of environment or textual information for popups and
 * UI fields.
 * 
 * @see IAccessToken
 */
public interface IAccessTokenDescription
{

    // Console-style parameters
    
    /**
     * <b>Console-style</b> parameter. General description of access token.
     */
    public String getGeneralDescription();

    
    /**
     * <b>Console-style</b> parameter. Extended (detailed) description of access token.
     */
    public String getExtendedDescription();

    
    // Popup parameters
    
    /**
     * <b>Popup</b> parameter, represents the value of preferred width of popup views.
     */
    public int getPrefViewWidth();
    
    
    /**
     * <b>Popup</b> parameter, represents the value of preferred height of popup views.
     */
    public int getPrefViewHeight();
    
    
}
