package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.asic.AsicECAdESBuilder;
import com.lorrivel.ccx509.asic.AsicECAdESContainer;
import com.lorrivel.ccx509.asic.AsicEXAdESContainer;
import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.AscmProviderFactory;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateManager;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.jce.CipherJCEProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.NullKeyContainer;
import com.lorrivel.ccx509.core.gen.StartCertificateGenerator;
import com.lorrivel.ccx509.core.pkcs.asic.AsicBasics;
import com.lorrivel.ccx509.core.pkcs.asic.AsicECAdESBuilderImpl;
import com.lorrivel.ccx509.core.pkcs.asic.AsicECAdESStreamImpl;
import com.lorrivel.ccx509.core.pkcs.asic.AsicEXAdESFileImpl;
import com.lorrivel.ccx509.core.pkcs.asic.AsicFileImpl;
import com.lorrivel.ccx509.core.pkcs.asic.AsicInMemory;
import com.lorrivel.ccx509.core.pkcs.pades.PAdESDocumentImpl;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs7.PKCS7EnvelopeCreator;
import com.lorrivel.ccx509.core.pkcs.pkcs7.PKCS7EnvelopedDocument;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.ccx509.core.pkix.CertificateListUrlLoader;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.tsa.CCX509TSAException;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TsaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;
import com.lorrivel.ccx509.core.xades.SignedXml;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.lorrivel.ccx509.pades.PAdESDocument;
import com.lorrivel.ccx509.pades.PDFSource;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;
import com.lorrivel.ccx509.xades.FileDataSource;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;
import com.ixrodor.security.G28147Sblock;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateParsingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.DSTU4145BinaryField;
import ply.bouncycastle.asn1.dstu.DSTU4145ValidationParameters;
import ply.bouncycastle.asn1.dstu.DSTUSblockObject;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ua.lorrivel.scm.ScmPinCheckException;

/**
 * Клас що керує контекстом роботи з ключами та сертифікатами. Дозволяє створювати запити на сертифікацію, накладати і перевіряти
 * цифрові підписи, шифрувати та розшифровувати дані
 * <p/>
 * Якщо будь-який метод викликається на об'екті цього класу після його закриття, виникне {@linkplain IllegalStateException}.
 *
 * @see CCX509TimeStampResponse
 * @see SignedDocument
 * @see KeyType
 */
public class CCX509Context implements AutoCloseable, Closeable {
    static protected String version;
    public static final String PROP_ENABLE_REVOCATION_CHECK_ON_INIT = "enable_revocation_check_on_init";

    /**
     * Мінімальна довжина паролею
     */
    public static final int minimum_password_length = 8;
    /**
     * Параметр конфігурації "Значення типу серверу LDAP"
     */
    public static final String PROP_LDAP_SERVER = "LDAPServer";
    /**
     * Параметр конфігурації "Значення URL на сервері LDAP, який вказує на базу сертифікатів користувачів"
     */
    public static final String PROP_LDAP_BASEDN = "LDAPBaseDN";
    /**
     * Параметр конфігурації "Значення логіну користувача LDAP"
     */
    public static final String PROP_LDAP_LOGIN = "LDAPLogin";
    /**
     * Параметр конфігурації "Значення паролю на сервері LDAP"
     */
    public static final String PROP_LDAP_PASSWORD = "LDAPPassword";
    /**
     * Параметр конфігурації "Значення URL до списків відкликаних сертифікатів (опціонально)"
     */
    public static final String PROP_CRL_URL = "CRL";
    /**
     * Параметр конфігурації "Значення URL сервера OCSP"
     */
    public static final String PROP_OCSP_SERVER = "OCSP";
    /**
     * Параметр конфігурації "Значення ім'я файла контейнера ключів, або URL, що вказує на файл контейнера"
     */
    public static final String PROP_CTX_FILE = "context";
    /**
     * Параметр конфігурації "Значення URL сервера TSA"
     */
    public static final String PROP_TSA_SERVER = "TSA";
    /**
     * Параметр конфігурації "Чи має проксі сервер обслуговувати запити до бібліотеки LDAP"
     */
    public static final String PROP_USE_LDAP_PROXY = "Use_LDAP_proxy";
    /**
     * Параметр конфігурації "Чи має проксі сервер обслуговувати запити до бібліотеки OCSP"
     */
    public static final String PROP_USE_OCSP_PROXY = "Use_OCSP_proxy";
    /**
     * Параметр конфігурації "Чи має проксі сервер обслуговувати запити до бібліотеки TSA"
     */
    public static final String PROP_USE_TSA_PROXY = "Use_TSA_proxy";
    /**
     * Параметр конфігурації "Чи можливо дозволити генерацію тимчасового сертифікату"
     */
    public static final String PROP_ENABLE_TEMP_CERT = "EnableTempCert";
    /**
     * Параметр конфігурації "Значення таймауту для комунікацій протоколу LDAP"
     */
    public static final String PROP_LDAP_READ_TIMEOUT = "LdapReadTimeout";
    /**
     * Параметр конфігурації "Значення таймауту для комунікацій протоколу OCSP"
     */
    public static final String PROP_OCSP_READ_TIMEOUT = "OcspReadTimeout";
    /**
     * Параметр конфігурації "Значення таймауту для комунікацій протоколу TSA"
     */
    public static final String PROP_TSA_READ_TIMEOUT = "TsaReadTimeout";
    /**
     * Параметр конфігурації "Значення прапорця, що вмикає опцію запитування сертифікатів на сервері TSA при формуванні позначки
     * часу"
     */
    public static final String PROP_TSA_REQUEST_CERTIFICATES = "TsaRequestCertificates";
    /**
     * Параметр конфігурації "Чи використовувати TSA сервер, що вказаний в сертифікаті"
     */
    public static final String PROP_TSA_USE_SERVERS_FROM_CERTIFICATE = "TsaUseServersFromCertificate";
    /**
     * Параметр конфігурації "Чи ігнорувати значення адреси OCSP сервера в отриманих сертифікатах"
     */
    public static final String PROP_IGNORE_CERTIFICATE_OCSP = "IgnoreCertificateOcsp";
    /**
     * Параметр конфігурації "Значення прапорця, що вмикає спроби запису подій у системний лог"
     */
    public static final String PROP_ENABLE_DEBUG = "enableDebug";
    /**
     * Параметр конфігурації "Значення прапорця, що вмикає опцію використання URI посилань на сервер OCSP з розширення "Issuer Info
     * Access" при перевірці сертифікатів
     */
    public static final String PROP_USE_ISSUER_INFO_ACCESS = "UseIssuerInfoAccess";
    /**
     * Параметр конфігурації "Значення прапорця, що вимикає зчитування конфігурації з системних параметрів jvm або оточення"
     */
    public static final String PROP_IGNORE_CONFIG_FROM_SYSTEM_PROPS = "IgnoreConfigFromSystemProperties";


    public final static String PROP_CMP_SERVER_URL = "CMPServerUrl";

    /**
     * OcspURLMapper - специальный класс для переопределения адреса OCSP-сервера.
     */
    @SuppressWarnings("unused")
    public final static String PROP_OCSP_URL_MAPPER = "OcspURLMapper";

    /**
     * TsaURLMapper - специальный класс для переопределения адреса серверов TSA.
     */
    @SuppressWarnings("unused")
    public final static String PROP_TSA_URL_MAPPER = "TsaURLMapper";

    /**
     * Параметр конфигурации "Сертификаты для включения в контекст". Значения разделяются ';'. Если значение начинается с '#' -
     * остаток считается сертификатом в шестнадцатеричном виде, в противном случае - это URL, из которого загружается список
     * сертификатов.
     */
    public final static String PROP_CERTIFICATES = "Certificates";

    /**
     * Параметр конфигурации "Цепочка CA сертификатов"
     */
    public final static String PROP_CACERTIFICATE_CHAIN = "caCertificateChain";


    /**
     * Параметр конфигурации "Если указан этот параметр, то бибилотека не будет сообщать об ошибках загрузки сертификатов, на которые
     * указывает PROP_CACERTIFICATE_CHAIN"
     */
    public final static String PROP_CACERTIFICATE_CHAIN_NOFAIL_LOAD = "caCertificateChainNoFailLoad";

    /**
     * Content types which OCSPProvider will handle as OCSP response
     */
    public final static String PROP_OCSP_ALLOWED_CONTENT_TYPES = "OcspAllowedContentTypes";

    /**
     * Параметр конфигурации "Если указан этот параметр, то в качестве источника сертификатов будет использоваться OCSP сервер
     * (получение промежуточных сертификатов)"
     */
    public final static String PROP_USE_DEFAULT_OCSP_AS_CERT_STORE = "UseDefaultOcspAsCertSource";

    /**
     * Параметр конфигурации "Количество загруженных сертификатов, которые будут загружены в кэш для поиска цепочки сертификатов".
     */
    public final static String PROP_CERTIFICATE_CACHE_LIMIT = "CertificateCacheLimit";

    /**
     * Параметр конфигурации "Если указан этот параметр, то свойство PROP_CERTIFICATE_CACHE_LIMIT задаёт размер кэша, доступного
     * всем контекстам"
     */
    public final static String PROP_CERTIFICATE_CACHE_USE_GLOBAL = "CertificateCacheUseGlobal";

    /**
     * Параметр конфигурации для задания списка CA (Certification Authority).
     */
    public final static String PROP_CERTIFICATE_AUTHORITIES = "CertificateAuthorities";

    /**
     * Режим совместимости с IIT для ссылок на сертификаты ЦСК
     */
    public final static String PROP_ENABLE_CACERT_REFS_IIT_QUIRKS = "EnableCACertRefsIITQuirks";

    /**
     * Режим совместимости с IIT для ссылок на данные об отзыве
     */
    public final static String PROP_QUIRKS_IIT_REVREFS_ADD_NULLS = "QuirksIITRevRefsAddNulls";

