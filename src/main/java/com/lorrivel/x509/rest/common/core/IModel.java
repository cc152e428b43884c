package com.lorrivel.x509.rest.common.core;

import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;

import java.net.URL;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

/**
 * Table of properties which contain:
 * <ul>
 *   <li>configuration of certificate authorities and accounting information </li>
 *   <li>configuration of cryptographic parameters of environment</li>
 *   <li>access data by services which are attached to certificate authorities or are outside the infrastructure of certificate authorities</li>
 *   <li>etc</li>
 * </ul>
 * 
 * @see INamedConfig
 */
public interface IModel extends IService {

    // INPUT REST-SERVER PROPERTIES
    // LDAP
    String CA_CONFIG_LIST = "caConfigList";
    /**
     * This and the other string constants are property keys for looking up configuration values,
     * not the values themselves.
     */
    String CA_CONFIG_NAME = "caConfigName";
    String CA_CONFIG_ID = "caConfigId";

    /**
     * Expected to hold a manufacturer name matching EManufacturer.
     */
    String CA_MANUFACTURER = "caManufacturer";
    String LDAP_SERVER = "ldapServer";
    String LDAP_BASE_DN = "ldapBaseDn";
    String LDAP_LOGIN = "ldapLogin";
    /**
     * Property key only; the password itself is held in configuration.
     */
    String LDAP_PASSWORD = "ldapPassword";

    // OTHER SERVICES
    String TSP_SERVER = "tspServer";
    /**
     * Kept separate from CA configuration, so an OCSP service outside the CA infrastructure can be
     * configured.
     */
    String OCSP_SERVER = "ocspServer";
    
    // COMMON SETTINGS - main application configuration
    String USE_PROXY = "useProxyServer";
    /**
     * Consulted together with USE_PROXY.
     */
    String PROXY_SERVER = "proxyServer";
    
    /**
     * A separate proxy used only for key generation, returned by getKeyGenerationProxy.
     */
    String KEY_GENERATION_PROXY = "keyGenerationProxy";
    
    String KEY_PROFILE_FILE_NAME = "profileFileName";
    
    /**
     * Value is returned as a single string by getAvailableKeysProfiles.
     */
    String AVAILABLE_KEY_PROFILES = "availableProfiles";

    /**
     * Number of the working threads.
     */
    String WORKER_THREAD_NUMBER = "workerThreadNumber";
    
    /**
     * Parsed by setHttpsPort(String) or set directly by setHttpsPort(int).
     */
    String HTTPS_PORT = "httpsPort";
    
    /**
     * Lifetime of an unlocked access token, read through getAccessTokenUptime.
     */
    String ACCESS_TOKEN_UPTIME = "accessTokenUptime";
    String SERVICE_UPTIME = "serviceUptime";
    String CDP_ADDRESS = "cdpAddress";
    /**
     * A separate key from CDP_ADDRESS; both are kept as configuration properties.
     */
    String ACDP_ADDRESS = "acdpAddress";
    
    // Common properties of working configuration with CA
    String CMP_SERVER = "cmpServer";
    /**
     * Read and written as one string by getCaCertificateChain and setCaCertificateChain.
     */
    String CA_CERTIFICATE_CHAIN = "caCertificateChain";
    /**
     * Applies only to IIT-manufactured CAs.
     */
    String IIT_CA_CONFIG_URL = "iitCaConfigUrl";
    String KEY_CERTIFICATE = "keyCertificate";
    
    // Type of perform OCSP request
    //------------------------------------------------------------------------------------------
    String IGNORE_CERTIFICATE_OCSP = "ignoreCertificateOcsp";
    /**
     * Kept in the same OCSP group as IGNORE_CERTIFICATE_OCSP.
     */
    String ENABLE_REVOCATION_CHECK_ON_INIT = "enableRevocationCheckOnInit";
    
    /**
     * Renew expired certificate via CMP.
     */
    String RENEW_EXPIRED_CERTIFICATE = "renewExpiredCertificate";

    /**
     * Backs the deprecated getOcspUrlMapper and setOcspUrlMapper.
     */
    String OCSP_URL_MAPPER = "ocspUrlMapper";
    //------------------------------------------------------------------------------------------
    
