package com.lorrivel.x509.rest.common.core.task;

import java.util.Optional;

/**
 * Qualifier of data to sign.
 */
public enum EDataToSignQualifier {
    NOT_SIGNED_BEFORE,
    ALREADY_SIGNED;

    /** Convert string to Enum */
    public static Optional<EDataToSignQualifier> getEnumByString(String aValue) {
        // Case and underscores are ignored, e.g. "alreadysigned"
        // matches ALREADY_SIGNED; null throws.
        aValue = aValue.toUpperCase().replace("_", "");

        for (final EDataToSignQualifier item : EDataToSignQualifier.values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }
}
