/*
 * Holds a package name string and default values for two revocation-checking quirk settings, all
 * implicitly public, static and final.
 */
package com.lorrivel.ccx509.core.config;

public interface ConfigConstants {
    final String packageName = "com.lorrivel.ccx509"; //$NON-NLS-1$

    // значения параметров по умолчанию
    static final boolean DEFAULT_REVCHECKER_EMUILATE_CZO_QUIRKS = true;
    static final boolean DEFAULT_QUIRKS_IIT_OCSP_REQUIRE_FRESH_RESPONSE = false;
}
