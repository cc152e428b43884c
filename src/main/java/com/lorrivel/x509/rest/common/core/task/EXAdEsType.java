/*
 * Lists the XAdES signature levels, plus NONE, and parses a string into one, returning an empty
 * Optional when no constant matches.
 */
package com.lorrivel.x509.rest.common.core.task;

import java.util.Optional;

/**
 * Enum for XAdES signature types.
 */
public enum EXAdEsType {
    NONE,
    XADES_B_B,
    XADES_B_T,
    XADES_B_LT,
    XADES_B_LTA;

    /** Convert string to Enum */
    public static Optional<EXAdEsType> getEnumByString(String aValue) {
        // "xades_b_lta" and "XADESBLTA" both match XADES_B_LTA, while null throws.
        aValue = aValue.toUpperCase().replace("_", "");

        for (final EXAdEsType item : EXAdEsType.values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }
}