    String SERVICE_UPTIME_EXPIRED_PROP = "serviceUptimeExpiredProp";
    /**
     * Names of state properties, as opposed to configuration keys.
     */
    String TERMINATE_USING_PERSONAL_KEYS_PROP = "terminateUsingPersonalKeysProp";
    String START_USING_PERSONAL_KEYS_PROP = "startUsingPersonalKeysProp";
    
    /**
     * A folder name literal rather than a property key.
     */
    String TMP_FOLDER_NAME = "sjwsa";
    
    // APPLICATION SERVICES PROPERTIES
    // WATCH DOG
    String WATCHDOG_ENABLED = "watchDogEnabled";
    /**
     * The watchdog values below are ints handled through their own setters and getters.
     */
    String WATCHDOG_PERIOD = "watchDogPeriod";
    String WATCHDOG_TICKET_PER_ITERATION = "watchDogTicketPerIteration";
    String WATCHDOG_INTER_ITERATION_DELAY = "watchDogInterIterationDelay";
    
    /**
     * Read through getTicketToLive.
     */
    String TICKET_TIME_TO_LIVE = "ticketTimeToLive";
    
    // Trusted anchor list service
    String TRUSTED_ANCHOR_LIST_URL = "trustedAnchorListUrl";

    // NTP server parameters
    /**
     * Maximum <b>in milliseconds</b> time difference between the machine clock and NTP server time.
     */
    String NTP_OFFSET_LIMIT_MILLIS = "ntpOffsetLimitMillis";
    /**
     * Works together with NTP_OFFSET_LIMIT_MILLIS.
     */
    String NTP_SERVER = "ntpServer";
    
    // SERVICE
    String CIPHER_COMPANY_ID = "cipherCompanyId";
    String CA_EDRPOU = "caEdrpou";
    String DSTU4145_CRYPTO_POLICY = "dstu4145CryptoPolicy";
    /**
     * A configuration key for the language setting.
     */
    String LANGUAGE = "language";

    /**
     * Check apllications features which are either denied or should be excluded from result of
     * this method.
     * 
     * @param aFeatures set of checking application features
     * @return set of application features which are denied from original set which was supplied
     * as argument to the method {@code aFeatures}
     */
    public Set<? extends EApplicationFeature> getApplicationFeatures(final Set<? extends EApplicationFeature> aFeatures);


    /**
     * Application features which are considered as denied by system.
     * 
     * @return set of denied application features
     */
    public Set<EApplicationFeature> getDeniedApplicationFeatures();

    
    /**
     * Set apllications features which are denied.<br>
     * Result of nullary method {@link #getDeniedApplicationFeatures()} shall be changed.
     * 
     * @param aFeatures set of application features which are denyed to be used in application
     * @see #getDeniedApplicationFeatures()
     */
    public void setDeniedApplicationFeatures(final Set<EApplicationFeature> aFeatures);

    /**
     * Saves ticket in internal queue and maps it to its ID.
     * 
     * @param aTicket the ticket
     */
    void saveTicket(ITicket aTicket);

    /**
     * Returns ticket for given ID from internal queue.
     * 
     * @param aTickedId the ticked id
     * @return loaded ticket
     */
    ITicket getTicket(String aTickedId);
    
    /**
     * Removes ticket for given ID from internal queue.
     * 
     * @param aTickedId the ticked id
     * @return removed ticket
     */
    ITicket deleteTicket(String aTickedId);
    
    /**
     * Gets the access token by given ID.
     * 
     * @param aTokenId the token id
     * @return <code>IAccessToken</code> object
     */
    IAccessToken getAccessToken(String aTokenId);
    
    /**
     * Creates the access token.
     * 
     * @param aUptime the uptime
     * @param aDescription the access token description
     * @return string which identifies registered access token
     */
    String createAccessToken(int aUptime, IAccessTokenDescription aDescription);
    
    /**
     * Registers predicate which approves access to tokens.
     * 
     * @param aApprover the token approver
     */
    void registerAccessTokenApprover(Predicate<IAccessTokenDescription> aApprover);

    /**
     * Factory for creating cryptographic context
     * 
     * @return the cryptographic context factory
     */
    public ICryptoContextFactory getCryptoContextFactory();
    