    /**
     * Ограничить сертификаты в ответе OCSP сертификатом сервера
     */
    public final static String PROP_QUIRKS_LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT = "QuirksLimitOcspResponseCertsToServerCert";

    /**
     * Ограничить ответы OCSP только ответом для подписчика
     */
    public final static String PROP_QUIRKS_LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY = "QuirksLimitOcspResponsesToSignerOnly";

    /**
     * Режим совместимости с IIT: требовать свежий ответ OCSP
     */
    public final static String PROP_QUIRKS_IIT_OCSP_REQUIRE_FRESH_RESPONSE = "QuirksIItRequireFreshOcspResponse";

    /**
     * Параметр конфигурации, указатель разрешения на продление истекших сертификатов
     */
    public final static String PROP_RENEW_EXPIRED_CERTIFICATE = "RenewExpiredCertificates";

    /**
     * Параметр конфигурации, указывающий пропустить активацию новых ключей при инициализации контекста
     */
    public final static String PROP_SKIP_NEW_KEYS_ACTIVATION_ON_INIT = "SkipNewKeysActivationOnInit";

    public final static String PROP_OCSPCACHE_ENABLED = "OcspCacheEnabled";

    public final static String PROP_OCSPCACHE_MAX_SIZE = "OcspCacheMaxSize";

    public final static String PROP_OCSPCACHE_TTL = "OcspCacheTTL";

    public final static String PROP_OCSPCACHE_PURGE_PERIOD = "OcspCachePurgePeriod";


    /**
     * Включить эмуляцию особенностей проверки сертификатов ЦЗО
     */
    public final static String PROP_REVCHECKER_EMULATE_CZO_QUIRKS = "RevCheckEmulateCZOQuirks";

    /**
     * Параметр конфигурации "Выбор CryptoPolicy"
     */
    public final static String PROP_CRYPTO_POLICY = "CryptoPolicy";

    private X509Manager x509Mgr;

    private KeyMediaProvider media_provider;
    private CCX509KeyContainerIO keyContainerIo;
    private CCX509Proxy proxy;
    private TsaProvider tsa_provider;
    /**
     * A single instance is shared by every context in the class loader and is assigned exactly
     * once, in the static initialiser below.
     */
    private final static DSTUSecureRandom secure_random;

    private CCX509Config config;

    CCX509TimeStampResponse timeStamp;

    /**
     * Reference table compared element by element with the table returned by
     * G28147Sblock.get_default_sbox() when the class loads. If any element differs, class
     * initialisation fails, so a mismatched library on the classpath stops every context from
     * being created, not just some later operation. Keep it in step with the library it is checked
     * against.
     */
    private static final byte[] valid_sbox_bytes = {10, 9, 13, 6, 14, 11, 4, 5, 15, 1, 3, 12, 7, 0, 8, 2};
    /**
     * DateFormat is not thread-safe, and this instance is shared by all contexts. Every use of it
     * below is wrapped in synchronized (dfShortLong); keep that for any new use.
     */
    private static final DateFormat dfShortLong = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    static {
        byte[] default_sbox_bytes = G28147Sblock.get_default_sbox();
        // Only the first valid_sbox_bytes.length entries of the default table are compared. A
        // longer default table passes as long as its prefix matches.
        for (int i = 0; i < valid_sbox_bytes.length; i++) {
            if (valid_sbox_bytes[i] != default_sbox_bytes[i]) {
                throw new CCX509RuntimeException(
                        "Непідтримувана версія бібліотеки Шифр+." +
                                " Можливо вказано невірну послідовність бібліотек в CLASSPATH.");
            }

        }

        // static init of DSTUSecureRandom
        secure_random = new DSTUSecureRandom();

        // Register the JCE provider
        CipherJCEProvider.init();
    }

    CCX509CertificateManager get_cert_manager() {
        CCX509CertificateManager cert_mgr = x509Mgr.getCertManager();
        return cert_mgr;
    }

    public X509Manager getX509Mgr() {
        return x509Mgr;
    }

    KeyMediaProvider get_key_media_provider() {
        return media_provider;
    }

    /**
     * Повертає версію бібліотеки
     *
     * @return версія бібліотеки
     */
    public static String get_version() {
        return Version.getVersion();
    }

    private boolean context_closed = false;

    /**
     * Повертає стан контексту.
     *
     * @return {@code true} якщо контекст закрито методом {@linkplain #close()}
     */
    public boolean isClosed() {
        return context_closed;
    }

    /**
     * Для внутрішнього використання
     */
    void verify_context_state() throws IllegalStateException {
        if (isClosed()) {
            throw new IllegalStateException("Контекст був закритий.");
        }
    }

    /**
     * Створює об'єкт цього класу, використовуючи ім'я файла контейнера ключів, зазначене у {@code cfg}.
     *
     * @param cfg       об'єкт конфігурації, має містити ім'я файла контейнера ключів
     * @param sPassword пароль що застосовується для отримання доступу до контейнера
     */
    public CCX509Context(Properties cfg, String sPassword)
            throws CCX509CertificateNotFoundException, CCX509ConfigException, CCX509KeyContainerException,
            CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException,
            IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidPasswordException {
        // Fails fast with CCX509ConfigException when the context property is absent or empty,
        // before any media is opened.
        String ctxFileName = cfg.getProperty(PROP_CTX_FILE);
        if (null == ctxFileName || ctxFileName.length() == 0) {
            throw new CCX509ConfigException("Не вказан файл ключового контейнера.");
        }
        CCX509KeyContainerIO container_io = new CCX509FileContainerIO(ctxFileName);
        // A null password stays null rather than becoming an empty char array.
        char[] passwordChars = sPassword == null ? null : sPassword.toCharArray();
        std_init(cfg, container_io, passwordChars, null);
    }

    public CCX509Context(Properties cfg, String sPassword, CCX509ProxySpi proxies)
            throws CCX509CertificateNotFoundException, CCX509ConfigException, CCX509KeyContainerException,
            CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException,
            IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidPasswordException {
        // Unlike the two-argument constructor, a missing or empty context file name is not
        // rejected here; it is passed straight to CCX509FileContainerIO.
        String ctxFileName = cfg.getProperty(PROP_CTX_FILE);
        CCX509KeyContainerIO container_io = new CCX509FileContainerIO(ctxFileName);
        char[] passwordChars = sPassword == null ? null : sPassword.toCharArray();
        std_init(cfg, container_io, passwordChars, proxies);
    }

    /**
     * Create and init context from a provider, sPassword, config object
     */
    public CCX509Context(Properties cfg, CCX509KeyContainerIO container_io, String sPassword)
            throws CCX509CertificateNotFoundException, CCX509ConfigException, CCX509KeyContainerException,
            CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException,
            IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidPasswordException {
        char[] passwordChars = sPassword == null ? null : sPassword.toCharArray();
        std_init(cfg, container_io, passwordChars, null);
    }

    /**
     * Create and init context from:
     * Provider, password, config and IProxy objects
     *
     * @param cfg       config object
     * @param container_io provider
     * @param sPassword password for provider
     * @param proxies   IProxy object
     */
    public CCX509Context(Properties cfg, CCX509KeyContainerIO container_io, String sPassword, CCX509ProxySpi proxies)
            throws CCX509CertificateLoadException, CCX509ConfigException, CCX509KeyContainerException,
            CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidPasswordException {
        char[] passwordChars = sPassword == null ? null : sPassword.toCharArray();
        std_init(cfg, container_io, passwordChars, proxies);
    }

    /**
     * Create and init context from: cfg, keyMedia and IProxy objects
     *
     * @param cfg      config object
     * @param keyMedia containing key container, certificates (keyID -> cert) and media options
     * @param proxySpi  IProxy object
     */
    public CCX509Context(Properties cfg, KeyMedia keyMedia, CCX509ProxySpi proxySpi)
            throws CCX509CertificateLoadException, CCX509ConfigException, CCX509CertificateNotValidException,
            CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException {
        std_init(cfg, keyMedia, proxySpi);
    }

    /**
     * Create and init context from config, provider and password
     *
     * @param config    config object
     * @param container_io provider
     * @param password  password for provider
     */
    public CCX509Context(CCX509Config config, CCX509KeyContainerIO container_io, char[] password)
            throws CCX509CertificateNotFoundException, CCX509ConfigException, CCX509KeyContainerException,
            CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException,
            IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidPasswordException {
        std_init(config, container_io, password, null);
    }

    /**
     * Initialization routine using separate config, IProvider and password
     */
    protected void std_init(CCX509Config config, CCX509KeyContainerIO container_io, String password, CCX509ProxySpi proxy)
            throws CCX509CertificateLoadException, CCX509ConfigException, CCX509CertificateNotValidException,
            CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509KeyContainerException, CCX509InvalidPasswordException
    {
        char[] passwordChars = password == null ? null : password.toCharArray();
        std_init(config, container_io, passwordChars, proxy);
    }

