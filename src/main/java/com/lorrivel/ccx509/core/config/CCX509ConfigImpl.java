/*
 * Reads every library setting once, in the constructor, from a ConfigPropertiesSource and keeps
 * the results in fields that the CCX509Config getters return. Strings, booleans and integers come
 * through typed lookups with defaults. Timeouts are normalised to milliseconds, the OCSP
 * content-type list is parsed into a lowercase set, and the object-valued settings (certificate
 * authorities, crypto policy, certificate source) are taken from getPropertyObject. Bad mapper
 * parameters, a bad authority list or a bad crypto policy abort construction with
 * CCX509ConfigException, while the four quirk flags fall back to UNDEFINED instead. No setters
 * exist, so every field keeps the value set here.
 */
package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.utils.URLMapper;
import com.lorrivel.ccx509.utils.TriStateBoolean;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class CCX509ConfigImpl implements CCX509Config {
	
	private String ldapServer;
	private String ldapBaseDN;
	private String ldapLogin;
	private String ldapPassword;
	private String ocspServer;
	private String tsaServer;
	private boolean useLdapProxy;
	private boolean useOcspProxy;
	private boolean useTsaProxy;
	private int ldapReadTimeout;
	private int ocspReadTimeout;
	private int tsaReadTimeout;
	private boolean ignoreCertificateOcsp;
	private boolean revocationCheckOnInit;
	private boolean proxyIgnoreClientLdapCredentials;
	private boolean tsaRequestCertificates;
	private boolean tsaUseServersFromCertificate;
	private boolean useIssuerInfoAccess;
	private String cmpServerUrl;
	private URLMapperSpi ocspURLMapper;
	private URLMapperSpi tsaURLMapper;
	private Set<String> ocspAllowedContentTypes;
	private int certCacheLimit;
	private Collection<? extends CertificateAuthorityConfig> authorityConfigList;
	/**
	 * These four flags hold UNDEFINED when their property cannot be read as a boolean, which keeps
	 * that case distinct from an explicit false.
	 */
	private TriStateBoolean caCertRefsIITQuirks;
	private TriStateBoolean quirkRevRefsAddNullsIIT;
	private TriStateBoolean quirkLimitOCSPResponseCerts;
	private TriStateBoolean quirkLimitOcspResponsesToSignerOnly;
	/**
	 * Stored as the raw object from the source with no type check here; it is null when the source
	 * has no such object.
	 */
	private Object cACertificateSource;
	private boolean cACertificateSourceNoFailLoad;
	private boolean useGlobalCertCache;
	private CryptoPolicy cryptoPolicy;
	
	private final boolean enableRenewExpiredCertificates;
	private final boolean skipNewKeysActivationOnInit;
	private final String certificates;
	private final boolean ocspCacheEnabled;
	private final int ocspCacheMaxSize;
	private final int ocspCacheTTL;
	private final int ocspCachePurgePeriod;
	
	private final boolean revCheckEmulateCZOQuirks;
	private final boolean quirksIITOcspRequireFreshResponse; // QuirksIItRequireFreshOcspResponse
	
	public CCX509ConfigImpl(ConfigPropertiesSource config) throws CCX509ConfigException {		
		ldapServer = config.getStringPropertyDefault("LDAPServer", null);
		ldapBaseDN = config.getStringPropertyDefault("LDAPBaseDN", null);
		ldapLogin = config.getStringPropertyDefault("LDAPLogin", null);
		ldapPassword = config.getStringPropertyDefault("LDAPPassword", null);
		ocspServer = config.getStringPropertyDefault("OCSP", null);
		tsaServer = config.getStringPropertyDefault("TSA", null);
		useOcspProxy = config.getBooleanPropertyDefault("Use_OCSP_proxy", false);
		useLdapProxy = config.getBooleanPropertyDefault("Use_LDAP_proxy", false);
		useTsaProxy = config.getBooleanPropertyDefault("Use_TSA_proxy", false);
		// The default 30*1000 is 30000 ms; since that is at least 1000, the seconds rule below
		// leaves it unchanged.
		ldapReadTimeout = config.getIntegerPropertyDefault("LdapReadTimeout", 30*1000); // Таймаут в милисекундах
		ocspReadTimeout = config.getIntegerPropertyDefault("OcspReadTimeout", 30*1000); // Таймаут в милисекундах
		tsaReadTimeout = config.getIntegerPropertyDefault("TsaReadTimeout", 30*1000); // Таймаут в милисекундах 
	
		// Values from 1 to 999 are taken as seconds: 30 becomes 30000, while 1000 stays 1000 ms,
		// and zero or negative values pass through unchanged.
		if (ldapReadTimeout > 0 && ldapReadTimeout < 1000) {
			// конфигурационный параметр задан в секундах - переводим в милисекунды
			ldapReadTimeout *= 1000; 
		}
		
		// Same rule as the LDAP timeout, so a configured 5 becomes 5000.
		if (ocspReadTimeout > 0 && ocspReadTimeout < 1000) {
			// конфигурационный параметр задан в секундах - переводим в милисекунды
			ocspReadTimeout *= 1000; 
		}
		
		// Same rule again, so a configured 999 becomes 999000 while 1000 stays as is.
		if (tsaReadTimeout > 0 && tsaReadTimeout < 1000) {
			// конфигурационный параметр задан в секундах - переводим в милисекунды
			tsaReadTimeout *= 1000; 
		}
		
		ignoreCertificateOcsp = config.getBooleanPropertyDefault("IgnoreCertificateOcsp", false); // Игнорировать значение OCSP в сертифкате ЦС
		revocationCheckOnInit = config.getBooleanPropertyDefault("enable_revocation_check_on_init", false); // Разрешить проверку отозванности на шаге инициализации
		proxyIgnoreClientLdapCredentials = config.getBooleanPropertyDefault("IgnoreClientLdapCredentials", true);
		tsaRequestCertificates = config.getBooleanPropertyDefault("TsaRequestCertificates", false);
		tsaUseServersFromCertificate = config.getBooleanPropertyDefault("TsaUseServersFromCertificate", true);
		useIssuerInfoAccess = config.getBooleanPropertyDefault("UseIssuerInfoAccess", true);
		cmpServerUrl = config.getStringProperty("CMPServerUrl", false);		
		
		
		// Each mapper failure is rethrown with a message naming OCSP or TSA and the original
		// exception as cause, so the caller can tell which of the two mapper settings was
		// rejected.
		try {
			String ocspURLMapperParams = config.getStringProperty("OcspURLMapper", false);
			ocspURLMapper = createUrlMapper(ocspURLMapperParams);
		} catch (CCX509ConfigException e) {
			throw new CCX509ConfigException("Помилка ініціалізації транслятора URL серверів OCSP: " + e.getLocalizedMessage(), e);			
		} 
		
		try {
			String tsaURLMapperParams = config.getStringProperty("TsaURLMapper", false);
			tsaURLMapper = createUrlMapper(tsaURLMapperParams);
		} catch (CCX509ConfigException e) {
			throw new CCX509ConfigException("Помилка ініціалізації транслятора URL серверів TSA: " + e.getLocalizedMessage(), e);			
		}

		// Entries are split on ';', trimmed, lowercased and de-duplicated by the set, and empty
		// entries are dropped, so "Application/OCSP-Response; ;application/ocsp-response" yields
		// the single entry "application/ocsp-response"; an absent property leaves the set empty.
		String allowedContentTypes = config.getStringProperty("OcspAllowedContentTypes", false);
		ocspAllowedContentTypes = new HashSet<>();
		if (null != allowedContentTypes) {
			StringTokenizer tokenizer = new StringTokenizer(allowedContentTypes, ";");
			while (tokenizer.hasMoreTokens()) {
				// toLowerCase() without an argument uses the JVM default locale.
				String token = tokenizer.nextToken().trim().toLowerCase();
				if (!token.isEmpty()) {
					ocspAllowedContentTypes.add(token);
				}
			}
		}
		
		certCacheLimit = config.getIntegerPropertyDefault("CertificateCacheLimit", 10000);
		useGlobalCertCache = config.getBooleanPropertyDefault("CertificateCacheUseGlobal", false);
		
		// Read as an object rather than text, so it can only come from a source that holds Java
		// objects.
		Object value = config.getPropertyObject("CertificateAuthorities");
		if (value != null) {
			// список конфигураций ЦС
			
			try {
				// The cast checks only that value is a Collection, not its element type, so it
				// throws ClassCastException (caught below) only for a non-collection; the loop
				// then checks each element by hand.
				@SuppressWarnings("unchecked")
				Collection<? extends CertificateAuthorityConfig> certAuthorities = (Collection<? extends CertificateAuthorityConfig>)value;
				
				for (Object obj : certAuthorities) {
					if (!(obj instanceof CertificateAuthorityConfig)) {
						throw new CCX509ConfigException(String.format(
								"Неприпустиме значення елемента списку параметра конфігурації '%s': %s", "CertificateAuthorities", obj.getClass().getName()));
					}
				}
				
				// оборачиваем в unmodifiable collection
				authorityConfigList = Collections.unmodifiableCollection(certAuthorities);
			} catch (ClassCastException e) {
				// Reached when the value is not a Collection at all; the message reports its
				// actual class.
				throw new CCX509ConfigException(String.format(
						"Неприпустиме значення параметру конфігурації '%s': %s", "CertificateAuthorities", value.getClass().getName()));				
			}
		} else { 
			// An absent setting gives an empty immutable list rather than null, so
			// getCertificateAuthorities never returns null.
			authorityConfigList = Collections.emptyList();
		}
		
		// Unlike the other settings, these four never abort construction, because
		// getTriStateBoolean catches read errors.
		caCertRefsIITQuirks = getTriStateBoolean(config, "EnableCACertRefsIITQuirks");
		quirkRevRefsAddNullsIIT = getTriStateBoolean(config, "QuirksIITRevRefsAddNulls");
		quirkLimitOCSPResponseCerts = getTriStateBoolean(config, "QuirksLimitOcspResponseCertsToServerCert");
		quirkLimitOcspResponsesToSignerOnly = getTriStateBoolean(config, "QuirksLimitOcspResponsesToSignerOnly");
		
		cACertificateSource = config.getPropertyObject("caCertificateChain");
		cACertificateSourceNoFailLoad = config.getBooleanProperty("caCertificateChainNoFailLoad", false);
		
		// Only an actual CryptoPolicy instance is accepted; any other object, for example a
		// String, fails with its class name in the message, and an absent setting falls back to
		// CryptoPolicy.getDefaultPolicy().
		Object obj = config.getPropertyObject("CryptoPolicy");
		if (null != obj) {
			// указана криптографическая политика
			if (obj instanceof CryptoPolicy) {
				cryptoPolicy = (CryptoPolicy)obj;
			} else {
				throw new CCX509ConfigException(String.format("Неприпустимий тип значення параметру конфігурації '%s': %s", 
						"CryptoPolicy", obj.getClass().getName()));
			}
		} else {
			// по умолчанию используется политика по умолчанию
			cryptoPolicy = CryptoPolicy.getDefaultPolicy();
		}
		
		enableRenewExpiredCertificates = config.getBooleanPropertyDefault("RenewExpiredCertificates", false);
		skipNewKeysActivationOnInit = config.getBooleanPropertyDefault("SkipNewKeysActivationOnInit", false);
		certificates = config.getStringPropertyDefault("Certificates", null);
		
		// The OCSP cache settings default to enabled, 1000 entries, TTL 20 and purge period 10,
		// and are stored unconverted, with no seconds rule like the timeouts.
		ocspCacheEnabled = config.getBooleanPropertyDefault("OcspCacheEnabled", true); // по умолчанию - включено
		
		ocspCacheMaxSize = config.getIntegerPropertyDefault("OcspCacheMaxSize", 1000);
		ocspCacheTTL = config.getIntegerPropertyDefault("OcspCacheTTL", 20);
		ocspCachePurgePeriod = config.getIntegerPropertyDefault("OcspCachePurgePeriod", 10);
		
		// Отключение поддержки некоторых квирков при опросе серверов OCSP и сертификатов на отвывность		
		revCheckEmulateCZOQuirks = config.getBooleanPropertyDefault("RevCheckEmulateCZOQuirks", DEFAULT_REVCHECKER_EMUILATE_CZO_QUIRKS);
		quirksIITOcspRequireFreshResponse = config.getBooleanPropertyDefault("QuirksIItRequireFreshOcspResponse", true);
	}
	
	/**
	 * Получение значения конфигурационного параметра из набора свойств.
	 * 
	 * @param config - набор конфигурационных свойств
	 * @param propName - имя свойства
	 * @return если конфигурационный параметр не задан или задан некорректно, то возвращается UNDEFINED. 
	 */
	private static TriStateBoolean getTriStateBoolean(ConfigPropertiesSource config, String propName) {
		TriStateBoolean value;
		
		try {
			// Any exception thrown by the read or by the conversion is caught and turned into
			// UNDEFINED; a successful read maps true or false through TriStateBoolean.valueOf.
			boolean boolValue = config.getBooleanProperty(propName, true);
			value = TriStateBoolean.valueOf(boolValue);
		} catch (Exception e) {
			value = TriStateBoolean.UNDEFINED;
		}
		
		return value;
	}
	
	/**
	 * Passes the raw property text straight to URLMapper.getInstance; any CCX509ConfigException it
	 * raises is wrapped by the constructor with an OCSP or TSA specific message.
	 */
	private static URLMapperSpi createUrlMapper(String params) throws CCX509ConfigException {
		URLMapperSpi urlMapper;

		urlMapper = URLMapper.getInstance(params);

		return urlMapper;
	}
	
	@Override
	public String getLdapServer() {
		return ldapServer;
	}

	@Override
	public String getLdapBaseDN() {
		return ldapBaseDN;
	}

	@Override
	public String getLdapLogin() {
		return ldapLogin;
	}

	@Override
	public String getLdapPassword() {
		return ldapPassword;
	}

	@Override
	public String getOcspServer() {
		return ocspServer;
	}

	@Override
	public String getTsaServer() {
		return tsaServer;
	}

	@Override
	public boolean getUseLdapProxy() {
		return useLdapProxy;
	}

	@Override
	public boolean getUseOcspProxy() {
		return useOcspProxy;
	}

	@Override
	public boolean getUseTsaProxy() {
		return useTsaProxy;
	}

	/**
	 * Returns the value after the constructor's conversion, so a configured 1 to 999 seconds
	 * arrives here in milliseconds.
	 */
	@Override
	public int getLdapReadTimeOut() {
		return ldapReadTimeout;
	}

	@Override
	public int getOcspReadTimeOut() {
		return ocspReadTimeout;
	}

	@Override
	public int getTsaReadTimeout() {
		return tsaReadTimeout;
	}

	@Override
	public boolean getIgnoreCertificateOcsp() {
		return ignoreCertificateOcsp;
	}

	@Override
	public boolean getRevocationCheckOnInit() {
		return revocationCheckOnInit;
	}

	public boolean getProxyIgnoreClientLdapCredentials() {
		return proxyIgnoreClientLdapCredentials;
	}
	
	@Override
	public boolean getTsaRequestCertificates() {
		return tsaRequestCertificates;
	}
	
	@Override
	public boolean getTsaUseServersFromCertificate() {
		return this.tsaUseServersFromCertificate;
	}

	@Override
	public boolean getUseIssuerInfoAccess() {
		return useIssuerInfoAccess;
	}

	@Override
	public String getCmpServerUrl() {
		return cmpServerUrl;
	}

	@Override
	public URLMapperSpi getOcspURLMapper() {
		return this.ocspURLMapper;
	}
	
	@Override
	public URLMapperSpi getTsaURLMapper() {
		return this.tsaURLMapper;
	}
	
	/**
	 * Wraps the internal set in a new read-only view on each call, so callers cannot change the
	 * parsed content types.
	 */
	@Override
	public Set<String> getOcspAllowedContentTypes() {
		return Collections.unmodifiableSet(ocspAllowedContentTypes);
	}
	
	@Override
	public int getCertCacheLimit() {
	    return this.certCacheLimit;
	}
	
	@Override
	public boolean getUseGlobalCertCache() {
		return this.useGlobalCertCache;
	}
	
	/**
	 * Already wrapped read-only in the constructor, so it is returned as is.
	 */
	@Override
	public Collection<? extends CertificateAuthorityConfig> getCertificateAuthorities() {
		return authorityConfigList;
	}

	@Override
	public TriStateBoolean getCACertRefsIITQuirks() {
		return caCertRefsIITQuirks;
	}

	@Override
	public TriStateBoolean getQuirkRevRefsAddNullsIIT() {
		return quirkRevRefsAddNullsIIT;
	}

	@Override
	public TriStateBoolean getQuirkLimitOCSPResponseCerts() {
		return quirkLimitOCSPResponseCerts;
	}

	@Override
	public TriStateBoolean getQuirkLimitOcspResponsesToSignerOnly() {
		return quirkLimitOcspResponsesToSignerOnly;
	}

	@Override
	public Object getCertificateSource() {
		return cACertificateSource;
	}

	@Override
	public boolean getCertificateSourceNoFailLoad() {
		return cACertificateSourceNoFailLoad;
	}

	/**
	 * Asks the policy on every call rather than keeping its own copy of the crypto config.
	 */
	@Override
	public CryptoConfig getCryptoConfig() {
		return cryptoPolicy.getCryptoConfig();
	}
	
	@Override
	public CryptoPolicy getCryptoPolicy() {
		return cryptoPolicy;
	}
	
	@Override
	public boolean getEnableRenewExpiredCertificates() {
		return enableRenewExpiredCertificates;
	}

	@Override
	public boolean getSkipNewKeysActivationOnInit() {
		return skipNewKeysActivationOnInit;
	}

	@Override
	public String getCertificates() {
		return certificates;
	}
	
	@Override
	public final int getOcspCacheMaxSize() {
		return ocspCacheMaxSize;
	}

	@Override
	public final int getOcspCacheTTL() {
		return ocspCacheTTL;
	}

	@Override
	public final int getOcspCachePurgePeriod() {
		return ocspCachePurgePeriod;
	}

	@Override
	public final boolean getOcspCacheEnabled() {
		return ocspCacheEnabled;
	}

	@Override
	public final boolean getRevCheckerEmulateCZOQuirks() {
		return revCheckEmulateCZOQuirks;
	}

	@Override
	public final boolean getQuirksIITOcspRequireFreshOcsp() {
		return quirksIITOcspRequireFreshResponse;
	}

}
