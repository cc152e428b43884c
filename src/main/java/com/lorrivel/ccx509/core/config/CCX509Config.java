package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.utils.TriStateBoolean;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.util.Collection;
import java.util.Set;

/**
 * Application settings, combining LDAP and OCSP cache settings with OCSP, TSA, CMP, certificate
 * and quirk options.
 */
public interface CCX509Config extends LdapConfig, OcspCacheConfig, ConfigConstants {
    /**
     * Тайм-аут OCSP по умолчанию.
     */
    public static final int DEFAULT_OCSP_TIMEOUT = 30000;
    
    /**
     * Размер кеша сертификатов по умолчанию
     */
    public static final int DEFAULT_CERTIFICATE_CACHE_LIMIT = 10000;

    
    public String getOcspServer();
    public String getTsaServer();

    /*
     * Флаг "использовать LDAP прокси" в настройках приложения.
     */
    public boolean getUseLdapProxy();

    /*
     * Флаг "использовать OCSP прокси" в настройках приложения.
     */
    public boolean getUseOcspProxy();

    /*
     * Флаг "использовать TSA прокси" в настройках приложения.
     */
    public boolean getUseTsaProxy();

    /**
     * Same millisecond unit as DEFAULT_OCSP_TIMEOUT, which seeds its default.
     */
    public int getOcspReadTimeOut();
    public int getTsaReadTimeout();

    public boolean getIgnoreCertificateOcsp();
    public boolean getRevocationCheckOnInit();
    public boolean getTsaRequestCertificates();
    public boolean getTsaUseServersFromCertificate();

    public boolean getUseIssuerInfoAccess();

    public String getCmpServerUrl();
    
    /**
     * Маппер URL для OCSP.
     */
    public URLMapperSpi getOcspURLMapper();
    

    /**
     * Маппер URL для TSA.
     */
    public URLMapperSpi getTsaURLMapper();
    

    // Допустимые Content-Type для OCSP
    public Set<String> getOcspAllowedContentTypes();

    public int getCertCacheLimit();
    
    public Collection<? extends CertificateAuthorityConfig> getCertificateAuthorities();

    /**
     * Квирки IIT для ссылок на сертификаты CA.
     */
    public TriStateBoolean getCACertRefsIITQuirks();

    /**
     * Квирк IIT: добавление null в ссылки на данные об отзыве.
     */
    public TriStateBoolean getQuirkRevRefsAddNullsIIT();
    
    
    // Квирк ограничения сертификатов в ответах OCSP
    public TriStateBoolean getQuirkLimitOCSPResponseCerts();
    
    /**
     * Квирк ограничения ответов OCSP только подписантом.
     */
    public TriStateBoolean getQuirkLimitOcspResponsesToSignerOnly();
   

    /**
     * Источник сертификатов.
     */
    public Object getCertificateSource();

    /**
     * Не прерывать работу, если сертификаты из источника не загрузились.
     */
    public boolean getCertificateSourceNoFailLoad();
    
    /**
     * Использовать глобальный кеш сертификатов.
     */
    public boolean getUseGlobalCertCache();
    
    public CryptoConfig getCryptoConfig();
    public CryptoPolicy getCryptoPolicy();

    
    /**
     * Флаг включения фичи продления сертификатов с истёкшим сроком действия.
     */
    public boolean getEnableRenewExpiredCertificates();
    
    
    /**
     * Не активировать новые ключи при инициализации.
     */
    public boolean getSkipNewKeysActivationOnInit();
    
    
    public String getCertificates();
    
    
    /**
     * Эмулировать квирки ЦЗО при проверке отзыва сертификатов.
     */
    public boolean getRevCheckerEmulateCZOQuirks();


    /**
     * Квирк IIT: требовать свежие ответы OCSP.
     */
    public  boolean getQuirksIITOcspRequireFreshOcsp();

}
