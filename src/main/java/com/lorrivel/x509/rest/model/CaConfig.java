/*
 * Holds a CA's display name, id, manufacturer and EDRPOU, starting from built-in defaults and
 * optionally overriding them from a properties resource on the classpath. load reads the resource
 * into the shared Properties object and copies four keys onto the fields, keeping the current
 * value for any key that is absent. getConfig hands out that same Properties object.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.io.IOException;
import java.util.Properties;

public class CaConfig implements INamedConfig {
    
    private static final String EMPTY_CA_CONFIG_ID = "emptyCaConfig";
    
    private String name;
    private String id;
    private String manufacturer;
    private String edrpou;
    
    protected Properties config = new Properties();

    public CaConfig() {
        
        name = "Noname CA";
        id = EMPTY_CA_CONFIG_ID;
        manufacturer = "CIPHER";
    }
    
    protected void loadRoutine(String aPathToConfig) throws IOException {        
        
        ClassLoader cl = getClass().getClassLoader();
        // getResourceAsStream returns null for a missing resource, which makes Properties.load
        // throw; load catches that along with any IOException and reports false.
        config.load(cl.getResourceAsStream(aPathToConfig));
    }
    
    @Override
    public boolean load(String aPathToConfig) {
        
        try {
            
            loadRoutine(aPathToConfig);

            name = config.getProperty("caConfigName", name);
            id = config.getProperty("caConfigId", id);
            manufacturer = config.getProperty("caManufacturer", manufacturer);
            // edrpou has no default, so it stays null unless caEdrpou is present.
            edrpou = config.getProperty("caEdrpou", edrpou);        
            
            return true;
        } catch (Exception e) {
            // The message text is looked up under ModelService's resources, not this class's.
            String message = ResourceHelper.getInstance().getLocalizedString(ModelService.class, "cantReadConfiguration");
            LoggerHelper.getLogger().error(message + " " + aPathToConfig + ". ", e);
            
            return false;
        }
    }

    @Override
    public Properties getConfig() {
        return config;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getEdrpou() {
        return edrpou;
    }

    @Override
    public String toString() {
        return name;
    }
}
