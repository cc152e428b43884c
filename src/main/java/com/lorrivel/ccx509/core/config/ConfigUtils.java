/*
 * Holds only a private constructor, so other classes cannot create instances.
 */
package com.lorrivel.ccx509.core.config;

public class ConfigUtils {

    private ConfigUtils() {
    }
}
