/*
 * Names whether a signature is attached or detached and parses a string into one, ignoring case.
 */
package com.lorrivel.x509.rest.common.core.task;

import java.util.Optional;

/**
 * Enum for DS type.
 */
public enum ESignatureType {
    ATTACHED,
    DETACHED;

    /** Convert string to Enum */
    public static Optional<ESignatureType> getEnumByString(String aValue) {
        // Underscores are not stripped here, which changes nothing for these names, and null
        // throws.
        aValue = aValue.toUpperCase();

        for (final ESignatureType item : ESignatureType.values()) {
            if (aValue.equals(item.toString())) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }
}
