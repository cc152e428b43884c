/*
 * Holds the process-wide settings and runtime state of the signing REST service as one lazily
 * created singleton. The state is a Properties table plus CA configurations, tickets and access
 * tokens, and the table is filled once on the first start from config.properties, then
 * command-line key=value pairs, then stored user preferences. start loads everything in a fixed
 * order and schedules the watchdog that expires tickets, and stop cancels it and empties tickets
 * and tokens. Remote resources (issuer certificates, the CA common-name-to-OCSP map and trusted
 * anchors) are fetched through doWithAlternativeUrl and doWithRetry, and the first two are cached
 * in volatile fields, each under its own lock. getOptionsForX509CryptoContext merges the chosen CA
 * configuration with global settings into the option set handed to the crypto context factory.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.IITOcspCertificateSourceProperties;
import com.lorrivel.ccx509.TrustedAnchorListFactory;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.EDstu4145CryptoPolicy;
import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.IAccessTokenDescription;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.AService;
import com.lorrivel.x509.rest.common.impl.Ticket;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.OcspUrlMapper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

public class ModelService extends AService implements IModel {

  /**
   * The holder class defers creating the singleton until getInstance is first called, and class
   * initialisation makes the creation thread-safe.
   */
  private static class InstanceHolder {

    static final ModelService INSTANCE = new ModelService();
  }

  /**
   * Lets doWithAlternativeUrl accept a lambda that throws checked exceptions, such as the body
   * passed to doWithRetry, without wrapping them first.
   */
  @FunctionalInterface
  interface FunctionWithException<T, R> {
    R apply(T t) throws Exception;
  }

  public static ModelService getInstance() {
    return ModelService.InstanceHolder.INSTANCE;
  }

  /**
   * Static, so every instance shares it. The constructor fills it from ca/ca-keyless.properties.
   * It is the fallback in getOptionsForX509CryptoContext when an id has no entry, and what
   * getCurrentCaConfig returns while the empty-context flag is set.
   */
  static final AtomicReference<INamedConfig> KEYLESS_CA_CONFIG = new AtomicReference<>();
  static final String CONFIG_FILE = "config.properties";
  static final String PREFERENCE_NODE = "/com/ciper/x509/sjwsa";
  /**
   * Limits applied by setAccessTokenUptime: text that does not parse becomes 180, and any number
   * is clamped into 10..1800.
   */
  static final Integer ACCESS_TOKEN_UPTIME_DEFAULT = 180;
  static final Integer MIN_ACCESS_TOKEN_UPTIME = 10;
  static final Integer MAX_ACCESS_TOKEN_UPTIME = 1800;
  /**
   * Used when the httpsPort text does not parse; the int setter then clamps the value into
   * 1..65535.
   */
  static final Integer HTTPS_PORT_DEFAULT = 8081;
  /**
   * Worker thread count: unparseable text becomes 1, and numbers are clamped into 1..100.
   */
  static final Integer WORKER_THREAD_NUMBER_DEFAULT = 1;
  static final Integer MIN_WORKER_THREAD_NUMBER = 1;
  static final Integer MAX_WORKER_THREAD_NUMBER = 100;

  /**
   * reinitWatchDog schedules with TimeUnit.SECONDS, so this default is read as 1800 seconds.
   */
  public static final Integer WATCHDOG_PERIOD_DEFAULT = 1800; // 30m
  /**
   * The watchdog scan pauses after this many tickets.
   */
  public static final Integer WATCHDOG_TICKET_PER_ITERATION_DEFAULT = 1000;
  /**
   * Length of each pause between watchdog batches, in milliseconds.
   */
  public static final Integer WATCHDOG_INTER_ITERATION_DELAY_DEFAULT = 100;
  /**
   * Default age limit passed to Ticket.isOutdated by getTicket and the watchdog.
   */
  public static final Integer TICKET_TIME_TO_LIVE_DEFAULT = 3600;

  /**
   * Any value other than OFF, compared case-insensitively, keeps approval on; when the property is
   * absent the default is ON.
   */
  public static String PRIVATE_KEY_ACCESS_CONFIRMATION_SYSTEM_PROPERTY =
      "sjwsa.privateKeyAccessConfirmation";

  /**
   * Keyed by the string form of each ticket context's id; ConcurrentHashMap lets request threads
   * and the watchdog thread touch it at once.
   */
  final Map<String, ITicket> tickets = new ConcurrentHashMap<>();
  /**
   * Ids the watchdog found outdated on one run. They are deleted at the start of the next run, so
   * an expired ticket stays in the map for up to one period; getTicket already hides it during
   * that time.
   */
  final Set<String> ticketsMarkedToBeDeleted = ConcurrentHashMap.newKeySet();
  /**
   * Single source of truth for all settings; getters re-parse the stored text on every call.
   */
  final Properties settings = new Properties();

  final AccessTokenStore accessTokenStore = new AccessTokenStore();
  /**
   * Created on demand by reinitWatchDog and set back to null by stop, so a later start builds a
   * fresh one.
   */
  private ScheduledExecutorService scheduler;
  ScheduledFuture watchDogFuture;

  /**
   * One lock per cached remote resource, so a slow download of one resource does not block loading
   * of the others.
   */
  private final Object lockForIitCaCommonNameToOcsp = new Object();
  private final Object lockForCertificateAuthorityConfigs = new Object();
  private final Object lockForIssuerCertificates = new Object();
  private final Object lockForTrustedAnchorListLoading = new Object();

  /**
   * LinkedHashMap keeps insertion order for getCaConfigCollection; the synchronized wrapper guards
   * single operations only.
   */
  private final Map<String/* ID конфигурации УЦ */, INamedConfig> caConfigs =
      Collections.synchronizedMap(new LinkedHashMap<>());
  /**
   * Set by the first addCaConfig call through compareAndSet, then possibly replaced by the stored
   * preference or setCurrentCaConfig.
   */
  private final AtomicReference<String /* ID выбранной конфигурации УЦ */> activeCaConfigId =
      new AtomicReference<>();
  /**
   * While this is null, createAccessToken refuses every token unless confirmation is switched off.
   */
  private final AtomicReference<Predicate<IAccessTokenDescription>> accessTokenApprover =
      new AtomicReference<>();
  /**
   * Replaced as a whole, never mutated, so readers always see one consistent set.
   */
  private final AtomicReference<Set<EApplicationFeature>> deniedApplicationFeatures =
      new AtomicReference<>(Collections.unmodifiableSet(Collections.emptySet()));
  /**
   * When true, getCurrentCaConfig returns the keyless configuration instead of the selected one.
   */
  private final AtomicBoolean emptyCryptoContextFlag = new AtomicBoolean(false);

  /**
   * Empty string means unset; setKeyStoragePassword turns null into "" so this is never null.
   */
  private volatile String keyStorePassword = "";

  private volatile String keyStore = "";

  private volatile String keyCertificate = "";

  /**
   * Overlay applied on top of config.properties by start; it is read only while the settings table
   * is still empty.
   */
  private volatile Map<String, String> commandLineProperties = new HashMap<>();

  /**
   * Keys are the JSON text of each issuer CN, quotes included, because JsonValue.toString renders
   * a string with its quotes. Null until the first load.
   */
  private volatile Map<String, String> iitCaCommonNameToOcsp;

  /**
   * Built on the first call to getCertificateAuthorityConfigs and then returned unchanged; nothing
   * here resets it.
   */
  private volatile Collection<CertificateAuthorityConfig> certificateAuthorityConfigs;

  /**
   * Null until the first download. A failed download leaves it null, so the next call tries again.
   */
  private volatile Collection<? extends CCX509Certificate> issuerCertificates;

  /**
   * Protected so only getInstance and subclasses create it. The keyless configuration must exist
   * before any options lookup, and the locale listener persists every later language change.
   */
  protected ModelService() {
    super("modelService");
    CaConfig keyLessCaConfig = new CaConfig();
    keyLessCaConfig.load("ca/ca-keyless.properties");
    setKeylessCaConfig(keyLessCaConfig);
    ResourceHelper.getInstance().addLocaleChangeListener(e -> localizationRoutine());
  }

  /**
   * Splits the comma list and loads each file in order; a file whose load returns false is
   * skipped. For example, "a.properties,b.properties" loads both, and the first one that loads
   * becomes active unless an id was already set. An unset property yields one empty entry that
   * goes to CaConfig.load as is.
   */
  private void loadCaConfigs() {

    String caConfigListStr = settings.getProperty("caConfigList", "");
    List<String> caConfigList = Arrays.asList(caConfigListStr.split(","));

    for (String config : caConfigList) {
      CaConfig cc = new CaConfig();
      if (cc.load(config)) {
        addCaConfig(cc);
      }
    }
  }

  /**
   * Saves the new language so applyUserPreferences can restore it on the next start.
   */
  private void localizationRoutine() {

    Locale locale = ResourceHelper.getInstance().getLocale();
    Preferences pref = Preferences.userRoot().node(PREFERENCE_NODE);
    pref.put("language", locale.getLanguage());
  }

  /**
   * Downloads a JSON array of objects, each with issuerCNs and ocspAccessPointAddress, and maps
   * every CN to that OCSP address. Any failure surfaces as a RuntimeException that names the
   * configured URL, including when iitCaConfigUrl is not set.
   */
  private void loadIitCaCommonNameToOcspMap() {

    synchronized (lockForIitCaCommonNameToOcsp) {
      try {

        JsonArray iitCa = doWithAlternativeUrl(settings.getProperty("iitCaConfigUrl"),
            alternativeUrl ->
            {
              return doWithRetry(() ->
              {
                URL url = new URL(alternativeUrl);
                URLConnection urlConnection = url.openConnection();
                // Bounded timeouts, 5 s to connect and 10 s to read, keep a dead host from hanging
                // startup or the first options lookup.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                InputStream is = urlConnection.getInputStream();
                JsonReader jr = Json.createReader(is);

                return jr.readArray();
              }, 3);
            });

        Map<String, String> caToOcspMap = new HashMap<>();
        iitCa.forEach(s ->
        {
          JsonObject job = (JsonObject) s;
          JsonArray commonNames = job.getJsonArray("issuerCNs");
          String ocspUrl = "http://" + job.getString("ocspAccessPointAddress");
          // Each CN key keeps its surrounding quotes; getCertificateAuthorityConfigs wraps its
          // lookup key in quotes to match.
          commonNames.forEach(s1 -> caToOcspMap.put(s1.toString(), ocspUrl));
        });

        // The map is fully built before this single volatile write, so readers never see a
        // half-filled map.
        iitCaCommonNameToOcsp = Collections.unmodifiableMap(caToOcspMap);
      } catch (Exception e) {
        throw new RuntimeException("Помилка читання налаштувань АЦСК/КНЕДП ІТТ за адресою: "
            + settings.getProperty("iitCaConfigUrl"), e);
      }
    }
  }

  /**
   * The stored language wins over the settings default "uk", and the country is always UA. A
   * stored CA config id is applied only if that id was loaded, so a stale id keeps the
   * first-loaded configuration.
   */
  private void applyUserPreferences() {

    Preferences pref = getUserPreferencesNode();
    String language = settings.getProperty("language", "uk");
    language = pref.get("language", language);
    Locale locale = new Locale(language, "UA");
    ResourceHelper.getInstance().setLocale(locale);

    String currentActiveConfigId = activeCaConfigId.get();
    String configId = pref.get("caConfigId", currentActiveConfigId);
    if (caConfigs.containsKey(configId)) {
      activeCaConfigId.set(pref.get("caConfigId", currentActiveConfigId));
    }
  }

  /**
   * Passes the raw text back through the setters so clamping and defaults apply; for example,
   * workerThreadNumber "abc" becomes 1 and "250" becomes 100.
   */
  protected void applyConfigFileProperties() {
    // применение известных параметров конфигурации
    setAccessTokenUptime(settings.getProperty("accessTokenUptime", ""));
    setHttpsPort(settings.getProperty("httpsPort", ""));
    setWorkerThreadNumber(settings.getProperty("workerThreadNumber", ""));
    // Must run after setWorkerThreadNumber: the PKCS#11 session is closed before a new one only
    // when exactly one worker thread is configured.
    X509CryptoContainerHelper.setClosePkcs11SessionBeforeTheNewOne(getWorkerThreadNumber() == 1);

    // Network download; a failure here propagates to start, which then returns false.
    loadTrustedAnchorList();
  }

  /**
   * Набор опций приложения. Содержит как криптографические опции, блокируемые на уровне
   * криптографических устройств, так и опции, относящиеся к самому приложению.
   *
   * @param aCryptoContextFeatures опции, полученные из контекста, переданного в сервис
   * @return разрешенные для использования опции приложения
   */
  @Override
  public Set<? extends EApplicationFeature> getApplicationFeatures(
      Set<? extends EApplicationFeature> aCryptoContextFeatures) {
    // These four features are always offered before the denied set is removed.
    Set<EApplicationFeature> features = EnumSet.of(//
        EApplicationFeature.DS_VERIFY_OPT, //
        EApplicationFeature.TS_CREATE_OPT, //
        EApplicationFeature.TS_VERIFY_OPT, //
        EApplicationFeature.IIT_KEYS_OPT);

    // Any keyGenerationProxy value that parses as a URL turns on all three key-change and
    // generation features.
    if (getKeyGenerationProxy().isPresent()) {
      features.add(EApplicationFeature.START_KEYS_CHANGE_OPT);
      features.add(EApplicationFeature.KEYS_CHANGE_OPT);
      features.add(EApplicationFeature.KEYS_GENERATION_OPT);
    }

    if (getProxy().isPresent()) {
      features.add(EApplicationFeature.HTTP_PROXY_OPT);
    }

    // Signing is offered only when the crypto context reports signature certificate information.
    if (aCryptoContextFeatures
             .contains(EApplicationFeature.CERT_SIGNATURE_INFO_OPT)) {
      features.add(EApplicationFeature.DS_CREATE_OPT);
      features.add(EApplicationFeature.CERT_SIGNATURE_INFO_OPT);
    }

    // Encryption and decryption depend on a key-agreement certificate being present.
    if (aCryptoContextFeatures
             .contains(EApplicationFeature.CERT_KEYAGREEMENT_INFO_OPT)) {
      features.add(EApplicationFeature.CERT_KEYAGREEMENT_INFO_OPT);
      features.add(EApplicationFeature.DECRYPT);
      features.add(EApplicationFeature.ENCRYPT);
    }

    // Removal runs last, so a denied feature is removed even if an earlier step added it.
    features.removeAll(getDeniedApplicationFeatures());

    return features;
  }

  @Override
  public Preferences getUserPreferencesNode() {
    return Preferences.userRoot().node(PREFERENCE_NODE);
  }

  /**
   * A ticket whose context id is already present replaces the earlier one.
   */
  @Override
  public void saveTicket(ITicket aTicket) {
    checkInternalState();
    tickets.put(aTicket.getContext().getId().toString(), aTicket);
  }

  @Override
  public ITicket getTicket(String aUuid) {
    checkInternalState();
    // An outdated ticket is reported as missing only while the watchdog is enabled; it stays in
    // the map until the watchdog deletes it.
    ITicket t = tickets.getOrDefault(aUuid, null);
    if (t != null && isWatchDogEnabled()) {

      if (Ticket.isOutdated(t, getTicketToLive())) {
        return null;
      }
    }
    return t;
  }

  @Override
  public ITicket deleteTicket(String aUuid) {
    checkInternalState();
    if (tickets.containsKey(aUuid)) {
      // The context is cleaned up before the ticket leaves the map.
      tickets.get(aUuid).getContext().cleanUp();
      return tickets.remove(aUuid);
    } else {
      return null;
    }
  }

  /**
   * Returns the new token from the store, or null when approval is required and the approver is
   * missing or rejects the description.
   */
  @Override
  public String createAccessToken(final int aLimit,
                                  IAccessTokenDescription aAccessTokenDescription) {
    checkInternalState();

    String accessTokenConfirmIndicator = System.getProperty(PRIVATE_KEY_ACCESS_CONFIRMATION_SYSTEM_PROPERTY,
        "ON");

    // For example, a property value of "off" upper-cases to OFF and skips approval entirely.
    if (accessTokenConfirmIndicator.toUpperCase().equals("OFF")) {
      return accessTokenStore.createAccessToken(aLimit, getAccessTokenUptime());
    } else {
      if (accessTokenApprover.get() == null) {
        String message = ResourceHelper.getInstance().getLocalizedString(
            ModelService.class,
            "dsHandlerDontSet");
        LoggerHelper.getLogger().warn(message);
        return null;
      }

      if (!accessTokenApprover.get().test(aAccessTokenDescription)) {
        return null;
      }
    }

    return accessTokenStore.createAccessToken(aLimit, getAccessTokenUptime());
  }

  @Override
  public IAccessToken getAccessToken(String aUuid) {
    checkInternalState();
    return accessTokenStore.getAccessToken(aUuid);
  }

  /**
   * Builds the factory from the current configuration's options plus the key store path and
   * password set earlier.
   */
  @Override
  public ICryptoContextFactory getCryptoContextFactory() {
    return X509CryptoContextFactory.createInstance(
        getOptionsForX509CryptoContext(getCurrentCaConfig().getId()), keyStore,
        keyStorePassword);
  }

  /**
   * Translates configuration property names into the names the X509 library expects. An unknown id
   * falls back to the keyless configuration. IgnoreCertificateOcsp defaults to "false", and
   * enable_revocation_check_on_init and useProxyServer have string defaults as well.
   */
  @Override
  public Properties getOptionsForX509CryptoContext(String aCaConfigId) {
    Properties optionsForX509 = new Properties();
    INamedConfig caConfig = caConfigs.getOrDefault(aCaConfigId, KEYLESS_CA_CONFIG.get());

    Properties caConfigProp = caConfig.getConfig();

    if (caConfigProp.containsKey("ldapServer")) {
      optionsForX509.put("LDAPServer", caConfigProp.getProperty("ldapServer"));
    }

    if (caConfigProp.containsKey("ldapLogin")) {
      optionsForX509.put("LDAPLogin", caConfigProp.getProperty("ldapLogin"));
    }

    if (caConfigProp.containsKey("ldapBaseDn")) {
      optionsForX509.put("LDAPBaseDN", caConfigProp.getProperty("ldapBaseDn"));
    }

    if (caConfigProp.containsKey("ldapPassword")) {
      optionsForX509.put("LDAPPassword", caConfigProp.getProperty("ldapPassword"));
    }

    if (caConfigProp.containsKey("proxyServer")) {
      optionsForX509.put("proxyServer", caConfigProp.getProperty("proxyServer"));
    }

    if (caConfigProp.containsKey("cdpAddress")) {
      optionsForX509.put("cdpAddress", caConfigProp.getProperty("cdpAddress"));
    }

    if (caConfigProp.containsKey("acdpAddress")) {
      optionsForX509.put("acdpAddress", caConfigProp.getProperty("acdpAddress"));
    }

    if (caConfigProp.containsKey("ignoreCertificateOcsp")) {
      optionsForX509.put("IgnoreCertificateOcsp",
          caConfigProp.getProperty("ignoreCertificateOcsp"));
    } else {
      optionsForX509.put("IgnoreCertificateOcsp", "false");
    }

    if (caConfigProp.containsKey("enableRevocationCheckOnInit")) {
      optionsForX509.put("enable_revocation_check_on_init",
          caConfigProp.getProperty("enableRevocationCheckOnInit", "true"));
    } else {
      optionsForX509.put("enable_revocation_check_on_init", "true");
    }

    if (caConfigProp.containsKey("ocspServer")) {
      optionsForX509.put("OCSP", caConfigProp.getProperty("ocspServer"));
    }

    if (caConfigProp.containsKey("tspServer")) {
      optionsForX509.put("TSA", caConfigProp.getProperty("tspServer"));
    }

    if (caConfigProp.containsKey("cmpServer")) {
      optionsForX509.put("CMPServerUrl", caConfigProp.getProperty("cmpServer"));
    }

    optionsForX509.put("useProxyServer", caConfigProp.getProperty("useProxyServer",
        "false"));

    // issuer certificates
    if (settings.containsKey("caCertificateChain")) {
      optionsForX509.put("caCertificateChain", getIssuerCertificates());
      optionsForX509.put("CertificateAuthorities", getCertificateAuthorityConfigs());
    }

    // OCSP Mapper
    if (settings.containsKey("ocspUrlMapper")) {
      // For example, rules "x" produce "com.lorrivel.x509.rest.common.impl.util.OcspUrlMapper;x":
      // the mapper class name, a semicolon, then the rules.
      String ocspMapperProperty = String.format("%1$s;%2$s",
          OcspUrlMapper.class.getName(),
          settings.getProperty("ocspUrlMapper"));
      optionsForX509.put("OcspURLMapper", ocspMapperProperty);
    }

    // renewal of expired certificates
    if (settings.containsKey("renewExpiredCertificate")) {
      optionsForX509.put("RenewExpiredCertificates",
          settings.getProperty("renewExpiredCertificate"));
    }

    // certificate path
    if (!Util.isEmptyOrNull(keyCertificate)) {
      optionsForX509.put("keyCertificate", keyCertificate);
    }

    // Always present, whatever the configuration holds.
    optionsForX509.put("caManufacturer", caConfig.getManufacturer());
    optionsForX509.put("EnableTempCert", "true");
    optionsForX509.put("CertificateCacheUseGlobal", "true");
    return optionsForX509;
  }

  @Override
  public void registerAccessTokenApprover(Predicate<IAccessTokenDescription> aApprover) {
    checkInternalState();
    accessTokenApprover.set(aApprover);
  }

  @Override
  public Collection<INamedConfig> getCaConfigCollection() {
    return Collections.unmodifiableCollection(caConfigs.values());
  }

  @Override
  public INamedConfig getSelectedCaConfig() {
    return caConfigs.get(activeCaConfigId.get());
  }

  @Override
  public void addCaConfig(INamedConfig aConfig) {
    caConfigs.put(aConfig.getId(), aConfig);
    activeCaConfigId.compareAndSet(null, aConfig.getId());
  }

  @Override
  public void setKeylessCaConfig(INamedConfig aConfig) {
    KEYLESS_CA_CONFIG.set(aConfig);
  }

  @Override
  public INamedConfig getCurrentCaConfig() {
    if (isEmptyDedicatedCryptoContextFlag()) {
      return KEYLESS_CA_CONFIG.get();
    } else {
      return caConfigs.get(activeCaConfigId.get());
    }
  }

  @Override
  public void setCurrentCaConfig(String aCaConfig) {
    activeCaConfigId.set(aCaConfig);
    Preferences pref = Preferences.userRoot().node(PREFERENCE_NODE);
    pref.put("caConfigId", aCaConfig);
  }

  @Override
  public Optional<URL> getProxy() {
    INamedConfig config = getCurrentCaConfig();

    if (config == null) {
      return Optional.empty();
    }

    Properties p = config.getConfig();

    String proxyAddress = p.getProperty("proxyServer", "");
    boolean useProxy = Boolean.parseBoolean(p.getProperty("useProxyServer", "false"));

    if (!useProxy || proxyAddress.isEmpty()) {
      return Optional.empty();
    }

    try {
      URL url = new URL(proxyAddress);
      return Optional.of(url);
    } catch (MalformedURLException e) {
      return Optional.empty();
    }
  }

  @Override
  public void setCommandLineProperties(String[] aProperties) {
    commandLineProperties = Stream.of(aProperties) //
                                  .filter(s -> s.contains("=")) //
                                  .map(s -> s.split("=")) //
                                  .filter(a -> a.length == 2) //
                                  .collect(Collectors.toMap(a -> a[0], a -> a[1]));
  }

  @Override
  public Optional<URL> getKeyGenerationProxy() {

    String proxyAddress = settings.getProperty("keyGenerationProxy", "");

    try {
      URL url = new URL(proxyAddress);
      return Optional.of(url);
    } catch (MalformedURLException e) {
      return Optional.empty();
    }
  }

  @Override
  public void setKeyGenerationProxy(String aProxyAddress) {
    settings.setProperty("keyGenerationProxy", aProxyAddress);
  }

  @Override
  public Optional<String> getKeysProfileFileName() {

    String profileFileName = settings.getProperty("profileFileName", "");

    if (profileFileName.isEmpty()) {
      return Optional.empty();
    }

    return Optional.of(profileFileName);
  }

  @Override
  public Optional<String> getAvailableKeysProfiles() {
    if (settings.containsKey("availableProfiles")) {
      return Optional.of(settings.getProperty("availableProfiles"));
    } else {
      return Optional.empty();
    }
  }

  @Override
  public void setKeyStorage(String aKeystore) {
    keyStore = aKeystore;
  }

  String getKeyStorage() {
    return keyStore;
  }

  @Override
  public void setKeyCertificate(String aCertificate) {
    keyCertificate = aCertificate;
  }

  String getKeyCertificate() {
    return keyCertificate;
  }

  @Override
  public void setKeyStoragePassword(String aPassword) {
    keyStorePassword = aPassword == null ? "" : aPassword;
  }

  String getKeyStoragePassword() {
    return keyStorePassword;
  }

  @Override
  public boolean isEmptyDedicatedCryptoContextFlag() {
    return emptyCryptoContextFlag.get();
  }

  @Override
  public void setEmptyDedicatedCryptoContextFlag(boolean aEnable) {
    emptyCryptoContextFlag.set(aEnable);
  }

  @Override
  public void setAccessTokenUptime(String aAccessTokenUptime) {
    int result = ACCESS_TOKEN_UPTIME_DEFAULT;
    try {
      result = Integer.parseInt(aAccessTokenUptime);
    } catch (NumberFormatException ignored) {
    }
    setAccessTokenUptime(result);
  }

  @Override
  public int getAccessTokenUptime() {
    String p = settings.getProperty("accessTokenUptime", ACCESS_TOKEN_UPTIME_DEFAULT.toString());
    int result = ACCESS_TOKEN_UPTIME_DEFAULT;
    try {
      result = Integer.parseInt(p);
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  @Override
  public void setAccessTokenUptime(int aAccessTokenUptime) {
    if (aAccessTokenUptime > MAX_ACCESS_TOKEN_UPTIME) {
      aAccessTokenUptime = MAX_ACCESS_TOKEN_UPTIME;
    }

    if (aAccessTokenUptime < MIN_ACCESS_TOKEN_UPTIME) {
      aAccessTokenUptime = MIN_ACCESS_TOKEN_UPTIME;
    }

    settings.setProperty("accessTokenUptime", Integer.toString(aAccessTokenUptime));
  }

  @Override
  public void setHttpsPort(String aHtpsPort) {
    int result = HTTPS_PORT_DEFAULT;
    try {
      result = Integer.parseInt(aHtpsPort);
    } catch (NumberFormatException ignored) {
    }

    setHttpsPort(result);
  }

  @Override
  public int getHttpsPort() {
    String p = settings.getProperty("httpsPort", HTTPS_PORT_DEFAULT.toString());
    int result = HTTPS_PORT_DEFAULT;
    try {
      result = Integer.parseInt(p);
    } catch (NumberFormatException ignored) {
    }

    return result;
  }

  @Override
  public void setHttpsPort(int aHtpsPort) {
    if (aHtpsPort > 65535) {
      aHtpsPort = 65535;
    }

    if (aHtpsPort < 1) {
      aHtpsPort = 1;
    }

    settings.setProperty("httpsPort", Integer.toString(aHtpsPort));
  }

  @Override
  public void setWorkerThreadNumber(String aThreadNumber) {
    int result = WORKER_THREAD_NUMBER_DEFAULT;
    try {
      result = Integer.parseInt(aThreadNumber);
    } catch (NumberFormatException ignored) {
    }

    setWorkerThreadNumber(result);
  }

  @Override
  public int getWorkerThreadNumber() {
    String p = settings.getProperty("workerThreadNumber", WORKER_THREAD_NUMBER_DEFAULT.toString());
    int result = WORKER_THREAD_NUMBER_DEFAULT;
    try {
      result = Integer.parseInt(p);
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  @Override
  public synchronized void setWorkerThreadNumber(int aThreadNumber) {
    if (aThreadNumber > MAX_WORKER_THREAD_NUMBER) {
      aThreadNumber = MAX_WORKER_THREAD_NUMBER;
    }

    if (aThreadNumber < MIN_WORKER_THREAD_NUMBER) {
      aThreadNumber = MIN_WORKER_THREAD_NUMBER;
    }

    settings.setProperty("workerThreadNumber", Integer.toString(aThreadNumber));
  }

  @Override
  public String getCaCertificateChain() {
    return settings.getProperty("caCertificateChain", "");
  }

  @Override
  public void setCaCertificateChain(String aPathToCaCertificateChain) {
    settings.setProperty("caCertificateChain", aPathToCaCertificateChain);
  }

  @Override
  public String getOcspUrlMapper() {
    return settings.getProperty("ocspUrlMapper", "");
  }

  @Override
  public void setOcspUrlMapper(String aMapperRules) {
    settings.setProperty("ocspUrlMapper", aMapperRules);
  }

  @Override
  public String getIitCaConfigUrl() {
    return settings.getProperty("iitCaConfigUrl", "");
  }

  @Override
  public void setIitCaConfigUrl(String aIitCaConfigUrl) {
    settings.setProperty("iitCaConfigUrl", aIitCaConfigUrl);
  }

  /**
   * Runs in two phases. First it deletes tickets marked on the previous run that are still
   * present. Then it scans all tickets in batches and marks the outdated ones for the next run.
   * For example, with 1000 tickets per batch, a 100 ms delay and 2500 tickets, it sleeps twice,
   * before the 1001st and the 2001st ticket.
   */
  protected void watchDogRoutines() {

    if (!isWatchDogEnabled()) {
      return;
    }

    LoggerHelper.getLogger().info("WatchDog розпочав роботу.");
    // A one-element array lets the lambda change the countdown.
    int[] iterationThreshold = {getWatchDogTickerPerOperation()};
    ticketsMarkedToBeDeleted.forEach(v ->
    {

      // Skips ids that were already deleted by a request since they were marked.
      if (!tickets.containsKey(v)) {
        return;
      }

      // The message is built before deleteTicket removes the ticket, since it reads the creation
      // time.
      String message = String.format("WatchDog видалив сесію з ідентифікатором %s, " +
              "час створення сесії - %s, TTL сесії - %sс.", v, tickets.get(v).getCreatedDateTime(),
          getTicketToLive());
      deleteTicket(v);
      LoggerHelper.getLogger().info(message);
    });
    ticketsMarkedToBeDeleted.clear();

    tickets.entrySet().forEach(e ->
    {

      if (iterationThreshold[0] == 0) {
        iterationThreshold[0] = getWatchDogTickerPerOperation();

        try {
          TimeUnit.MILLISECONDS.sleep(getWatchDogInterIterationDelay());
        } catch (InterruptedException aE) {
          // Restores the interrupt flag so cancel(true) is still visible; the scan itself goes on.
          Thread.currentThread().interrupt();
        }
      }

      iterationThreshold[0]--;

      if (Ticket.isOutdated(e.getValue(), getTicketToLive())) {
        ticketsMarkedToBeDeleted.add(e.getKey());
      }
    });
    LoggerHelper.getLogger().info("WatchDog завершив роботу.");
  }

  @Override
  public void setWatchDogEnabled(boolean aIsEnabled) {
    settings.setProperty("watchDogEnabled", Boolean.toString(aIsEnabled));
  }

  @Override
  public boolean isWatchDogEnabled() {

    String p = settings.getProperty("watchDogEnabled", Boolean.FALSE.toString());
    boolean result = false;
    try {
      result = Boolean.parseBoolean(p);
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  @Override
  public void setWatchDogPeriod(int aPeriodMs) {
    settings.setProperty("watchDogPeriod", Integer.toString(aPeriodMs));
  }

  @Override
  public int getWatchDogPeriod() {
    String p = settings.getProperty("watchDogPeriod", WATCHDOG_PERIOD_DEFAULT.toString());
    int result = WATCHDOG_PERIOD_DEFAULT;
    try {
      result = Integer.parseInt(p);
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  @Override
  public void setWatchDogTickerPerOperation(int aNumber) {
    settings.setProperty("watchDogTicketPerIteration", Integer.toString(aNumber));
  }

  @Override
  public int getWatchDogTickerPerOperation() {
    String p = settings.getProperty("watchDogTicketPerIteration",
        WATCHDOG_TICKET_PER_ITERATION_DEFAULT.toString());
    int result = WATCHDOG_TICKET_PER_ITERATION_DEFAULT;
    try {
      result = Integer.parseInt(p);
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  @Override
  public void setWatchDogInterIterationDelay(int aDelayMs) {
    settings.setProperty("watchDogInterIterationDelay", Integer.toString(aDelayMs));
  }

  @Override
  public int getWatchDogInterIterationDelay() {
    String p = settings.getProperty("watchDogInterIterationDelay",
        WATCHDOG_INTER_ITERATION_DELAY_DEFAULT.toString());
    int result = WATCHDOG_INTER_ITERATION_DELAY_DEFAULT;
    try {
      result = Integer.parseInt(p);
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  @Override
  public void setTicketToLive(int aTicketTtl) {
    settings.setProperty("ticketTimeToLive", Integer.toString(aTicketTtl));
  }

  @Override
  public int getTicketToLive() {
    String p = settings.getProperty("ticketTimeToLive", TICKET_TIME_TO_LIVE_DEFAULT.toString());
    int result = TICKET_TIME_TO_LIVE_DEFAULT;
    try {
      result = Integer.parseInt(p);
    } catch (NumberFormatException ignored) {
    }

    return result;
  }

  @Override
  public synchronized void reinitWatchDog() {

    if (watchDogFuture != null && !watchDogFuture.isCancelled()) {
      watchDogFuture.cancel(true);
    }

    Runnable r = () ->
    {
      try {
        watchDogRoutines();
      } catch (Exception aE) {
        LoggerHelper.getLogger().error("Помилка при виконанні WatchDog.", aE);
      }
    };

    if (scheduler == null) {
      scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    watchDogFuture = scheduler.scheduleWithFixedDelay(r, getWatchDogPeriod(),
        getWatchDogPeriod(), TimeUnit.SECONDS);
  }

  @Override
  public Set<EApplicationFeature> getDeniedApplicationFeatures() {
    return deniedApplicationFeatures.get();
  }

  @Override
  public void setDeniedApplicationFeatures(Set<EApplicationFeature> aOption) {
    deniedApplicationFeatures.set(Collections.unmodifiableSet(aOption));
  }

  @Override
  public synchronized void stop() {
    super.stop();

    if (watchDogFuture != null) {
      watchDogFuture.cancel(true);
    }

    try {
      scheduler.shutdown();
      scheduler.awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      scheduler.shutdownNow();
      scheduler = null;
    }

    tickets.clear();
    accessTokenStore.reset();
  }

  @Override
  public synchronized boolean start() {

    if (super.start()) {
      ClassLoader cl = this.getClass().getClassLoader();

      try {

        if (settings.isEmpty()) {
          settings.load(cl.getResourceAsStream(CONFIG_FILE));

          commandLineProperties.entrySet()
              .forEach(entry -> settings.put(entry.getKey(), entry.getValue()));
          loadCaConfigs();
          applyConfigFileProperties();
          applyUserPreferences();
        }
      } catch (Exception e) {
        String message = ResourceHelper.getInstance().getLocalizedString(ModelService.class,
            "cantReadConfiguration");
        LoggerHelper.getLogger().error(message + " " + CONFIG_FILE + ". ", e);
        return false;
      }

      // Scheduled even when the watchdog is disabled; each run then returns at once.
      reinitWatchDog();
      return true;
    }
    return false;
  }

  @Override
  public Collection<CertificateAuthorityConfig> getCertificateAuthorityConfigs() {

    if (certificateAuthorityConfigs != null) {
      return certificateAuthorityConfigs;
    }

    if (iitCaCommonNameToOcsp == null) {
      loadIitCaCommonNameToOcspMap();
    }

    synchronized (lockForCertificateAuthorityConfigs) {
      Collection<CertificateAuthorityConfig> caConfigs = new ArrayList<>();
      try {
        Collection<? extends CCX509Certificate> certificates = getIssuerCertificates();
        for (CCX509Certificate cert : certificates) {
          if (cert.isCA()) {

            X500Principal issuer = cert.getSubjectX500Principal();

            // The greedy prefix makes the last CN= in the name win. For example, "CN=Test
            // CA,O=Org,C=UA" gives "Test CA".
            Pattern pattern = Pattern.compile("^.*CN=([^,]*)([,].*$|$)");
            Matcher matcher = pattern.matcher(issuer.getName());
            if (matcher.find()) {
              // Quoted so the key matches the JSON-rendered keys in iitCaCommonNameToOcsp, e.g.
              // "\"Test CA\"".
              String caCn = "\"" + matcher.group(1) + "\"";

              if (iitCaCommonNameToOcsp.containsKey(caCn)) {
                String ocspAddress = iitCaCommonNameToOcsp.get(caCn);

                caConfigs.add(CertificateAuthorityConfig.getBuilder().addName(issuer).
                                                            addCertificateSource(new IITOcspCertificateSourceProperties(ocspAddress)).
                                                            build());

                // Prints each mapped issuer and OCSP address to standard output.
                System.out.println(String.format("%s => %s", issuer.getName(), ocspAddress));
              }
            }
          }
        }
        certificateAuthorityConfigs = Collections.unmodifiableCollection(caConfigs);
        return certificateAuthorityConfigs;
      } catch (Exception e) {
        throw new RuntimeException(ResourceHelper.getInstance().getLocalizedString(getClass(), "failureCreateCaConfigFromCertificateChain"), e);
      }
    }
  }

  @Override
  public Collection<? extends CCX509Certificate> getIssuerCertificates() {

    if (issuerCertificates != null) {
      return issuerCertificates;
    }

    synchronized (lockForIssuerCertificates) {
      if (settings.containsKey("caCertificateChain")) {
        String[] issuerCertificateSources = settings.getProperty("caCertificateChain")
            .split(";");

        // remove duplicates
        Set<CCX509Certificate> issuerCertificateSet = new HashSet<>();

        for (String source : issuerCertificateSources) {
          doWithAlternativeUrl(source, alternativeUrl -> doWithRetry(() ->
          {
            URL url = new URL(alternativeUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);

            try (InputStream is = urlConnection.getInputStream()) {
              Collection<? extends CCX509Certificate> certificates =
                  CertificateListFactory.getInstance(is,
                      CertificateListType.UNKNOWN);
              issuerCertificateSet.addAll(certificates);
            }
            return null;
          }, 3));
        }

        issuerCertificates = Collections.unmodifiableCollection(issuerCertificateSet);

      } else {
        // Without a configured chain the cache becomes an empty list, so later calls skip the
        // network.
        issuerCertificates = Collections.emptyList();
      }
    }
    return issuerCertificates;
  }

  @Override
  public void loadTrustedAnchorList() {
    synchronized (lockForTrustedAnchorListLoading) {
      if (settings.containsKey("trustedAnchorListUrl")) {
        String[] trustedAnchorListSources = settings.getProperty("trustedAnchorListUrl")
            .split(";");

        for (String source : trustedAnchorListSources) {
          doWithAlternativeUrl(source, alternativeSource -> doWithRetry(() ->
          {
            URL url = new URL(alternativeSource);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);

            try (InputStream is = urlConnection.getInputStream()) {
              CCX509Context.addTrustedAnchors(TrustedAnchorListFactory.getInstance(is));
            }
            return null;
          }, 3));
        }
      }
    }
  }

  @Override
  public void setTrustedAnchorList(String aTrustedAnchorList) {
    settings.setProperty("trustedAnchorListUrl", aTrustedAnchorList);
  }

  @Override
  public String getTrustedAnchorList() {
    return settings.getProperty("trustedAnchorListUrl", "");
  }

  @Override
  public Long getNtpOffsetLimitMillis() {
    String result = settings.getProperty("ntpOffsetLimitMillis");

    if (result != null ) {
      return Long.parseLong(result);
    }

    return null;
  }

  @Override
  public void setNtpOffsetLimitMillis(Long ntpOffsetLimitMillis) {
    if (ntpOffsetLimitMillis != null ) {
      settings.setProperty("ntpOffsetLimitMillis", Long.toString(ntpOffsetLimitMillis));
    }
  }

  @Override
  public String getNtpServer() {
    return settings.getProperty("ntpServer");
  }

  @Override
  public void setNtpServer(String aNtpServer) {
    settings.setProperty("ntpServer", aNtpServer);
  }

  @Override
  public String getCipherCompanyId() {
    return settings.getProperty("cipherCompanyId");
  }

  @Override
  public void setCipherCompanyId(String aCipherCompanyId) {
    settings.setProperty("cipherCompanyId", aCipherCompanyId);
  }

  @Override
  public EDstu4145CryptoPolicy getDstu4145CryptoPolicy() {
    String result = settings.getProperty("dstu4145CryptoPolicy");

    if (result == null ) {
      return EDstu4145CryptoPolicy.CCX509_LIBRARY_DEFAULT;
    }

    try {
      return EDstu4145CryptoPolicy.valueOf(result);
    } catch (IllegalArgumentException e) {
      return EDstu4145CryptoPolicy.CCX509_LIBRARY_DEFAULT;
    }
  }

  /**
   * Tries each "||"-separated alternative in order and returns the first success. Failures before
   * the last are printed and skipped; failure of the last is rethrown wrapped in a
   * RuntimeException that names its URL. Input with no "||" is a single alternative, and a null
   * argument throws NullPointerException.
   */
  private <R> R doWithAlternativeUrl(String delimitedAlternativeUrls,
                                     FunctionWithException<String, R> performWithAlternativeUrl) {
    String[] alternativeSources = delimitedAlternativeUrls.split("\\|\\|");

    for (int i = 0; i < alternativeSources.length; ++i) {
      String currentAlternativeSource = alternativeSources[i];
      System.out.println(String.format("Trying to get %s with retry, URL: %s", i == 0 ? "resource" : "alternative resource", currentAlternativeSource));

      try {
        return performWithAlternativeUrl.apply(currentAlternativeSource);
      } catch (Exception e) {
        final RuntimeException re = new RuntimeException(String.format("Error while getting %s, URL: %s", i == 0 ? "resource" : "alternative resource", currentAlternativeSource), e);
        if (i < alternativeSources.length - 1) {
          re.printStackTrace();
        } else {
          throw re;
        }
      }
    }

    return null;
  }

  /**
   * Calls the task up to retryNumber times with no pause and rethrows the last exception. For
   * example, with 3, two failures and a success return the result, and three failures throw the
   * third. A count of zero or less returns null without calling the task.
   */
  private <T> T doWithRetry(Callable<T> r, int retryNumber) throws Exception {

    for (int i = 0; i < retryNumber; ++i) {
      try {
        return r.call();
      }
      catch (Exception e) {
        if (i == retryNumber - 1) {
          throw e;
        }
      }
    }

    return null;
  }
}
