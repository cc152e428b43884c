/*
 * Lists the CAdES signature forms and answers which elements each form carries, with several
 * answers taken from declaration order.
 */
package com.lorrivel.ccx509;

public enum SignedDocumentSigType 
    implements Comparable<SignedDocumentSigType>
{
    CAdES_BES
    , CAdES_EPES
    , CAdES_T
    , CAdES_C
    , CAdES_X_Long
    , CAdES_E_T
    ;

    /**
     * Ordinal range CAdES_C to CAdES_X_Long, so reordering constants changes results. CAdES_E_T,
     * declared last, falls outside every range and gets its timestamp answer only from the
     * explicit check in hasSigTimestamp.
     */
    public boolean hasCertRefs()
    {
        if(ordinal() >= CAdES_C.ordinal() 
            && ordinal() <= CAdES_X_Long.ordinal())
        {
            return true;
        }
        return false;
    }

    public boolean hasCertValues()
    {
        if(ordinal() == CAdES_X_Long.ordinal()) {
            return true;
        }
        return false;
    }

    public boolean hasSigTimestamp()
    {
        if(ordinal() >= CAdES_T.ordinal()
            && ordinal() <= CAdES_X_Long.ordinal())
        {
            return true;
        }
        if(this == CAdES_E_T) {
            return true;
        }
        return false;
    }

    public boolean hasRevocationRefs()
    {
        if(ordinal() >= CAdES_C.ordinal()
            && ordinal() <= CAdES_X_Long.ordinal())
        {
            return true;
        }
        return false;
    }

    public boolean hasRevocationValues()
    {
        if(ordinal() == CAdES_X_Long.ordinal()) {
            return true;
        }
        return false;
    }

    /**
     * CAdES_E_T maps to CAdES_T; every other form maps to itself.
     */
    public SignedDocumentSigType getBLevelEquivalent()
    {
        if(this == CAdES_E_T) {
            return CAdES_T;
        }
        return this;
    }
}
