/*
 * Orders the CAdES signature levels so that each later constant includes the features of the
 * earlier ones, and converts between these levels and SignedDocumentSigType. The has* predicates
 * compare positions in the declaration order, so reordering or inserting constants changes their
 * answers.
 */
package com.lorrivel.ccx509;

/**
 * Рівень підпису CAdES.
 */
public enum SignatureLevel implements Comparable<SignatureLevel> {
    /**
     * Declared first, so every has* predicate returns false for it, and toSigType throws for it.
     */
    LEVEL_UNKNOWN,
    
    /** Basic Electronic Signature (CAdES-B-B) */
    LEVEL_B_B,
    
    /** With Signature Timestamp (CAdES-B-T) */
    LEVEL_B_T,
    
    /** With certificate and revocation values (CAdES-B-LT) */
    LEVEL_B_LT,
    
    /** With archive timestamp (CAdES-B-LTA) */
    LEVEL_B_LTA;
    
    /**
     * LEVEL_B_LT and LEVEL_B_LTA both map to CAdES_X_Long, so LEVEL_B_LTA converted and then
     * passed back to getInstance yields LEVEL_B_LT.
     */
    public SignedDocumentSigType toSigType() {
        SignedDocumentSigType type;
        switch(this) {
            case LEVEL_B_B:
                type = SignedDocumentSigType.CAdES_BES;
                break;
            case LEVEL_B_T:
                type = SignedDocumentSigType.CAdES_T;
                break;
            case LEVEL_B_LT:
                type = SignedDocumentSigType.CAdES_X_Long;
                break;
            case LEVEL_B_LTA:
                type = SignedDocumentSigType.CAdES_X_Long;
                break;
            default:
                throw new IllegalStateException(String.format("Неможливо перетворити значення '%s' у тип SignedDocumentSigType.", this));
        }
        return type;
    }
    
    /**
     * CAdES_BES, CAdES_EPES, CAdES_C and any type not listed all give LEVEL_B_B. A null sigType
     * throws NullPointerException from the switch.
     */
    public static SignatureLevel getInstance(SignedDocumentSigType sigType) {
        SignatureLevel level;
        switch(sigType) {
            case CAdES_BES:
                level = LEVEL_B_B;
                break;
            case CAdES_EPES:
                level = LEVEL_B_B;
                break;
            case CAdES_T:
                level = LEVEL_B_T;
                break;
            case CAdES_C:
                level = LEVEL_B_B;
                break;
            case CAdES_X_Long:
                level = LEVEL_B_LT;
                break;
            default:
                level = LEVEL_B_B;
                break;
        }
        return level;
    }
    
    /**
     * True for LEVEL_B_LT and LEVEL_B_LTA only, the same set as hasRevocationValues.
     */
    public boolean hasCertificateValues() {
        if(this.ordinal() >= LEVEL_B_LT.ordinal()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * For example, LEVEL_B_T has ordinal 2, which is not below 2, so it returns true; LEVEL_B_B
     * has ordinal 1 and returns false.
     */
    public boolean hasSignatureTimestamp() {
        if(this.ordinal() >= LEVEL_B_T.ordinal()) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean hasRevocationValues() {
        if(this.ordinal() >= LEVEL_B_LT.ordinal()) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean hasArchiveTimeStamp() {
        // Enum compareTo compares ordinals, and LEVEL_B_LTA is the last constant, so only
        // LEVEL_B_LTA returns true.
        if(this.compareTo(LEVEL_B_LTA) >= 0) {
            return true;
        } else {
            return false;
        }
    }
}