    /**
     * Options for X509 cryptographic context.
     * 
     * @param aSubjectEdrpou the subject edrpou
     * @return the properties
     */
    Properties getOptionsForX509CryptoContext(String aSubjectEdrpou);

    /**
     * Used to store app data on the user computer.
     * 
     * @return the user preferences node
     */
    Preferences getUserPreferencesNode();

    /**
     * Sets command line properties.
     * 
     * @param aProperties the array of command line properties
     */
    void setCommandLineProperties(String[] aProperties);
        
    /**
     * Gets the empty dedicated crypto context flag.
     * @return <code>true</code> if yes
     */
    boolean isEmptyDedicatedCryptoContextFlag();
    
    /**
     * Sets the empty dedicated crypto context flag.
     * @param aEmptyDedicatedCryptoContextFlag the empty dedicated crypto context flag
     */
    void setEmptyDedicatedCryptoContextFlag(final boolean aEmptyDedicatedCryptoContextFlag);
    
    /**
     * Gets the certificate authority configs.
     * 
     * @return the certificate authority configs
     */
    Collection<INamedConfig> getCaConfigCollection();
    
    /**
     * Adds certificate authority config.
     * 
     * @param aConfig the config
     */
    void addCaConfig(final INamedConfig aConfig);
    
    /**
     * Sets the keyless config.
     * 
     * @param aConfig the config
     */
    void setKeylessCaConfig(final INamedConfig aConfig);
    
    /**
     * Gets the current config.
     * 
     * @return the current config
     */
    INamedConfig getCurrentCaConfig();

    /**
     * Sets the current config.
     * 
     * @param aConfigName the config name
     */
    void setCurrentCaConfig(final String aConfigName);

    /**
     * A selected config, returned separately from getCurrentCaConfig.
     */
    INamedConfig getSelectedCaConfig();
    
    /**
     * Returns the proxy URL.
     * 
     * @return <code>URL</code> object
     */
    Optional<URL> getProxy();

    /**
     * Returns the key generation proxy URL.
     * 
     * @return <code>URL</code> object
     * @see #KEY_GENERATION_PROXY 
     */
    Optional<URL> getKeyGenerationProxy();

    /**
     * Set proxy for key generation.
     * 
     * @param aProxy the proxy address
     */
    void setKeyGenerationProxy(String aProxy);

    /**
     * Returns name of the profile file.
     * 
     * @return the keys profile file name
     */
    Optional<String> getKeysProfileFileName();
    
    /**
     * Returns available keys profiles.
     * 
     * @return the available keys profiles
     */
    Optional<String> getAvailableKeysProfiles();
    
    /**
     * Sets the key storage.
     * 
     * @param aKeyStorePath the name of the key storage directory
     */
    void setKeyStorage(String aKeyStorePath);

    /**
     * Sets the key storage certificate
     *
     * @param aKeyCertificatePath name of the key certificate file
     */
    void setKeyCertificate(String aKeyCertificatePath);

    /**
     * Sets the key storage password.
     * 
     * @param aKeyStoragePassword the key storage password
     */
    void setKeyStoragePassword(String aKeyStoragePassword);

    /**
     * Sets the uptime of the unlocked access token.
     * 
     * @param aTokenUptime the token uptime
     */
    void setAccessTokenUptime(String aTokenUptime);

    /**
     * Returns the uptime of the unlocked access token.
     * 
     * @return the access token uptime
     */
    int getAccessTokenUptime();

    /**
     * Int form of setAccessTokenUptime(String), for callers that have already parsed the value.
     */
    void setAccessTokenUptime(int aAccessTokenUptime);

    /**
     * Sets HTTPS port.
     * 
     * @param aHTTPSport the HTTPS port
     */
    void setHttpsPort(String aHTTPSport);

    /**
     * Returns the HTTPS port.
     * 
     * @return the HTTPS port
     */
    int getHttpsPort();

    /**
     * Int form of setHttpsPort(String).
     */
    void setHttpsPort(int aHTTPSport);

    /**
     * Sets the number of the worker threads.
     * 
     * @param aWorkerThreadNumber the Worker thread number
     */
    void setWorkerThreadNumber(String aWorkerThreadNumber);

