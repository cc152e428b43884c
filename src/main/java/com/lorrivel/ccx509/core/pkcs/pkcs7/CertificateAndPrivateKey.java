/*
 * Pairs a certificate with its DSTU private key as two final public fields, set once by the
 * constructor.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

/**
 * A certificate and the corresponding private key.
 */
class CertificateAndPrivateKey
{
    public final CCX509Certificate certificate;
    public final DSTUPrivateKey privateKey;
    
    public CertificateAndPrivateKey(CCX509Certificate certificate, DSTUPrivateKey privateKey)
    {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }
}
