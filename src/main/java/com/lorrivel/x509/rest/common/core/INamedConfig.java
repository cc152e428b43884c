package com.lorrivel.x509.rest.common.core;

import java.util.Properties;

/**
 * Container of properties. 
 * This interface is responsible for:
 *   <ul>
 *     <li>storing properties with certificate authority configuration parameters and other rest server configuration parameters</li>
 *     <li>loading of configuration parameter file</li>
 *   </ul>
 * 
 * @see IModel
 */
public interface INamedConfig
{

    /**
     * The boolean result reports whether loading from the given path succeeded.
     */
    public boolean load(final String aConfigPath);
    
    /**
     * Raw properties loaded into this config.
     */
    public Properties getConfig();

    /**
     * The name is what setCurrentCaConfig selects by.
     */
    public String getName();
    
    /**
     * Identifier of the config, distinct from its name.
     */
    public String getId();

    /**
     * Expected to match an EManufacturer name.
     */
    public String getManufacturer();

    //-------------------------
    // Attributes of certificate authority
    //-------------------------
    public String getEdrpou();
    
}
