/*
 * Lists the CAdES signature levels, plus NONE and UNDEFINED, and maps a string onto one, returning
 * an empty Optional when no constant matches.
 */
package com.lorrivel.x509.rest.common.core.task;

import java.util.Optional;

/**
 * Enum for CAdES signature types.
 */
public enum ECAdEsType {
    NONE,
    UNDEFINED,
    CADES_BES,
    CADES_EPES,
    CADES_T,
    CADES_C,
    CADES_X_LONG,
    CADES_E_T;

    /** Convert string to Enum */
    public static Optional<ECAdEsType> getEnumByString(String aValue) {
        // Both sides drop underscores, so "cadesxlong" and "CAdES_X_Long" both match CADES_X_LONG,
        // while null throws.
        aValue = aValue.toUpperCase().replace("_", "");

        for (final ECAdEsType item : ECAdEsType.values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }
}