    /**
     * Returns the number of worker threads.
     * 
     * @return the Worker thread number
     */
    int getWorkerThreadNumber();

    /**
     * Int form of setWorkerThreadNumber(String).
     */
    void setWorkerThreadNumber(int aWorkerThreadNumberInt);
    
    /**
     * Returns the CA certificates.
     * 
     * @return the CA certificate chain
     */
    String getCaCertificateChain();

    /**
     * Sets CA certificates.
     * 
     * @param aCaCertificateChain the CA certificate chain
     */
    void setCaCertificateChain(String aCaCertificateChain);

    
    /**
     * Deprecated OCSP URL mapping, backed by OCSP_URL_MAPPER.
     */
    @Deprecated
    String getOcspUrlMapper();

    @Deprecated
    void setOcspUrlMapper(String aOcspUrlMapper);

    /**
     * In case of IIT provider returns URL for CA configuration service.
     * 
     * @return URL to CA configuration service
     */
    String getIitCaConfigUrl();

    /**
     * In case of IIT provider sets URL for CA configuration service.
     * 
     * @param aIitCaConfigUrl URL to CA configuration service
     */
    void setIitCaConfigUrl(String aIitCaConfigUrl);

    //-----------------------------------------------------------------------------
    
    /**
     * Sets the watchdog <code>_ENABLED</code> property.
     * 
     * @param aIsWatchDogEnabled control is the watch dog enabled
     */
    void setWatchDogEnabled(boolean aIsWatchDogEnabled);
    
    /**
     * Gets the watchdog <code>_ENABLED</code> property.
     * 
     * @return the watch dog enabled
     */
    boolean isWatchDogEnabled();
    
    /**
     * Sets the watchdog period property.
     * 
     * @param aWatchDogPeriod the watch dog period
     */
    void setWatchDogPeriod(final int aWatchDogPeriod);
    
    /**
     * Gets the watchdog period property.
     * 
     * @return the watch dog period
     */
    int getWatchDogPeriod();
    
    /**
     * Sets the ticker per operation property.
     * 
     * @param aTicketPerOperation the ticket per operation
     */
    void setWatchDogTickerPerOperation(final int aTicketPerOperation);
    
    /**
     * Gets the ticker per operation property.
     * 
     * @return the ticket per operation
     */
    int getWatchDogTickerPerOperation();
    
    /**
     * Sets the watch dog inter iteration delay.
     * 
     * @param aInterIterationDelay the inter iteration delay
     */
    void setWatchDogInterIterationDelay(final int aInterIterationDelay);
    
    /**
     * Gets the watch dog inter iteration delay.
     * 
     * @return the inter iteration delay 
     */
    int getWatchDogInterIterationDelay();
    
    /**
     * Sets the ticket to live.
     * 
     * @param aTicketToLive the ticket to live
     */
    void setTicketToLive(final int aTicketToLive);
    
    /**
     * Gets the ticket to live.
     * 
     * @return the ticket to live
     */
    int getTicketToLive();
    
    /**
     * Re-initializes the watch dog.
     */
    void reinitWatchDog();
    
    /**
     * Library-level CA configurations, distinct from the INamedConfig collection.
     */
    Collection<CertificateAuthorityConfig> getCertificateAuthorityConfigs();
    
    /**
     * Returns issuer certificates.
     * @return <code>CCX509Certificate</code> collection
     */
    Collection<? extends CCX509Certificate> getIssuerCertificates();
    
    /**
     * The argument is Base64-encoded, as its name states.
     */
    void setTrustedAnchorList(String aTrustedAnchorListBase64);
    
    String getTrustedAnchorList();
    
    void loadTrustedAnchorList();
    
    /**
     * A Long, so it may be null when no limit is configured.
     */
    Long getNtpOffsetLimitMillis();
    
    void setNtpOffsetLimitMillis(final Long aNtpOffsetMillis);
    
    String getNtpServer();
    
    void setNtpServer(final String aNtpServerUrl);
    
    String getCipherCompanyId();
    
    void setCipherCompanyId(final String aCipherCompanyId);
    
    /**
     * May return CCX509_LIBRARY_DEFAULT, whose library policy is null.
     */
    EDstu4145CryptoPolicy getDstu4145CryptoPolicy();
}
