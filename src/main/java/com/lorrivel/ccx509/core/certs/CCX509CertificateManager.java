package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.CertificateSourceProperties;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificateStoreFactory;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.util.Arrays;

/**
 * Управляет загрузкой и хранением сертификатов.
 *
 * Предоставляет логику поиска сертификатов в различных источниках.
 *
 */
public class CCX509CertificateManager {  
    private final CCX509Config config;

    /**
     * This is a static flag and therefore affects every manager instance in the process.
     */
    public static boolean debugCertSources = false;

    /**
     * @return the certStore
     */
    public CCX509CertificateStorage getCertStore() {
        return certStore;
    }

    private CCX509CertificateStorage certStore;

    /**
     * Добавляет сертификат в кэш
     * 
     * @param cert            добавляемый сертификат
     * @param putInFixedCache фиксировать если true
     */
    public void add_certificate(CCX509Certificate cert, boolean putInFixedCache) {
        // A fixed entry is one that the storage keeps pinned, as opposed to an ordinary cache
        // entry; the choice is passed through unchanged.
        certStore.addToCache(cert, putInFixedCache);
    }

    /**
     * Инициализирует новый экземпляр класса CCX509CertificateManager.
     *
     * Настраивает источники сертификатов в порядке приоритета:
     * 1. Контейнер сертификатов
     * 2. Прокси LDAP или LDAP-сервер
     * 3. Источники сертификатов центров сертификации
     *
     * @param config конфигурация X509
     * @param cryptoContainer контейнер для хранения сертификатов
     * @param proxy прокси для внешних подключений
     * @throws CCX509ConfigException при ошибке конфигурации
     */
    public CCX509CertificateManager(CCX509Config config, ICertStore cryptoContainer, CCX509Proxy proxy) throws CCX509ConfigException {
        this.config = config;

        certStore = new CCX509CertificateStorage(config);

        if (null != cryptoContainer) {
            certStore.addProvider(cryptoContainer);
        }
                
        String ldapServer = config.getLdapServer();

        // The LDAP proxy takes priority: when it is enabled, the configured LDAP server is not
        // added as a separate provider, so at most one LDAP-type provider is ever registered.
        if (proxy.ldapProxyEnabled()) {
            ProxiedLdapCertStore ldap_store = new ProxiedLdapCertStore(config, proxy);
            certStore.addProvider(ldap_store);
        }
        else if ((ldapServer != null) && (!ldapServer.isEmpty())) {
            certStore.addProvider(new LDAPCertStore(config));
        }

        // Загрузка под дополнительных хранилищ.
        Collection<? extends CertificateAuthorityConfig> authorityList = config.getCertificateAuthorities();
        if (!authorityList.isEmpty()) {
            if (debugCertSources)
                DebugHelper.trace("CCX509CertificateManager: adding authorities:");

            // The index counts authorities, not sources, and is used only to number the debug
            // trace lines.
            int index = 0;
            for (CertificateAuthorityConfig authorityCfg : authorityList) {
                Set<? extends X500Principal> authorityNames = authorityCfg.getNames();
                Set<? extends CertificateSourceProperties> certSources = authorityCfg.getCertificateSources();

                // Tracing requires both the static flag and an active debug helper; the flag alone
                // produces only the header line above.
                if (debugCertSources)
                    if (DebugHelper.debugging()) {
                        DebugHelper.trace(String.format("%d: names: %s", index, authorityNames));
                        DebugHelper.trace(String.format("%d: sources: %s", index, certSources));
                    }
                ++index;

                for (CertificateSourceProperties props : certSources) {
                    try {
                        ICertStore store;
                        // Each source gets its own store, bound to the full set of names of its
                        // authority, so one authority with three sources adds three providers.
                        store = CertificateStoreFactory.getInstance(props, authorityNames, config);
                        certStore.addProvider(store);
                    } catch (IllegalArgumentException e) {
                        throw new CCX509ConfigException("Помилка у конфігурації джерела сертифікатів: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * @return the config
     */
    public CCX509Config getConfig() {
        return config;
    }

    /**
     * Intentionally empty here; this is a hook that a subclass can override.
     */
    protected void setupCRLProvider(CCX509Config config, CCX509Proxy proxy) throws CCX509Exception {
    }

    /**
     * Загрузить сертификат по идентификатору.
     *
     * @param subjectKeyID идентификатор владельца сертификата
     * @return найденный сертификат или null
     * @throws CCX509CertificateLoadException при невозможности загрузки
     */
    public CCX509Certificate loadCertificate(KeyIdentifier subjectKeyID) throws CCX509CertificateLoadException {
        CCX509Certificate cert = certStore.getCertificate(subjectKeyID);
        return cert;
    }

    /**
     * Загрузить сертификат по издателю и серийному номеру.
     *
     * @param issuer издатель
     * @param serial серийный номер
     * @return найденный сертификат или null
     * @throws CCX509CertificateLoadException при невозможности загрузки
     */
    public CCX509Certificate loadCertificate(X500Name issuer, BigInteger serial) throws CCX509CertificateLoadException {
        CertificateSelector sel = new CertificateSelector();
        sel.setIssuerAndSerial(issuer, serial);
        Set<? extends CCX509Certificate> found = certStore.getCertificates(sel);
        if (found.isEmpty()) {
            return null;
        }

        // When several certificates match, the one returned is whichever the set iterator yields
        // first, which is not defined by this method.
        CCX509Certificate cert = found.iterator().next();
        return cert;
    }

    /**
     * Загрузить сертификат по издателю и серийному номеру.
     *
     * @param issuer_and_serial издатель и серийный номер
     * @return найденный сертификат
     * @throws CCX509CertificateLoadException при невозможности загрузки или если сертификат не найден
     */
    public CCX509Certificate loadCertificate(IssuerAndSerialNumber issuer_and_serial) throws CCX509CertificateLoadException {
        X500Name issuerName = issuer_and_serial.getName();
        // The positive value of the serial is used so that a serial encoded with a sign byte still
        // matches the certificate's serial number.
        BigInteger serial = issuer_and_serial.getSerialNumber().getPositiveValue();
        CCX509Certificate cert = loadCertificate(issuerName, serial);
        // Unlike the issuer and serial overload above, this one never returns null: a miss becomes
        // a load exception naming the serial and the issuer.
        if (null == cert) {
            throw new CCX509CertificateLoadException("Не знайден сертифікат із серійним номером "
                    + issuer_and_serial.getSerialNumber().getPositiveValue().toString() + " виданий " + issuer_and_serial.getName());
        }

        return cert;        
    }

    /**
     * Загрузить сертификат по идентификатору, сначала ищет сертификат в переданном
     * массиве.
     *
     * @param subjectKeyID идентификатор владельца сертификата
     * @param certificates массив сертификатов для поиска
     * @return найденный сертификат или null
     * @throws CCX509CertificateLoadException при невозможности загрузки
     */    
    public CCX509Certificate loadCertificate(KeyIdentifier subjectKeyID, CCX509Certificate[] certificates) throws CCX509CertificateLoadException {
        // The passed array is searched first and wins over any store; a null or empty array goes
        // straight to the storage lookup.
        if ((null != certificates) && (certificates.length > 0)) {
            for (int index = 0; index < certificates.length; ++index) {
                CCX509Certificate cert = certificates[index];
                // The match is a byte comparison of the subject key identifier; a certificate
                // without one is skipped rather than matched.
                if (Arrays.areEqual(cert.getSubjectKeyID(), subjectKeyID.getBytes())) {
                    return cert;
                }
            }
        }
        return loadCertificate(subjectKeyID);
    }

    /**
     * Загрузить сертификат по издателю и серийному номеру, сначала ищет сертификат
     * в переданном массиве.
     *
     * @param issuer_and_serial издатель и серийный номер
     * @param certificates      массив сертификатов для поиска
     * @return найденный сертификат
     * @throws CCX509CertificateLoadException при невозможности загрузки или если сертификат не найден
     */
    public CCX509Certificate loadCertificate(IssuerAndSerialNumber issuer_and_serial, CCX509Certificate[] certificates) throws CCX509CertificateLoadException {
        // A miss in the array falls back to the storage lookup, which throws instead of returning
        // null when nothing is found.
        if ((null != certificates) && (certificates.length > 0)) {
            CertificateSelector sel = new CertificateSelector();
            sel.setIssuerAndSerial(issuer_and_serial.getName(), issuer_and_serial.getSerialNumber().getPositiveValue());

            for (int index = 0; index < certificates.length; ++index) {
                CCX509Certificate cert = certificates[index];
                if (sel.matches(cert)) {
                    return cert;
                }
            }
        }
        return loadCertificate(issuer_and_serial);
    }

    /**
     * Загрузить сертификат по идентификатору подписавшего.
     *
     * @param sid идентификатор подписавшего
     * @return найденный сертификат или null
     * @throws CCX509CertificateLoadException при невозможности загрузки
     * @throws CCX509InvalidFormatException при неподдерживаемом формате sid
     */
    public CCX509Certificate loadCertificate(SignerIdentifier sid) 
            throws CCX509CertificateLoadException, CCX509InvalidFormatException {
        DEREncodable sid_obj = sid.getId();        
        // A tagged signer identifier carries a subject key identifier as an octet string; any
        // other tagged content is rejected as an invalid format.
        if (sid.isTagged()) {
            if (!(sid_obj instanceof ASN1OctetString)) {
                throw new CCX509InvalidFormatException("Неприпустимий формат ідентифікатора підписувача sid: " + sid_obj.getClass().getName());
            }
            
            ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;
            KeyIdentifier skid = new KeyIdentifier(skid_ostr.getOctets());
            // This path returns null when the key is not found, while the issuer and serial path
            // below throws, so callers must handle both outcomes.
            return loadCertificate(skid);
        }

        try {
            IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
            return loadCertificate(issuer_and_serial);

        } catch (IllegalArgumentException e) {
            throw new CCX509InvalidFormatException("Неприпустимий формат ідентифікатора підписувача IssuerAndSerialNumber." + sid_obj.getClass().getName(), e);
        }
    }

    /**
     * Загрузить сертификат по идентификатору подписавшего, сначала ищет сертификат
     * в переданном массиве.
     *
     * @param sid идентификатор подписавшего
     * @param certificates массив сертификатов для поиска
     * @return найденный сертификат или null
     * @throws CCX509CertificateLoadException при невозможности загрузки
     * @throws CCX509InvalidFormatException при неподдерживаемом формате sid
     */
    public CCX509Certificate loadCertificate(SignerIdentifier sid, CCX509Certificate[] certificates) 
            throws CCX509CertificateLoadException, CCX509InvalidFormatException {
        DEREncodable sid_obj = sid.getId();

        if (sid.isTagged()) {
            if (!(sid_obj instanceof ASN1OctetString)) {
                throw new CCX509InvalidFormatException("Неприпустимий формат ідентифікатора підписувача sid: " + sid_obj.getClass().getName());
            }

            ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;
            KeyIdentifier skid = new KeyIdentifier(skid_ostr.getOctets());
            return loadCertificate(skid, certificates);
        }

        try {
            IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
            return loadCertificate(issuer_and_serial, certificates);
        } 
        catch (IllegalArgumentException e) {
            throw new CCX509InvalidFormatException("Неприпустимий формат ідентифікатора підписувача IssuerAndSerialNumber: " + sid_obj.getClass().getName(), e);
        }
    }

    /**
     * Загрузить сертификат по идентификатору CertificateIdentifier.
     *
     * @param certId идентификатор сертификата
     * @return найденный сертификат или null
     * @throws CCX509CertificateLoadException при невозможности загрузки
     */
    public CCX509Certificate loadCertificate(CertificateIdentifier certId) 
        throws CCX509CertificateLoadException {
        CertificateIdentifierInfo.CertificateIdentifierType certType = certId.getType();
        CCX509Certificate cert;
        // Any type other than issuer and serial is treated as a subject key identifier, so a new
        // identifier type would silently take that branch.
        if (certType == CertificateIdentifierInfo.CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER) {
            cert = loadCertificate(certId.getIssuerAndSerialNumber());
        }
        else {
            cert = loadCertificate(certId.getSubjectKeyIdentifier());
        }
        return cert;
    }

    /**
     * Загружает список действующих сертификатов согласно фильтру
     *
     * @param sel фильтр
     * @return список сертификатов удовлетворяющий условиям фильтра
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException при ошибке загрузки
     */
    public CCX509Certificate[] loadActiveCertificates(CCX509CertificateSelector sel) 
        throws CCX509CertificateLoadException  {
        return certStore.loadActiveCertificates(sel);
    }

    /**
     * Returns the cached instance equal to the given certificate by issuer, serial and key
     * identifier, so callers share one object; otherwise the given certificate is put in the
     * non-fixed cache and returned as is.
     */
    public CCX509Certificate tryResolveAsCachedOrCacheIt(CCX509Certificate orgCert) {
        CertificateSelector sel = new CertificateSelector();
        sel.setIssuerAndSerial(orgCert.getIssuerX500Principal(), orgCert.getSerialNumber());
        sel.setSubjectKeyId(orgCert.getSubjectKeyId());
        CCX509Certificate foundCert = null;
        try {
            Set <? extends CCX509Certificate> foundCertList = certStore.getCertCache().get(sel);
            if (!foundCertList.isEmpty()) {
                foundCert = foundCertList.iterator().next();
            }
        } 
        catch (Exception ignored) {}
        
        if(null != foundCert)
            return foundCert;
        
        certStore.addToCache(orgCert, false);
        return orgCert;
    }
    
    /**
     * The result keeps the order and size of the input, with each element replaced by its cached
     * counterpart when one exists; an empty input gives an empty list.
     */
    public List<CCX509Certificate> tryResolveAsCached(Collection<? extends CCX509Certificate> orgList) {
        ArrayList <CCX509Certificate> certList = new ArrayList<>(orgList.size());
        for (CCX509Certificate orgCert : orgList) {
            CCX509Certificate cert = tryResolveAsCachedOrCacheIt(orgCert);
            certList.add(cert);
        }
        return certList;
    }

    /**
     * Закрыть и освободить занятые ресурсы
     */
    public void close() {
        certStore.close();
        certStore = null;
    }    
}
