package com.lorrivel.x509.rest.common.core.task;

import java.util.Optional;

/**
 * Enum for embed certificates in ES.
 */
public enum EEmbedCertificateType {
    SIGNER_CERT,
    SIGNER_AND_CA_CERT,
    SIGNER_CERT_AND_CA_INFO,
    NOTHING;

    /** Convert string to Enum */
    public static Optional<EEmbedCertificateType> getEnumByString(String aValue) {
        // Matching is case-insensitive against names with underscores removed, so
        // "SignerAndCaCert" matches SIGNER_AND_CA_CERT, and "signer_cert" also matches.
        aValue = aValue.toUpperCase().replace("_", "");

        for (final EEmbedCertificateType item : EEmbedCertificateType.values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }
}