    protected void std_init(Properties cfg, KeyMedia keyMedia, CCX509ProxySpi proxySpi)
            throws CCX509CertificateLoadException, CCX509ConfigException, CCX509CertificateNotValidException,
            CCX509OCSPException, IllegalArgumentException // NPE from proxy
            ,
            CCX509UnsupportedAlgorithmException {
        config = CCX509ConfigFactory.getInstance(cfg);
        // Called only for its side effect: the policy is loaded here, before any key media or
        // certificate manager is built from this config.
        config.getCryptoPolicy(); // load the crypto policy early

        // Only KeyMediaBase carries the container IO, key provider and certificate list read
        // below. Any other KeyMedia implementation is rejected before any state of this context is
        // touched.
        if (!(keyMedia instanceof KeyMediaBase)) {
            throw new IllegalArgumentException("keyMedia имеет недопустимый тип.");
        }
        KeyMediaBase keyMediaBase = (KeyMediaBase) keyMedia;
        keyContainerIo = keyMediaBase.getContainerIO();
        proxy = new CCX509Proxy(config, proxySpi);
        tsa_provider = TsaProvider.getInstance(config, proxy);

        if (DebugHelper.debugging()) {
            DebugHelper.info("CCX509 library version " + get_version());
            DebugHelper.info("CCX509Context: using configuration: ");
            synchronized (dfShortLong) {
                DebugHelper.println("Now: " + dfShortLong.format(new Date()));
            }

            // Only keys actually set in cfg are listed. Values that Properties would supply from
            // its defaults table are not enumerated by keys().
            Enumeration en = cfg.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String value = cfg.getProperty(key);
                // Only this one key is masked in the dump, matched case-insensitively, so only the
                // LDAPPassword entry is hidden. Every other property is printed as is, including
                // any new secret-bearing key.
                if (key.equalsIgnoreCase("LDAPPassword")) {
                    value = "******";
                }
                DebugHelper.println(key + "='" + value + "'");
            }
            DebugHelper.info("--> End of the configuration dump <--");
            DebugHelper.info("proxy: " + (proxySpi != null ? "configured" : "NOT CONFIGURED"));
            if (null != proxy) {
                DebugHelper.info("LDAP proxy: " + (proxy.ldapProxyEnabled() ? "enabled" : "no"));
                DebugHelper.info("OCSP proxy: " + (proxy.ocspProxyEnabled() ? "enabled" : "no"));
                DebugHelper.info("TSA proxy:  " + (proxy.tsaProxyEnabled() ? "enabled" : "no"));
            }
        }

        media_provider = keyMediaBase.getKeyProvider();

        DebugHelper.println("Initializing certificate manager...");
        CCX509CertificateManager cert_mgr = new CCX509CertificateManager(config, media_provider, proxy);

        List<? extends CCX509Certificate> extraCertificates = keyMediaBase.getCertificates();
        // Certificates supplied with the key media go into the certificate manager before
        // X509Manager is built and before the CA chain is loaded. Later path building at init can
        // therefore use them.
        for (CCX509Certificate extraCertificate : extraCertificates) {
            cert_mgr.add_certificate(extraCertificate, true);
        }

        DebugHelper.println("Certificate manager init done.");
        x509Mgr = new X509Manager(config, media_provider, cert_mgr, proxy);
        // Must run after x509Mgr is assigned: the loader calls addCertificate, which delegates to
        // x509Mgr. It throws CCX509ConfigException unless the config asks to ignore load failures.
        initLoadCACertificateChain();

        // активация ожидающих новых ключей, если не отключена в конфигурации
        if (!config.getSkipNewKeysActivationOnInit()) {
            // Pending keys are activated before the revocation check below, so the check applies
            // to the key that is active after activation. actualizeNewKeys swallows
            // CCX509Exception and only logs it, so a failed activation never aborts construction.
            actualizeNewKeys();
        } else {
            DebugHelper.trace("Skipping new keys activation due to config setting.");
        }

