/*
 * Exposes LDAP server, base DN, credentials and read-timeout settings.
 */
package com.lorrivel.ccx509.core.config;

public interface LdapConfig {

    String getLdapServer();
    String getLdapBaseDN();
    String getLdapLogin();
    String getLdapPassword();
    int getLdapReadTimeOut();
}
