package com.lorrivel.x509.rest.common.core.task;

import java.util.Optional;

public enum ETimestampVerifyOption {
    VERIFY_IF_PRESENT,
    IGNORE,
    VERIFY_OR_FAIL_IF_NOT_PRESENT;

    /** Convert string to Enum */
    public static Optional<ETimestampVerifyOption> getEnumByString(String aValue) {
        // Input is upper-cased and underscores are ignored, e.g. "verifyifpresent" matches
        // VERIFY_IF_PRESENT.
        aValue = aValue.toUpperCase().replace("_", "");

        for (final ETimestampVerifyOption item : ETimestampVerifyOption.values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }
}