        // Проверка состояния сертификата активного ключа подписи, если включена в конфигурации
        if (config.getRevocationCheckOnInit()) {
            KeyIdentifier active_key_id = media_provider.getActiveKeyId(KeyType.SIGNATURE);
            if (null != active_key_id) {
                CCX509Certificate cert = media_provider.getCertificate(active_key_id);
                if (cert != null) {
                    DebugHelper.println("Verifying active key certificate...");
                    // The certificate is swapped for the cached instance, or added to the cache,
                    // before the path is built, so the path and later lookups share one object.
                    cert = x509Mgr.tryResolveAsCachedOrCacheIt(cert);
                    CertificationPath activeCertPath = x509Mgr.getCertPathBuilder().buildPath(cert);
                    CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
                    CertificationPathValidator validator = x509Mgr.getCertPathValidator(op);
                    validator.validate(op, activeCertPath);
                    DebugHelper.println("Verifying active key certificate...done");
                }
            }
        }
        DebugHelper.println("CCX509Context: init done.");

    }

    protected static Collection<CCX509Certificate> loadCertificatesFromConfig(CCX509Config config) {
        ArrayList<CCX509Certificate> certList = new ArrayList<>();
        CertificateListUrlLoader certListLoader = new CertificateListUrlLoader();
        String certRefs = config.getCertificates();
        if (null == certRefs) {
            return certList;
        }
        certRefs = certRefs.trim();
        if (certRefs.isEmpty()) {
            return certList;
        }

        String[] tokens = certRefs.split(";");
        for (int index = 0; index < tokens.length; index++) {
            String token = tokens[index].trim();
            if (token.isEmpty()) {
                continue;
            }
            if (token.charAt(0) == '#') {
                try {
                    // substring(1) drops the '#'. Malformed hex surfaces as
                    // IllegalArgumentException and is caught below together with parse errors.
                    byte[] certBytes = DSTUUtils.hexToByteArray(token.substring(1));
                    CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
                    certList.add(cert);
                } catch (CertificateParsingException | IllegalArgumentException e) {
                    DebugHelper.println("Error parsing certificate at index=" + index + ": " + e.getMessage());
                    DebugHelper.println(e);
                }

                continue;
            }
            try {
                Collection<? extends CCX509Certificate> certs = certListLoader.load(token);
                certList.addAll(certs);

            } catch (Exception e) {
                DebugHelper.println(
                        "Error loading certificates from URL=" + token + " at index=" + index + ": " + e.getMessage());
                DebugHelper.println(e);
            }

        }
        return certList;
    }

    /**
     * Builds the config from Properties, then runs the full initialisation with it.
     */
    protected void std_init(Properties cfg, CCX509KeyContainerIO container_io, char[] password, CCX509ProxySpi proxySpi)
            throws CCX509ConfigException, CCX509KeyContainerException, CCX509CertificateNotFoundException,
            CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException,
            IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidPasswordException {

        CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
        std_init(config, container_io, password, proxySpi);
    }

    protected void std_init(CCX509Config config, CCX509KeyContainerIO container_io, char[] password, CCX509ProxySpi proxySpi)
            throws CCX509ConfigException, CCX509KeyContainerException, CCX509CertificateNotFoundException,
            CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException,
            IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidPasswordException {
        // Fields are assigned in dependency order: the proxy needs config, and the TSA provider
        // needs both. They are set before the try block, so they stay set even if key media
        // loading throws.
        this.keyContainerIo = container_io;
        this.config = config;
        proxy = new CCX509Proxy(config, proxySpi);
        tsa_provider = TsaProvider.getInstance(config, proxy);

        if (DebugHelper.debugging()) {
            DebugHelper.info("CCX509 library version " + get_version());
            synchronized (dfShortLong) {
                DebugHelper.info("Local time: " + dfShortLong.format(new Date()));
            }
            DebugHelper.info("proxy: " + (proxySpi != null ? "configured" : "NOT CONFIGURED"));
            if (null != proxy) {
                DebugHelper.info("LDAP proxy: " + (proxy.ldapProxyEnabled() ? "enabled" : "no"));
                DebugHelper.info("OCSP proxy: " + (proxy.ocspProxyEnabled() ? "enabled" : "no"));
                DebugHelper.info("TSA proxy:  " + (proxy.tsaProxyEnabled() ? "enabled" : "no"));
            }
        }

        try {
            CryptoConfig cryptoConfig = config.getCryptoConfig();
            if (null != container_io) {
                // Active media are opened without the password here; the password is used only for
                // file containers.
                if (container_io instanceof CCX509ActiveMediaIO) {
                    DebugHelper.trace("Initializing active key media...");
                    media_provider = AscmProviderFactory.getInstance(cryptoConfig, (CCX509ActiveMediaIO) container_io);
                } else {
                    DebugHelper.trace("Initializing file container key media...");
                    char[] passwordChars = password;
                    // Secure media get a null password even if the caller passed one, so
                    // KeyContainerFactory never receives it for that media type.
                    if (container_io instanceof CCX509SecureMediaIO) {
                        passwordChars = null;
                    }
                    media_provider = KeyContainerFactory.getInstance(cryptoConfig,
                            container_io,
                            passwordChars);
                }
            } else {
                // With no container IO, a NullKeyContainer stands in, so media_provider is
                // non-null after a successful init and later calls need no null check.
                DebugHelper.trace("No key media specified.");
                media_provider = new NullKeyContainer(cryptoConfig);
            }
            // Certificates from the Certificates setting are added to the key media, not to the
            // certificate manager. They are added with false as the second argument, unlike the
            // true used for key media certificates in the KeyMedia initialiser.
            Collection<? extends CCX509Certificate> extraCertsList = loadCertificatesFromConfig(config);
            if (!extraCertsList.isEmpty()) {
                DebugHelper.trace("Adding certificates from configuration to key media.");
                for (CCX509Certificate cert : extraCertsList) {
                    media_provider.addCertificate(cert, false);
                }
            }

            DebugHelper.println("Initializing certificate manager...");
            CCX509CertificateManager cert_mgr = new CCX509CertificateManager(config, media_provider, proxy);
            DebugHelper.println("Certificate manager init done.");
            x509Mgr = new X509Manager(config, media_provider, cert_mgr, proxy);
            initLoadCACertificateChain();

            // активация ожидающих новых ключей, если не отключена в конфигурации
            if (!config.getSkipNewKeysActivationOnInit()) {
                actualizeNewKeys();
            } else {
                DebugHelper.trace("Skipping new keys activation due to config setting.");
            }

            // Проверка состояния сертификата активного ключа подписи, если включена в конфигурации
            if (config.getRevocationCheckOnInit()) {
                KeyIdentifier active_key_id = media_provider.getActiveKeyId(KeyType.SIGNATURE);
                if (null != active_key_id) {
                    CCX509Certificate cert = media_provider.getCertificate(active_key_id);
                    if (cert != null) {
                        DebugHelper.println("Verifying active key certificate...");
                        cert = x509Mgr.tryResolveAsCachedOrCacheIt(cert);
                        CertificationPath activeCertPath = x509Mgr.getCertPathBuilder().buildPath(cert);
                        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
                        CertificationPathValidator validator = x509Mgr.getCertPathValidator(op);
                        validator.validate(op, activeCertPath);
                        DebugHelper.println("Active key certificate status verification completed.");
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw new CCX509KeyContainerException(2,
                    "Не знайден файл ключового контейнера", e);
        } catch (IOException e) {
            // A PIN failure arrives wrapped in IOException and is mapped to
            // CCX509InvalidPasswordException with code 6, so callers can tell a wrong password
            // from a damaged or unreadable container (code 3).
            if ((null != e.getCause()) && (e.getCause() instanceof ScmPinCheckException)) {
                ScmPinCheckException cause = (ScmPinCheckException) e.getCause();
                throw new CCX509InvalidPasswordException(6, cause.getLocalizedMessage(), e);
            }

            throw new CCX509KeyContainerException(3,
                    "Помилка завантаження ключового контейнера: " + e.getLocalizedMessage(), e);
        }
        DebugHelper.println("CCX509Context: init done.");
    }

    /**
     * Зміна пароля до контейнер ключів
     *
     * @param oldPassword - старий пароль
     * @param newPassword - новий пароль
     * @throws CCX509KeyContainerException
     * @throws CCX509ActionNotAllowedException
     */
    public void changeContainerPassword(String oldPassword, String newPassword)
            throws CCX509KeyContainerException, CCX509ActionNotAllowedException, CCX509InvalidPasswordException {
        verify_context_state();
        if (null == media_provider) {
            throw new CCX509KeyContainerException("Неможливо змінити пароль до контейнера, оскільки контейнер відсутній.");
        }

        // пароль меняется только для носителей без флага 1
        if ((keyContainerIo.get_is_flags() & 1) == 0) {
            // проверка длинны пароля
            if ((newPassword == null) || (newPassword.length() < minimum_password_length)) {
                throw new CCX509InvalidPasswordException(4,
                        "Новий пароль повинен мати довжину не менш ніж " + minimum_password_length + " символів.");
            }

            media_provider.changePassword(oldPassword, newPassword);

            // Forces the container to be written right away, so the new password survives even if
            // the caller never calls flush.
            flush(true);
        }
    }

    /**
     * Збереження змін в контейнері ключів
     *
     * @throws CCX509KeyContainerException
     */
    public void flush(boolean force) throws CCX509KeyContainerException {
        // Does nothing when no key media is present, for example after close().
        if (null != media_provider) {
            media_provider.flush(force);
        }
    }

    /**
     * Повертає інформацію про сертифікат активного ключа що відповідає призначенню {@code keyType}
     *
     * @param keyType тип запитуваного ключа
     * @return сертифікат активного ключа або null
     */
    public CCX509CertificateInfo getActiveCertificateInfo(KeyType keyType) {
        verify_context_state();

        // Returns null when no key of this type is active, or when its path cannot be built. In
        // the second case the load error is logged, not thrown.
        KeyIdentifier activeKeyId = media_provider.getActiveKeyId(keyType);

        if (null == activeKeyId) {
            return null;
        }

        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        try {
            // Returns the end-entity certificate of a built path, so a certificate whose chain
            // cannot be built yields null, not the bare certificate.
            CertificationPath certPath = pathBuilder.buildPath(new CertificateSelector(activeKeyId));
            CCX509Certificate cert = certPath.getUserCert();
            return cert;
        } catch (CCX509CertificateLoadException e) {
            DebugHelper.println("CCX509Context:getActiveCertificateInfo: cannot find certificate. keyId="
                    + activeKeyId.toString() + ": " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Створюєте контекст для створення позначки часу
     */
    public TimestampContext begin_create_timestamp() {
        verify_context_state();

        // The digest algorithm follows the public key of the active signing certificate. The
        // fallback below is used when there is no active key or no certificate.
        KeyIdentifier key_id = media_provider.getActiveKeyId(KeyType.SIGNATURE);
        AlgorithmIdentifier digestAlgId = null;
        if (null != key_id) {
            CCX509Certificate cert = media_provider.getCertificate(key_id);
            if (null != cert) {
                try {
                    CryptoConfig cryptoConfig = this.config.getCryptoConfig();
                    digestAlgId = cryptoConfig.getDigestAlgFromKey(cert.getPublicKey());
                } catch (CCX509UnsupportedAlgorithmException e) {
                    // Checked exceptions are wrapped in CCX509RuntimeException because this method
                    // declares none.
                    throw new CCX509RuntimeException(e);
                }
            }
        }

        if (null == digestAlgId) {
            // Default when no active signing certificate exists: G34311 with the default S-box
            // object.
            digestAlgId = new G34311AlgorithmIdentifier(DSTUSblockObject.defaultSbox);
        }

        boolean requestCertificates = config.getTsaRequestCertificates();

        try {
            return new TimestampContext(digestAlgId, requestCertificates);
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new CCX509RuntimeException(e);
        }
    }

    /**
     * Перевірка позначки часу
     */
    public synchronized TimestampContext begin_verify_timestamp(CCX509TimeStampResponse response)
            throws CCX509CertificateLoadException, CCX509TimeStampException, CCX509CertificateNotValidException,
            CCX509InvalidSignatureFormatException, CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509SignatureException, IllegalStateException,
            CCX509InvalidSignatureException
    {
        verify_context_state();

        SignedDocument sdoc = SignedDocumentImpl.open(x509Mgr, response.get_signed_data());
        // Exactly one signer is required. Zero and several signers raise distinct messages.
        if (sdoc.get_signers_count() == 0)
            throw new CCX509TimeStampException("Позначка часу не містить цифрового підпису.");
        if (sdoc.get_signers_count() != 1) {
            throw new CCX509TimeStampException(
                    "Позначка часу повинна бути підписаною лише одним цифровим підписом.");
        }

        CCX509SignerInfo signer = sdoc.get_signer_info(0);
        CCX509Certificate signing_certificate = (CCX509Certificate) signer.get_signing_certificate_info();

        // The signer's own signing time is preferred; the time from the response is used only when
        // it is absent. With neither, the token is rejected.
        Date signingTime = signer.get_signing_time();
        if (null == signingTime) {
            signingTime = response.getSigningDate();
        }
        if (null == signingTime) {
            throw new CCX509TimeStampException("Позначка часу має невірний формат часу.");
        }

        // проверка цепочки сертификата подписчика, затем проверка подписи
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath signerCertPath = pathBuilder.buildPath(signing_certificate);
        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.TIMESTAMP;
        CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
        pathValidator.validate(op, signerCertPath, signingTime);

        CCX509SignerInfo signerInfo = sdoc.get_signers().next();
        // Embedded certificates and statuses are used, nested timestamps are ignored, and the
        // unverified signing time is accepted. This is needed because the token itself is what
        // supplies trusted time.
        SignatureVerifyOptions sigVerifyOptions = SignatureVerifyOptions.getBuilder()
                .setEmbeddedCertStatusUsage(IgnoreUseRequire.USE)
                .setEmbeddedCertsUsage(IgnoreUseRequire.USE)
                .setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
                .setUseUntrustedSigTime(true)
                .build();
        if (!signerInfo.verify(sigVerifyOptions)) {
            throw new CCX509TimeStampException("Недійсний цифровий підпис позначки часу.");
        }
        // Built from the full response encoding only after both the chain and the signature check
        // passed.
        TimestampImpl timestamp = TimestampImpl.getInstance(x509Mgr, response.getEncoded());

        return new TimestampContext(timestamp);
    }

    /**
     * Повертає відповідь центру надання позначки часу на заданий запит.
     *
     * @param tsRequest запит на позначку часу
     * @return відповідь центру надання позначки часу
     * @throws CCX509TSAException
     * @throws CCX509TimeStampException
     */
    public CCX509TimeStampResponse getTimestamp(CCX509TimeStampRequest tsRequest)
            throws CCX509TSAException, CCX509TimeStampException {
        verify_context_state();

        KeyMediaProvider keyProvider = x509Mgr.getKeyMedia();

        CCX509Certificate activeCert = null;

        // Servers from the active signing certificate are considered only when
        // TsaUseServersFromCertificate is set. Otherwise a null certificate is passed and the
        // server list comes from configuration alone.
        if (keyProvider != null && config.getTsaUseServersFromCertificate()) {
            KeyIdentifier activeKeyId = keyProvider.getActiveKeyId(KeyType.SIGNATURE);
            if (null != activeKeyId) {
                CCX509Certificate cert = keyProvider.getCertificate(activeKeyId);
                if (null != cert) {
                    activeCert = cert;
                }
            }
        }

        TimestampRequestOptions tsaRequestOptions = x509Mgr.createTSARequestOptions(null, activeCert);
        Collection<? extends String> tsaServerList = tsaRequestOptions.getServerList();
        CCX509TimeStampResponse response2 = tsa_provider.getTimestamp(tsaServerList, tsRequest);
        return response2;
    }

    /**
     * Повертає об'єкт сертифікату користувача, що відповідає ключовому ідентифікаторові {@code keyID}
     *
     * @param keyID     бінарний ідентифікатор відкритого ключа
     * @param verifyCert вказує чи має бути дійсним повертений сертифікат
     * @return сертифікат, що відповідає ключовому ідентифікаторові
     */
    public synchronized CCX509CertificateInfo loadCertificate(byte[] keyID, boolean verifyCert)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
        verify_context_state();

        CertificateSelector selector = new CertificateSelector(new KeyIdentifier(keyID));
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath certPath = pathBuilder.buildPath(selector);
        // Without verifyCert, the path still has to build, but validity is not checked. With it,
        // the path is validated for any use at the current time.
        if (verifyCert) {
            Date today = new Date();
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
            pathValidator.validate(op, certPath, today);
        }

        return certPath.getUserCert();
    }

    private synchronized CCX509Certificate[] loadCertificateBySel(CCX509CertificateSelector selector, boolean verifyCert)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
        verify_context_state();

        CCX509CertificateManager cert_mgr = x509Mgr.getCertManager();
        CCX509Certificate[] certs;

        // Key identifier attributes go through a single lookup by KeyIdentifier and always yield a
        // one-element array. Every other attribute returns all active certificates that match.
        if (!selector.getAttrName().equals("x509subjectKeyIdentifier")
                && !selector.getAttrName().equals("x509authorityKeyIdentifier")) {
            certs = cert_mgr.loadActiveCertificates(selector);
        } else {
            certs = new CCX509Certificate[1];
            certs[0] = cert_mgr.loadCertificate(new KeyIdentifier(selector.getAttrBinaryValue()));
        }
        if (verifyCert) {
            Date today = new Date();
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            for (CCX509Certificate cert : certs) {
                CertificationPath certPath = pathBuilder.buildPath(cert);
                CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, certPath, today);
            }
        }
        return certs;
    }


    public synchronized CCX509Certificate[] loadCertificate(CCX509CertificateSelector selector,
            boolean verifyCert, Date date)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
        verify_context_state();

        CCX509CertificateManager cert_mgr = x509Mgr.getCertManager();
        CCX509Certificate[] certs;

        if (!selector.getAttrName().equals("x509subjectKeyIdentifier")
                && !selector.getAttrName().equals("x509authorityKeyIdentifier")) {
            certs = cert_mgr.loadActiveCertificates(selector);
        } else {
            certs = new CCX509Certificate[1];
            certs[0] = cert_mgr.loadCertificate(new KeyIdentifier(selector.getAttrBinaryValue()));
        }
        // Each certificate is validated separately; the first failure throws and the rest are not
        // returned.
        if (verifyCert) {
            // A null date means validation at the current time, checked only when verifyCert is
            // true.
            if (null == date) {
                date = new Date();
            }
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            for (CCX509Certificate cert : certs) {
                CertificationPath certPath = pathBuilder.buildPath(cert);
                CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, certPath, date);
            }
        }
        return certs;
    }

    /**
     *
     * @param selector Условие по которому выбираются сертификаты
     * @param verifyCert True - проверять все возвращаемые сертификаты
     * @return Массив сертификатов удовлетворяющих условию selector или null
     * @throws CCX509CertificateLoadException Не удалось построить цепочку сертификации
     * @throws CCX509CertificateNotValidException Сертификат не валиден
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized CCX509CertificateInfo[] loadCertificate(CCX509CertificateSelector selector, boolean verifyCert)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
        verify_context_state();

        CCX509Certificate[] certs = loadCertificateBySel(selector, verifyCert);
        return certs;
    }

    /**
     *
     * @param selector Условие по которому выбираются сертификаты
     * @param verifyCert True - проверять все возвращаемые сертификаты
     * @param filter Дополнительная фильтация сертификатов (может быть null) возвращает True, если сертификат удовлетворяет условию
     * и False иначе
     * @return Массив сертификатов удовлетворяющих условию selector или null
     * @throws CCX509CertificateLoadException Не удалось построить цепочку сертификации
     * @throws CCX509CertificateNotValidException Сертификат не валиден
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized CCX509CertificateInfo[] loadCertificate(CCX509CertificateSelector selector, boolean verifyCert,
            Predicate<CCX509CertificateInfo> filter)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
        verify_context_state();

        CCX509CertificateInfo[] foundCerts = loadCertificateBySel(selector, verifyCert);
        // A null filter returns the selector result unchanged. Otherwise a new array holds only
        // the matches, in the original order, and it may be empty.
        if (null != filter) {
            ArrayList<CCX509CertificateInfo> list = new ArrayList<CCX509CertificateInfo>();
            for (int i = 0; i < foundCerts.length; i++) {
                if (filter.test(foundCerts[i])) {
                    list.add(foundCerts[i]);
                }
            }
            CCX509CertificateInfo[] certs = new CCX509CertificateInfo[list.size()];
            certs = list.toArray(certs);

            return certs;

        } else {
            return foundCerts;
        }
    }

    /**
     *
     * @param selector Условие по которому выбираются сертификаты
     * @return DER Encoded Cert or null
     * @throws CCX509CertificateLoadException Не удалось построить цепочку сертификации
     * @throws CCX509CertificateNotValidException Сертификат не валиден
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized byte[] loadCertificateRaw(CCX509CertificateSelector selector)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
        verify_context_state();

        CCX509Certificate[] certs = loadCertificateBySel(selector, false);
        // Returns the DER encoding of the first certificate only.
        if (certs != null)
            return certs[0].getCertificate().getDEREncoded();
        return null;
    }

    /**
     * Метод для поиска сертификата по полученному идентификатору поиска
     *
     * @param certId ид. поиска
     * @return просто сертификат
     */
    public CCX509CertificateInfo loadCertificate(CertificateIdentifierInfo certId) throws CCX509CertificateLoadException {
        verify_context_state();

        CCX509CertificateManager certMgr = x509Mgr.getCertManager();
        // The argument must be a CertificateIdentifier instance; any other implementation fails
        // the cast with ClassCastException.
        CCX509Certificate cert = certMgr.loadCertificate((CertificateIdentifier) certId);
        return cert;
    }

    /**
     * Метод для поиска запроса сертификации
     *
     * @param keyType тип ключа
     * @return запрос на сертификацию
     */
    public CCX509CertificationRequestInfo getCertificationRequest(KeyType keyType) {
        verify_context_state();

        return x509Mgr.getCertificationRequest(keyType);
    }

    /**
     * Декодирует запрос на сертификацию из последовательности данных, представленных в виде байтового массива.
     *
     * @param requestBytes бинарное представление запроса на сертификацию
     * @return Декодированный запрос на сертифицирование
     * @throws CCX509InvalidFormatException в случае ошибки парсинга запроса на сертифицирование
     */
    public static CCX509CertificationRequestInfo openCertificationRequest(byte[] requestBytes)
            throws CCX509InvalidFormatException {
        // Closing a byte array stream does nothing, so any IOException here comes from parsing and
        // is reported as a format error.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(requestBytes)) {
            return openCertificationRequest(bis);
        } catch (IOException e) {
            throw new CCX509InvalidFormatException(
                    "Помилка у форматі запиту на сертифікацію: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Декодирует запрос на сертификацию из последовательности данных на входе stream.
     *
     * @param is входящий поток бинарного представления запроса на сертификацию
     * @return Декодированный запрос на сертифицирование
     * @throws CCX509InvalidFormatException в случае ошибки парсинга запроса на сертифицирование
     */
    public static CCX509CertificationRequestInfo openCertificationRequest(InputStream is)
            throws CCX509InvalidFormatException, IOException {
        try (ASN1InputStream ais = new ASN1InputStream(is)) {
            DERObject derObj = ais.readObject();
            // Only a top-level SEQUENCE is accepted. An empty stream gives null and is rejected
            // the same way.
            if ((null == derObj) || (!(derObj instanceof ASN1Sequence))) {
                throw new CCX509InvalidFormatException("Неприпустимий формат запиту на сертифікацію.");
            }
            ASN1Sequence seq = (ASN1Sequence) derObj;
            try {
                // A two-element sequence that starts with an OID is read as a registered request;
                // everything else is parsed as PKCS#10. Changing this test changes which format
                // wins for ambiguous input.
                if (seq.size() == 2 && seq.getObjectAt(0) instanceof DERObjectIdentifier) {
                    RegisteredCertRequest request = RegisteredCertRequest.getInstance(seq);
                    return request;
                } else {
                    PKCS10CertificateRequest request = PKCS10CertificateRequest.getInstance(seq);
                    return request;
                }

            } catch (IllegalArgumentException e) {
                throw new CCX509InvalidFormatException(
                        "Неприпустимий формат запиту на сертифікацію: " + e.getLocalizedMessage(), e);
            }
        }
    }

    public Collection<CCX509CertificationRequestInfo> getCertificationRequests() {
        verify_context_state();

        return x509Mgr.getCertificationRequests();
    }

    /**
     * Вибірка, чи потрібно замінювати ключ
     */
    public synchronized boolean isKeyChangedNeeded(int maxDaysTillExpiration) {
        verify_context_state();

        return isKeyGenerationRequired(KeyType.SIGNATURE, maxDaysTillExpiration);
    }

    /**
     * Створення нового ключа підпису та повернення запиту на його сертифікацію.
     *
     * @param forceKeyChange не використовується
     * @return бінарний запит на сертифікацію нового ключа або null
     */
    public synchronized byte[] changeKey(boolean forceKeyChange) throws CCX509Exception {
        verify_context_state();

        // Read-only media return null without generating a key. forceKeyChange is not read.
        if (media_provider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)) {
            return null;
        }
        // The result of generation is discarded. The request returned is the one looked up
        // afterwards for the signature key type, so null is possible.
        generateNewKey(KeyType.SIGNATURE);
        CCX509CertificationRequestInfo requestInfo = getCertificationRequest(KeyType.SIGNATURE);
        if (null == requestInfo) {
            return null;
        }

        return requestInfo.get_bytes();
    }

    /**
     * Генерация нового ключа
     */
    public Collection<? extends CCX509CertificationRequestInfo> generateNewKey(KeyType keyType)
            throws CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509CreateCertRequestException,
            CCX509CertificateNotYetValidException, CCX509CertificateExpiredException, CCX509Exception {
        verify_context_state();

        return x509Mgr.generateNewKey(keyType);
    }

    /**
     * Проверяет необходимость генерации нового ключа для заданного key type.
     *
     * @param keyType               - тип ключа на который проверяется состояние
     * @param maxDaysTillExpiration - количество дней до окончания срока действия сертификата
     */
    public boolean isKeyGenerationRequired(KeyType keyType, int maxDaysTillExpiration) {
        verify_context_state();

        return x509Mgr.isKeyGenerationRequired(keyType, maxDaysTillExpiration);
    }


    /**
     * Актуализация ключей.
     */
    public synchronized boolean actualizeNewKeys() {
        verify_context_state();

        String method_name = "actualizeKeys";
        try {
            return x509Mgr.activatePendingKeys();
        } catch (CCX509Exception e) {
            DebugHelper.println(e);
            DebugHelper.println(method_name, "Ошибка ввода в действие ключей.");
        }

        return false;
    }

    /**
     * Включить или отключить отладку
     *
     * @param enable True - включить отладочные сообщения
     * @return Возвращает предыдущее состояние отладки
     */
    public static boolean enableDebug(boolean enable) {
        return DebugHelper.enableDebug(enable);
    }

    /**
     * Директирует запись отладачных сообщений в новый поток
     *
     * @param os Новый поток для записи сообщений
     * @return Возвращает предыдущий поток
     */
    public static PrintStream setDebugOutput(PrintStream os) {
        // Null is rejected with NullPointerException before the stream is replaced.
        return DebugHelper.setOutputStream(Objects.requireNonNull(os));
    }

    /**
     * Задаёт уровень логирования.
     *
     * @param maxLevel максимальный допустимый уровень записи в журнал.
     * @return значение, возвращённое {@code DebugHelper.setLogLevel}
     */
    public static int setLogLevel(LogLevel maxLevel) {
        return DebugHelper.setLogLevel(maxLevel.getIntValue());
    }

    /**
     * Включает или отключает проверку параметров кривой DSTU 4145 и открытого ключа.
     */
    public void enable_crypto_parameters_verification(boolean enable) {
        this.verify_context_state();

        DSTU4145ValidationParameters.setValidateAlgorithmParameters(enable);
        DSTU4145ValidationParameters.setValidatePublicKey(enable);

        DSTU4145BinaryField.verify_parameters = enable;
    }

    // -------------------------------------------------------------------------

    /**
     * Відкриття документа, підписаного цифровим підписом. Метод приймає на вхід потік, що представляє
     * бінарні дані підписаного документа, та створює відповідний об'єкт підписаного документу.
     *
     * @param document потік на вході що представляє підписаний документ у бінарному форматі
     * @return об'єкт підписаного документу
     */
    public SignedDocument open_signed_document(InputStream document)
            throws CCX509Exception {
        verify_context_state();

        return SignedDocumentImpl.open(x509Mgr, document);
    }

    /**
     * Відкриття документа, підписаного цифровим підписом. Метод приймає на вхід байтовий масив, що
     * представляє бінарні дані підписаного документа, та створює відповідний об'єкт підписаного документу.
     *
     * @param document_bytes бінарне представлення підписаного документу
     * @return об'єкт підписаного документу
     */
    public SignedDocument open_signed_document(byte[] document_bytes)
            throws CCX509Exception {
        verify_context_state();

        return SignedDocumentImpl.open(x509Mgr, document_bytes);
    }


    public SignedDocument create_signed_document(byte[] content) {
        verify_context_state();

        return SignedDocumentImpl.create(x509Mgr, content);
    }

    public SignedDocument create_signed_document(ASN1ObjectIdentifier encap_content_type, byte[] encap_content) {
        verify_context_state();
        return SignedDocumentImpl.create(x509Mgr, encap_content_type, encap_content);
    }

    /**
     * Закриття контексту
     */
    @Override
    public void close() throws IOException {
        Exception pendingException = null;
        if (null != x509Mgr) {
            try {
                x509Mgr.close();
            } catch (Exception e) {
                pendingException = e;
            }
            x509Mgr = null;
        }
        if (null != tsa_provider) {
            try {
                tsa_provider.close();
            } catch (Exception e) {
                pendingException = e;
            }
            tsa_provider = null;
        }
        tsa_provider = null;
        media_provider = null;
        proxy = null;
        timeStamp = null;
        config = null;
        keyContainerIo = null;
        context_closed = true;
        if (null != pendingException) {
            throw new IOException("Помилка закриття контекста.", pendingException);
        }
    }

    /**
     * Every certificate is added with FIXED_CACHE. An add failure always raises
     * CCX509ConfigException, whatever throwOnError says.
     */
    private void initLoadCACertificateChain(Collection<? extends CCX509Certificate> certList, boolean throwOnError) throws CCX509ConfigException {
        Set<AddCertificateOptions> certAddOptions = new HashSet<>();
        certAddOptions.add(AddCertificateOptions.FIXED_CACHE);
        for (CCX509Certificate cert : certList) {
            try {
                addCertificate(cert, certAddOptions);
            } catch (CCX509KeyContainerException e) {
                DebugHelper.println("Error adding certificate: " + e.getLocalizedMessage());
                DebugHelper.println(e);
                throw new CCX509ConfigException("Помилка додавання сертифіката: " + e.getLocalizedMessage());
            }
        }
    }

    private void initLoadCACertificateChain(InputStream is, boolean throwOnError) throws CCX509ConfigException {
        // LinkedHashSet drops duplicates and keeps stream order for the adds.
        Set<CCX509Certificate> certList = new LinkedHashSet<>();

        try {
            certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
            initLoadCACertificateChain(certList, throwOnError);

        } catch (CertificateParsingException | IOException e) {
            DebugHelper.println("Error loading certificates from input stream: " + e.getLocalizedMessage());
            DebugHelper.println(e);
            // Only parse and IO errors respect throwOnError; the stream is not closed here.
            if (throwOnError) {
                throw new CCX509ConfigException(
                        "Помилка завантаження сертифіката із вхідного потоку: " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * The certificate source may be a ';'-separated String of URLs or paths, an InputStream, a
     * byte array, or a Collection of certificates. Any other type is logged and, unless the source
     * is marked no-fail, rejected. A null source loads nothing.
     */
    private void initLoadCACertificateChain() throws CCX509ConfigException {
        final String debugPrefix = "initLoadCACertificateChain";
        Object obj = config.getCertificateSource();

        if (null == obj) {
            return;
        }
        boolean throwOnError = (false == config.getCertificateSourceNoFailLoad());
        if (obj instanceof String) {
            // strip() trims only the whole string, not each entry, so "a; b" yields the entry " b"
            // with a leading space.
            String source = ((String) obj).strip();
            String[] urlList = source.split(";");
            for (String urlStr : urlList) {
                if (urlStr.isEmpty()) {
                    continue;
                }
                if (!urlStr.contains("://")) {
                    urlStr = "file:///" + urlStr;
                }

                try {
                    DebugHelper.info(String.format("%s: loading certificates from '%s'.", debugPrefix, urlStr));
                    URL url = new URL(urlStr);
                    // The stream is opened and closed here for each URL, and each URL fails or is
                    // skipped on its own.
                    try (InputStream is = url.openStream();) {
                        initLoadCACertificateChain(is, throwOnError);
                    } catch (IOException e) {
                        DebugHelper.println(String.format("%s: Error loading certificates from %s: %s", debugPrefix, urlStr,
                                e.getLocalizedMessage()));
                        DebugHelper.println(e);
                        if (throwOnError) {
                            throw new CCX509ConfigException(
                                    String.format("Помилка завантаження списка сертифікатів з URL='%s': %s", urlStr,
                                            e.getLocalizedMessage()), e);
                        }
                    }
                } catch (MalformedURLException e) {
                    DebugHelper.println(
                            String.format("%s: Invalid certificate source URL: %s", debugPrefix, e.getLocalizedMessage()));
                    DebugHelper.println(e);
                    if (throwOnError) {
                        throw new CCX509ConfigException(
                                String.format("Помилка в URL списка сертифікатів '%s': %s", urlStr, e.getLocalizedMessage()), e);
                    }
                }
            }

        } else if (obj instanceof InputStream) {
            InputStream is = (InputStream) obj;
            initLoadCACertificateChain(is, throwOnError);

        } else if (obj instanceof byte[]) {
            InputStream is = new ByteArrayInputStream((byte[]) obj);
            initLoadCACertificateChain(is, throwOnError);

        } else if (obj instanceof Collection) {
            // A HashSet drops duplicates but does not keep the collection's order. Non-certificate
            // elements are skipped, or rejected when load failures are not ignored.
            Set<CCX509Certificate> certList = new HashSet<>();
            Collection<?> coll = (Collection<?>) obj;
            for (Object o : coll) {
                if (o instanceof CCX509Certificate) {
                    certList.add((CCX509Certificate) o);
                } else {
                    if (DebugHelper.debugging()) {
                        DebugHelper.error(String.format("%s: ignoring unsupported object in the certificate collection: %s",
                                debugPrefix, o.getClass().getCanonicalName()));
                    }
                    if (throwOnError) {
                        throw new CCX509ConfigException(String
                                .format("Непідтримуваний тип об'єкта в колекції сертифікатів: %s", o.getClass().getCanonicalName()));
                    }
                }
            }
            initLoadCACertificateChain(certList, throwOnError);

        } else {
            if (DebugHelper.debugging()) {
                DebugHelper.error(String.format("%s: ignoring unsupported certificate source object: %s", debugPrefix,
                        obj.getClass().getCanonicalName()));
            }
            if (throwOnError) {
                throw new CCX509ConfigException(String
                        .format("Непідтримуваний тип об'єкта в джерелі сертифікатів: %s", obj.getClass().getCanonicalName()));
            }
        }
    }

    /**
     * Добавление доверенного сертификата
     *
     * @param cert   добавленный сертификат
     * @param options опции добавления сертификата
     */
    public void addCertificate(CCX509CertificateInfo cert, Set<AddCertificateOptions> options) throws CCX509KeyContainerException {
        verify_context_state();

        if (null == cert) {
            throw new IllegalArgumentException("cert не може мати значення null.");
        }
        // A null options set is treated as no options.
        if (options == null) {
            options = Collections.emptySet();
        }
        x509Mgr.addCertificate((CCX509Certificate) cert, options);
    }

    /**
     * Добавление доверенного сертификата
     *
     * @param cert   добавленный сертификат
     * @param options опции добавления сертификата, если не указаны, то устанавливаются параметры по умолчанию
     */
    public void addCertificate(CCX509CertificateInfo cert, AddCertificateOptions... options) throws CCX509KeyContainerException {
        verify_context_state();

        if (null == cert) {
            throw new IllegalArgumentException("cert не може мати значення null.");
        }
        Set<AddCertificateOptions> optionsSet;
        // Duplicate options collapse in the set; insertion order is kept.
        if (options.length == 0) {
            optionsSet = Collections.emptySet();
        } else {
            optionsSet = new LinkedHashSet<>();
            Collections.addAll(optionsSet, options);
        }
        x509Mgr.addCertificate((CCX509Certificate) cert, optionsSet);
    }

    /**
     * Добавление доверенных сертификатов
     *
     * @param certList - Коллекция сертификатов
     * @param options - опции добавления сертификатов
     */
    public void addCertificate(Collection<? extends CCX509CertificateInfo> certList, Set<AddCertificateOptions> options)
            throws CCX509KeyContainerException {
        verify_context_state();

        if (null == certList) {
            throw new IllegalArgumentException("certList не може мати значення null.");
        }
        if (options == null) {
            options = Collections.emptySet();
        }
        x509Mgr.addCertificate(certList, options);
    }

    /**
     * Добавление доверенных сертификатов
     *
     * @param certList - Коллекция сертификатов
     * @param options опции добавления сертификатов, если не указаны, то устанавливаются параметры по умолчанию
     */
    public void addCertificate(Collection<? extends CCX509CertificateInfo> certList,
                               AddCertificateOptions... options) throws CCX509KeyContainerException {
        verify_context_state();

        if (null == certList) {
            throw new IllegalArgumentException("certList не може мати значення null.");
        }

        Set<AddCertificateOptions> optionsSet;
        if (options.length == 0) {
            optionsSet = Collections.emptySet();
        } else {
            optionsSet = new LinkedHashSet<>();
            Collections.addAll(optionsSet, options);
        }
        x509Mgr.addCertificate(certList, optionsSet);
    }

    /**
     *
     * @param cert Добавляемый сертификат
     * @throws CCX509KeyContainerException
     */
    public void addCertificate(CCX509CertificateInfo cert)
            throws CCX509KeyContainerException {
        verify_context_state();

        Set<AddCertificateOptions> options = Collections.emptySet();
        x509Mgr.addCertificate((CCX509Certificate) cert, options);
    }

    /**
     * @param is             Входящий поток
     */
    public CCX509CertificateInfo addCertificate(InputStream is)
            throws CertificateParsingException, IOException, CCX509Exception {
        verify_context_state();

        CCX509Certificate cert = CCX509Certificate.getInstance(is);
        Set<AddCertificateOptions> addOptions = Collections.emptySet();
        addCertificate(cert, addOptions);
        return cert;
    }

    /**
     * @param trustedAnchor  не используется
     * @param addPermanently 'true', если сертификат нужно сохранить в хранилище ключей.
     */
    public CCX509CertificateInfo addCertificate(InputStream is, boolean trustedAnchor, boolean addPermanently)
            throws CertificateParsingException, CCX509Exception, IOException {
        verify_context_state();

        CCX509Certificate cert = CCX509Certificate.getInstance(is);
        // trustedAnchor is not read. addPermanently adds SAVE_TO_KEYSTORE.
        Set<AddCertificateOptions> addOptions = new HashSet<>();
        if (addPermanently) {
            addOptions.add(AddCertificateOptions.SAVE_TO_KEYSTORE);
        }
        x509Mgr.addCertificate(cert, addOptions);
        return cert;
    }

    /**
     * @param trustedAnchor  не используется
     * @param addPermanently 'true', если сертификаты нужно сохранить в хранилище ключей.
     */
    public Set<? extends CCX509CertificateInfo> addCertificates(InputStream is, boolean trustedAnchor, boolean addPermanently)
            throws IOException, CCX509Exception, CertificateParsingException {
        verify_context_state();

        Set<CCX509Certificate> certList = new LinkedHashSet<>();

        certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
        Set<AddCertificateOptions> addOptions = new HashSet<>();
        if (addPermanently) {
            addOptions.add(AddCertificateOptions.SAVE_TO_KEYSTORE);
        }
        x509Mgr.addCertificate(certList, addOptions);
        return certList;
    }

    public void addCertificate(CCX509CertificateInfo certInfo, boolean trustedAnchor, boolean addPermanently)
            throws IOException, CCX509Exception {
        verify_context_state();

        CCX509Certificate cert = (CCX509Certificate) certInfo;
        Set<AddCertificateOptions> addOptions = new HashSet<>();
        if (addPermanently) {
            addOptions.add(AddCertificateOptions.SAVE_TO_KEYSTORE);
        }
        x509Mgr.addCertificate(cert, addOptions);
    }

    /**
     * Static and needs no context. It only parses; nothing is added anywhere.
     */
    public static Set<? extends CCX509CertificateInfo> loadCertificates(InputStream is)
            throws IOException, CertificateParsingException {
        Set<CCX509Certificate> certList = new LinkedHashSet<>();
        certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
        return certList;
    }

    /**
     * Создание защищённого документа
     *
     * @param dataTypeOid         Идентификатор данных
     * @param plainData           Открытые данные
     * @param recipientCerts      Список сертификатов комуникационных партнёров
     * @param embedCertificates   Флаг включения сертификатов пользователя
     * @param embedCACertificates Нужно ли добавлять сертификаты ЦСК
     * @return Защищённый документ
     */
    public byte[] createEnvelopedDocument(String dataTypeOid, byte[] plainData,
            Collection<? extends CCX509CertificateInfo> recipientCerts, boolean embedCertificates, boolean embedCACertificates)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509CipherException, CCX509Exception,
            IllegalArgumentException {
        verify_context_state();

        ASN1ObjectIdentifier contentType;
        try {
            // A null OID is passed through as null. A malformed one is reported with the offending
            // value.
            contentType = dataTypeOid == null ? null : new ASN1ObjectIdentifier(dataTypeOid);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    MessageFormat.format("Неприпустиме значення OID типу даних: {0}.", dataTypeOid), e);
        }
        ArrayList<CCX509Certificate> recipients = new ArrayList<>();
        for (CCX509CertificateInfo info : recipientCerts) {
            CCX509Certificate cert = (CCX509Certificate) info;
            recipients.add(cert);
        }
        PKCS7EnvelopeCreator p7 = new PKCS7EnvelopeCreator(contentType, plainData, x509Mgr, recipients, embedCertificates,
                embedCACertificates);
        return p7.getEncoded();
    }

    /**
     * Создание защищённого документа
     *
     * @param dataTypeOid               Идентификатор данных
     * @param plainDataInputStream      Поток открытых данных
     * @param encryptedDataOutputStream Поток для зашифрованных данных
     * @param recipientCerts            Список сертификатов комуникационных партнёров
     * @param embedCertificates         Флаг включения сертификатов пользователя
     * @param embedCACertificates       Нужно ли добавлять сертификаты ЦСК
     * @return Защищённый документ
     */
    public byte[] createEnvelopedDocument(String dataTypeOid, InputStream plainDataInputStream,
            OutputStream encryptedDataOutputStream, Collection<? extends CCX509CertificateInfo> recipientCerts,
            boolean embedCertificates, boolean embedCACertificates)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509CipherException, CCX509Exception,
            IllegalArgumentException, IOException {
        verify_context_state();

        ASN1ObjectIdentifier contentType;
        try {
            contentType = dataTypeOid == null ? null : new ASN1ObjectIdentifier(dataTypeOid);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    MessageFormat.format("Неприпустиме значення OID типу даних: {0}.", dataTypeOid), e);
        }
        // The streaming variant accepts only the CMS data type or null, and contentType is not
        // passed on to the creator.
        if ((contentType != null) && (!contentType.equals(CMSObjectIdentifiers.data))) {
            throw new IllegalArgumentException(String.format("Непідтримуваний тип даних, OID=%s.", contentType));
        }
        ArrayList<CCX509Certificate> recipients = new ArrayList<>();
        for (CCX509CertificateInfo info : recipientCerts) {
            CCX509Certificate cert = (CCX509Certificate) info;
            recipients.add(cert);
        }
        PKCS7EnvelopeCreator p7 = new PKCS7EnvelopeCreator(plainDataInputStream, encryptedDataOutputStream, x509Mgr, recipients,
                embedCertificates, embedCACertificates);
        return p7.getEncoded();
    }

    /**
     * Відкриття зашифрованого документа
     *
     * @param documentStream потік даних в бінарному вигляді зашифрованого документу
     * @return об'єкт зашифрованого документу
     * @throws CCX509InvalidFormatException
     */
    public EncryptedDocument openEncryptedDocument(InputStream documentStream)
            throws CCX509InvalidFormatException {
        verify_context_state();

        return PKCS7EnvelopedDocument.getInstance(x509Mgr, get_key_media_provider(), documentStream);
    }

    /**
     * Формування начального сертифiкату
     *
     * @param keyType           тип нового ключа
     * @param certRequestParams параметры для формирования начального сертификата
     * @param subjectKeyMediaIo носитель ключей субъекта
     * @param password          пароль носителя ключей субъекта
     * @return Новый начальный сертификат
     */
    public CCX509CertificateInfo generateStartCertificate(NewKeyType keyType,
            CertificateRequestParameters certRequestParams, CCX509KeyContainerIO subjectKeyMediaIo, String password)
            throws CCX509ActionNotAllowedException, CCX509CertificateNotValidException, CCX509NoActiveKeyException,
            CCX509Exception, IOException {
        verify_context_state();

        CryptoConfig cryptoConfig = config.getCryptoConfig();
        // The subject media is created new with the given password, separate from this context's
        // own media.
        KeyMediaBase subjectKeyMedia = (KeyMediaBase) KeyMediaFactory.createNew(cryptoConfig, subjectKeyMediaIo, password);
        KeyMediaProvider subjectKeyMediaProvider = subjectKeyMedia.getKeyProvider();
        StartCertificateGenerator gen = new StartCertificateGenerator(get_key_media_provider(), subjectKeyMediaProvider, x509Mgr,
                certRequestParams);
        CCX509CertificateInfo certInfo = gen.generateCertificate(keyType);
        return certInfo;
    }

    /**
     * Формирование запроса на отзыв/блокировку сертификата пользователя
     *
     * @param certToRevoke      сертификат, запрос на отзыв которого создается
     * @param reasonCode        причина отзыва в виде кода (согласно CRL)
     * @param invalidityTime    дата и время компрометации
     * @return байтовый массив, представляющий запрос на отзыв сертификата
     */
    public byte[] revokeCertificate(CCX509CertificateInfo certToRevoke, int reasonCode, Date invalidityTime)
            throws CCX509NoActiveKeyException, CCX509ActionNotAllowedException, CCX509Exception, IllegalStateException {
        // Defaults to the CIPHER_PKCS7 request format.
        byte[] request = revokeCertificate(certToRevoke, reasonCode, invalidityTime,
                CertificateRevocationRequestFormat.CIPHER_PKCS7);
        return request;
    }


    /**
     * Формирование запроса на отзыв/блокировку сертификата пользователя.
     *
     * @param certToRevoke   сертификат, запрос на отзыв или блокировку которого формируется
     * @param reasonCode     причина отзыва или блокировки в виде кода
     * @param invalidityTime дата и время компрометации
     * @param format         определяет формат запроса
     * @return результирующий запрос (байтовый массив)
     */
    public byte[] revokeCertificate(CCX509CertificateInfo certToRevoke, int reasonCode, Date invalidityTime,
            CertificateRevocationRequestFormat format)
            throws CCX509NoActiveKeyException, CCX509ActionNotAllowedException, CCX509Exception, IllegalStateException {
        verify_context_state();

        byte[] request = x509Mgr.revokeCertificate((CCX509Certificate) certToRevoke, reasonCode, invalidityTime, format);
        return request;
    }

    // ------------------------------------------------------------------------

    /**
     * Повертає інтерфейс вводу виводу контейнера ключів.
     *
     * @return інтерфейс вводу виводу контейнера ключів
     */
    public CCX509KeyContainerIO getKeyContainerIO() {
        verify_context_state();
        return keyContainerIo;
    }

    // ------------------------------------------------------------------------

    /**
     * Повертає інформацію про ключі для вибірки користувачем
     *
     * @param keyType призначення вибраного ключу
     * @return Коллекцію, що складається з інформації про сертифікат ключа
     */
    public Set<? extends CCX509CertificateInfo> getPrivateKeysInfo(KeyType keyType) {
        verify_context_state();

        return x509Mgr.getPrivateKeys(keyType);
    }

    /**
     * Вибір закритого ключу для формування підпису.
     *
     * @param keyType     призначення вибраного ключу
     * @param keyCertInfo інформація про сертифікат відкритого ключа
     */
    public void selectPrivateKey(KeyType keyType, CCX509CertificateInfo keyCertInfo) {
        verify_context_state();

        // A null certificate passes a null key id on to selectPrivateKey.
        KeyIdentifier keyId = (keyCertInfo == null) ? null : ((CCX509Certificate) keyCertInfo).getSubjectKeyId();
        x509Mgr.selectPrivateKey(keyType, keyId);
    }

    /**
     * Enable or disable matching alternative name of certificate with certificate entity's name.
     *
     * @param enable
     * @return result of {@code X509NameUtils.setEnableTextNameMatching}
     */
    public static boolean enableAltNameMatching(boolean enable) {
        return X509NameUtils.setEnableTextNameMatching(enable);
    }

    public KeyMediaManagement getKeyMgmt() {
        return x509Mgr.getKeyMedia();
    }

    // =======================================
    // * BEGIN OF ASiC API.                   *
    // =======================================

    public void asicsCreate(OutputStream osAsic, SignedDocument sigDoc, InputStream isSignedData, String signedDataFileName)
            throws IOException, IllegalArgumentException {
        // Unlike the other API methods, the ASiC-S create methods do not check whether the context
        // is closed. sigDoc must be a SignedDocumentImpl.
        AsicBasics.createNew(osAsic, (SignedDocumentImpl) sigDoc, isSignedData, signedDataFileName);
    }

    public void asicsCreateFile(File file, SignedDocument sigDoc, InputStream isSignedData, String signedDataFileName)
            throws IllegalArgumentException, IOException {
        AsicBasics.createNew(file, (SignedDocumentImpl) sigDoc, isSignedData, signedDataFileName);
    }

    public AsicSContainer asicOpen(File file) throws CCX509InvalidSignatureFormatException {
        verify_context_state();

        return AsicFileImpl.getInstance(getX509Mgr(), file);
    }

    public AsicSContainer asicOpen(byte[] asicFileData) throws CCX509InvalidSignatureFormatException {
        verify_context_state();

        return AsicInMemory.getInstance(getX509Mgr(), asicFileData);
    }

    public AsicEXAdESContainer asicEXAdESOpen(InputStream is) throws CCX509InvalidSignatureFormatException, IOException {
        verify_context_state();

        return AsicEXAdESFileImpl.getInstance(getX509Mgr(), is);
    }

    public AsicEXAdESContainer asicEXAdESCreate() {
        verify_context_state();

        return new AsicEXAdESFileImpl(x509Mgr);
    }

    public AsicECAdESContainer asicECAdESOpen(InputStream is) throws CCX509InvalidSignatureFormatException, IOException {
        verify_context_state();

        return AsicECAdESStreamImpl.getInstance(getX509Mgr(), is);
    }

    public AsicECAdESBuilder asicECAdESGetBuilder() {
        verify_context_state();

        return new AsicECAdESBuilderImpl(getX509Mgr());
    }

    // =======================================
    // * END OF ASiC API.                   *
    // =======================================

    // =======================================
    // * BEGIN OF XAdES API.                   *
    // =======================================

    /**
     * Открытие существующего документа, содержащего электронную потпись c использованием
     * протокола XmlDSig, в формате XAdES
     *
     * @param is Входящий поток
     * @return подписанный документ XAdES
     */
    public XAdESSignedDocument xadesOpen(InputStream is) throws CCX509InvalidSignatureFormatException, IOException {
        verify_context_state();

        return SignedXml.getInstance(getX509Mgr(), is);
    }

    public XAdESSignedDocument xadesOpen(Document doc) throws CCX509InvalidSignatureFormatException {
        verify_context_state();

        Element signedNode = doc.getDocumentElement();
        if (null == signedNode) {
            throw new IllegalArgumentException("Пустий підписаний документ.");
        }
        return SignedXml.getInstance(getX509Mgr(), signedNode);
    }


    public void xadesSignDetached(FileDataSource fileDataSource,
            Set<String> tbsFiles, XAdESSignatureCreateOptions sigOptions, OutputStream os)
            throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509NoActiveKeyException,
            CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509CertificateNotValidException,
            CCX509OCSPException, IllegalArgumentException, CCX509TimeStampException, FileNotFoundException, IOException {
        verify_context_state();

        SignedXml.createNewXadesDetached(x509Mgr, fileDataSource, tbsFiles, sigOptions, os);
    }


    /**
     * Удобный метод для создания подписи для изначально неподписанного документа
     *
     * @param doc подписываемый документ
     * @return созданная подпись
     * @throws CCX509InvalidSignatureFormatException
     * @throws CCX509SignatureException
     * @throws CCX509CertificateNotFoundException
     * @throws CCX509CertificateLoadException
     * @throws CCX509NoActiveKeyException
     * @throws CCX509UnsupportedAlgorithmException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509OCSPException
     * @throws IllegalArgumentException
     * @throws CCX509TimeStampException
     */
    public XAdESSignature xadesSignEnveloped(Document doc, XAdESSignatureCreateOptions sigOptions)
            throws CCX509InvalidSignatureFormatException, CCX509SignatureException, CCX509CertificateNotFoundException,
            CCX509CertificateLoadException, CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException,
            CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException, CCX509TimeStampException {
        verify_context_state();

        Element element = doc.getDocumentElement();
        if (null == element) {
            throw new IllegalArgumentException("Пустий підписуваний документ.");
        }
        SignedXml signedXml = SignedXml.getInstance(this.x509Mgr, element);
        // Refuses documents that already carry a signature.
        if (!(signedXml.getSignatures().isEmpty())) {
            throw new CCX509SignatureException("Неможливо підписати вже підписані дані.");
        }
        XAdESSignature sig = signedXml.signEnveloped(element, sigOptions);
        return sig;
    }

    // -------- Methods for trusted anchors.

    public final static void addTrustedAnchors(TrustedAnchorList trustedAnchorList) {
        // Static, so the anchor list applies to every context, not just this one.
        TrustedAnchorMgr.setTrustedAnchors(trustedAnchorList);
    }

    // =======================================
    // * END OF XADES API.                   *
    // =======================================

    /**
     * Open PDF document for signing and validating
     */
    public PAdESDocument padesOpen(PDFSource pdfSource) throws IOException {
        // Does not check whether the context is closed; the document keeps a reference to this
        // context.
        return new PAdESDocumentImpl(this, pdfSource);
    }

}
