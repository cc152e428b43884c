/*
 * Maps DSTU 4145 policy choices to CCX509 library CryptoPolicy values, read through
 * getCcx509CryptoPolicy.
 */
package com.lorrivel.x509.rest.common.core;

import com.lorrivel.ccx509.CryptoPolicy;

public enum EDstu4145CryptoPolicy
{
    DSTU4145_WITH_DSTU7564(CryptoPolicy.DSTU4145WithDSTU7564),
    DSTU4145_WITH_GOST34311(CryptoPolicy.DSTU4145WithGOST34311),
    /**
     * Carries null, so getCcx509CryptoPolicy returns null for this choice.
     */
    CCX509_LIBRARY_DEFAULT(null);
    
    private final CryptoPolicy cryptoPolicy;
    
    private EDstu4145CryptoPolicy(final CryptoPolicy aCryptoPolicy)
    {
        this.cryptoPolicy = aCryptoPolicy;
    }
    
    public CryptoPolicy getCcx509CryptoPolicy()
    {
        return this.cryptoPolicy;
    }
}
