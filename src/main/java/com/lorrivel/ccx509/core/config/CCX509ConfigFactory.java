package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Factory of {@link CCX509Config} instances.
 */
public class CCX509ConfigFactory {
    
    /**
     * Shared fallback values for every config made by the single-argument and Node factories;
     * mutated only in this static block.
     */
    private final static Properties configDefaults  = new Properties();
    static {
        configDefaults.put("LdapReadTimeout", "30000");
        configDefaults.put("OcspReadTimeout", "" + CCX509Config.DEFAULT_OCSP_TIMEOUT);
        // Boolean defaults use mixed spellings ("ні", "false", "no", "disable", "disabled"), so
        // the provider must accept all of these forms.
        configDefaults.put("IgnoreCertificateOcsp", "ні");
        configDefaults.put("enable_revocation_check_on_init", "ні");
        configDefaults.put("Use_LDAP_proxy", "false");
        configDefaults.put("Use_OCSP_proxy", "disable");
        configDefaults.put("Use_TSA_proxy", "disabled");
        configDefaults.put("EnableTempCert", "no");
        configDefaults.put("enableDebug", "ні");

        configDefaults.put("IgnoreClientLdapCredentials", "false");

        // setProperty and put store the same String pair here.
        configDefaults.setProperty("TsaRequestCertificates", "true");
    }
    
    private CCX509ConfigFactory() {
    }

    /**
     * Logs every key, masking only the LDAPPassword value, compared case-insensitively; other
     * secrets are printed as is.
     */
    public static void dumpProperties(Properties cfg) {
        DebugHelper.info("CCX509Context: using configuration: ");
        Enumeration<?> en = cfg.keys();
        while (en.hasMoreElements()) {
            // Iterates only the given table's own keys, so defaults chained into it are not
            // dumped, and a non-String key throws ClassCastException.
            String key = (String) en.nextElement();
            String value = cfg.getProperty(key);
            if (key.equalsIgnoreCase("LDAPPassword"))
                value = "******";

            DebugHelper.info(key + "='" + value + "'");
            
        }
        DebugHelper.info("--> End of the configuration dump <--");
    }
     
    /**
     * Создает пустой конфиг (с дефолтовыми значениями, например для lDAP timeout)
     * @return новый {@link CCX509Config}
     * @throws CCX509ConfigException если инициализация не удалась
     */
    public static CCX509Config getEmpty() throws CCX509ConfigException {
        // With no entries, every value comes from configDefaults.
        Properties cfg = new Properties();
        
        return getInstance(cfg);
    }
    
    /**
     * Creates a new instance of driver configuration.
     * @param config a configutation data.
     * @return new {@link CCX509Config} instance with given parameters.
     * @throws CCX509ConfigException if the initialization fails.
     */
    public static CCX509Config getInstance(Properties config) throws CCX509ConfigException {
        // Dumps before validation, so even a config that fails construction is logged.
        dumpProperties(config);
        
        ConfigPropertiesProvider prov = new ConfigPropertiesProvider(
                new ConfigProperties(config), 
                configDefaults,
                "com.lorrivel.ccx509");
        
        return new CCX509ConfigImpl(prov);
    }
    
    /**
     * Creates a new instance of driver configuration.
     * 
     * This method allows to specify custom property defaults object.
     * 
     * @param config a configutation data.
     * @param configDefaults a configuration defaults object (default values).
     * @param packageName a base package name to read property descriptions from.
     * @return new {@link CCX509Config} instance with given parameters.
     * @throws CCX509ConfigException if the initialization fails.
     */
    public static CCX509Config getInstance(Properties config, Properties configDefaults, String packageName) throws CCX509ConfigException {
        // Here the caller's defaults replace the built-in configDefaults entirely, with no merge.
        dumpProperties(config);
        
        ConfigPropertiesProvider prov = new ConfigPropertiesProvider(
                new ConfigProperties(config), 
                configDefaults,
                packageName);
        
        return new CCX509ConfigImpl(prov);
    }
    
    /**
     * Creates a new instance of driver configuration.
     * @param root an xml document with driver's configuration data.
     * @return new {@link CCX509Config} instance with given configuration.
     * @throws CCX509ConfigException if the initialization fails.
     */
    public static CCX509Config getInstance(Node root) throws CCX509ConfigException {
                
        // XML configs are not dumped, unlike the Properties overloads.
        ConfigPropertiesProvider prov = new ConfigPropertiesProvider(
                new ConfigXmlSource(root), 
                configDefaults, 
                "com.lorrivel.ccx509");
        
        return new CCX509ConfigImpl(prov);
    }
}
