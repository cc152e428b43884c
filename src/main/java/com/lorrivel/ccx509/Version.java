/*
 * Holds the fixed library version string and returns it through a static getter.
 */
package com.lorrivel.ccx509;

public final class Version {
    private final static String version = "2.0.1.2126";

    private Version() { }

    public final static String getVersion() {
        return version;
    }
}
