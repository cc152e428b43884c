/*
 * Lists the ASiC container forms and parses a string into one, ignoring case and underscores, with
 * an empty result when nothing matches.
 */
package com.lorrivel.x509.rest.common.core.task;

import java.util.Optional;

/**
 * Enum for ASiC container forms.
 */
public enum EAsicContainerForm {
    NONE,
    ASIC_S,
    ASIC_E;

    /** Convert string to Enum */
    public static Optional<EAsicContainerForm> getEnumByString(String aValue) {
        // Null input throws here, and "asic_e" becomes "ASICE", which matches ASIC_E.
        aValue = aValue.toUpperCase().replace("_", "");

        for (final EAsicContainerForm item : EAsicContainerForm.values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }
}
