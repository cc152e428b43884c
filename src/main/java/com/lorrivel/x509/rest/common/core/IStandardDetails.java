package com.lorrivel.x509.rest.common.core;

/**
 * This interface represents data container with standardized details of some particular object.
 */
public interface IStandardDetails
{

    /**
     * <b>Details container parameter</b> - the code of detail.
     * 
     * @return {@code String} the code
     */
    public String getCode();

    
    /**
     * <b>Details container parameter</b> - the message of detail.
     * 
     * @return {@code String} the message
     */
    public String getMessage();

    
    /**
     * <b>Details container parameter</b> - the technical message of detail.
     * 
     * @return {@code String} the tech message
     */
    public String getTechMessage();
    
}
