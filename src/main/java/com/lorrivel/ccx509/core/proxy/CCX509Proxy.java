package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;

import java.io.IOException;

/**
 * Клас обробки проксі-запросів CCX509 Framework.<br />
 */
public class CCX509Proxy {

    /**
     * Вбудований (container-specific) проксі сервер CCX509
     */
    private CCX509ProxySpi proxySpi;

    /**
     * Конфигурация CCX509 Framework клиента
     */
    private CCX509Config config;

    /**
     * Constructor
     *
     * @param cfg - конфигурация CCX509 Framework клиента
     * @param proxy - вбудований (container-specific) проксі сервер CCX509
     */
    public CCX509Proxy(CCX509Config cfg, CCX509ProxySpi proxy) {
        // Both arguments are stored without checks, so the enabled checks need a non-null config
        // whenever the proxy is set.
        this.proxySpi = proxy;
        this.config = cfg;
    }

    /**
     * Constructor stub
     */
    public CCX509Proxy() {
        // With no proxy, every enabled check returns false without touching the config, but
        // dispatch_request fails on the null proxy.
        this.proxySpi = null;
        this.config = null;
    }

    /**
     * Обробка проксі-запросів CCX509 Framework.
     *
     * @param proxy_request_bytes - запрос к проксі
     *
     * @return ответ проксі
     *
     * @throws IOException
     */
    public byte[] dispatch_request(byte[] proxy_request_bytes)
            throws IOException {
        return proxySpi.dispatch_request(proxy_request_bytes);
    }

    /**
     * LDAP-проксі встановлений та сконфігурований для запиту сертифікатів підписувача
     *
     * @return true/false
     */
    public final boolean ldapProxyEnabled() {
        // The proxy must be present and the config must switch it on; a null proxy short-circuits
        // before the config is read.
        return ((proxySpi != null) && config.getUseLdapProxy());
    }

    /**
     * OCSP-проксі встановлений та сконфігурований
     *
     * @return true/false
     */
    public final boolean ocspProxyEnabled() {
        return ((proxySpi != null) && config.getUseOcspProxy());
    }

    /**
     * Підтримується проксі для точки до TSA
     *
     * @return true/false
     */
    public final boolean tsaProxyEnabled() {
        return ((proxySpi != null) && config.getUseTsaProxy());
    }

    /**
     * Вбудований (container-specific) проксі CCX509 Framework SPI
     *
     * @return вбудований (container-specific) проксі CCX509 Framework SPI
     */
    public final CCX509ProxySpi getProxy() {
        return proxySpi;
    }
}
