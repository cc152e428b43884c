/*
 * Lists the PAdES signature levels and derives one from a string, a signed-document signature type
 * or a signature level. The two mapping methods fall back to PADES_B_B for unmatched input, so
 * they always return a constant. The string parser returns an empty Optional when nothing matches.
 */
package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignedDocumentSigType;

import java.util.Optional;

/**
 * Enum for PAdES signature types.
 */
public enum EPAdEsType {
    NONE,
    PADES_B_B,
    PADES_B_T,
    PADES_B_LT,
    PADES_B_LTA;

    /** Convert string to Enum */
    public static Optional<EPAdEsType> getEnumByString(String aValue) {
        // "pades_b_lt" and "PADESBLT" both match PADES_B_LT.
        aValue = aValue.toUpperCase().replace("_", "");

        for (final EPAdEsType item : EPAdEsType.values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }

    /**
     * Converts signed document signature type to enum PAdES signature type.
     * 
     * @param aSigType
     *            signed document signature type.
     * @return enum PAdES signature type.
     */
    public static EPAdEsType getEnumBySignedDocumentSigType(SignedDocumentSigType aSigType) {
        EPAdEsType result;

        // Only CAdES_T and CAdES_X_Long are mapped explicitly, and X_Long goes to PADES_B_LTA. No
        // input yields PADES_B_LT or NONE, and null throws.
        switch (aSigType) {
            case CAdES_T:
                result = PADES_B_T;
                break;
            case CAdES_X_Long:
                result = PADES_B_LTA;
                break;
            default:
                result = PADES_B_B;
        }

        return result;
    }

    public static EPAdEsType getEnumBySignatureLevel(SignatureLevel aSignatureLevel) {
        EPAdEsType result;

        // Each B level maps to its PAdES counterpart, any other level falls to PADES_B_B, and null
        // throws.
        switch (aSignatureLevel) {
            case LEVEL_B_B:
                result = PADES_B_B;
                break;
            case LEVEL_B_T:
                result = PADES_B_T;
                break;
            case LEVEL_B_LT:
                result = PADES_B_LT;
                break;
            case LEVEL_B_LTA:
                result = PADES_B_LTA;
                break;
            default:
                result = PADES_B_B;
        }

        return result;
    }
}
