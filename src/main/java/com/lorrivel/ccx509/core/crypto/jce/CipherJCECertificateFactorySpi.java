/*
 * Implements the JCA certificate factory service so that certificates are decoded into
 * CCX509Certificate, while CRL requests go to the platform X.509 factory of the SUN provider. Both
 * certificate methods share readCertificate, which reads one DER object and returns null at end of
 * input. The single-certificate method treats that null as an error, while the batch method treats
 * it as the end of its loop.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DERObject;

/**
 * Фабрика сертифікатів X.509 (DER): повертає {@link CCX509Certificate}, що знає ключі ДСТУ 4145.
 * Списки відкликаних сертифікатів розбирає стандартна фабрика платформи.
 */
public final class CipherJCECertificateFactorySpi extends CertificateFactorySpi {

    /**
     * Читає один сертифікат; потік лишається відкритим і стоїть одразу за ним.
     */
    @Override
    public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
        Certificate cert = readCertificate(inStream);
        if (null == cert) {
            // An empty stream, or one already at its end, fails here instead of returning null.
            throw new CertificateException("Помилка розбору сертифіката: дані відсутні.");
        }
        return cert;
    }

    /**
     * Читає послідовно розміщені сертифікати до кінця потоку.
     */
    @Override
    public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream)
            throws CertificateException {
        ArrayList<Certificate> certs = new ArrayList<Certificate>();
        // Stops at the first null, so an empty stream gives an empty collection; a decoding error
        // on any later certificate throws, and the certificates read so far are discarded.
        for (Certificate cert = readCertificate(inStream); null != cert; cert = readCertificate(inStream)) {
            certs.add(cert);
        }
        return certs;
    }

    @Override
    public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
        try {
            // The SUN provider is requested by name; NoSuchProviderException and
            // CertificateException from getInstance are both GeneralSecurityException and end up
            // wrapped in CRLException.
            return CertificateFactory.getInstance("X.509", "SUN").generateCRL(inStream);
        } catch (GeneralSecurityException e) {
            throw new CRLException(e);
        }
    }

    @Override
    public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
        try {
            return CertificateFactory.getInstance("X.509", "SUN").generateCRLs(inStream);
        } catch (GeneralSecurityException e) {
            throw new CRLException(e);
        }
    }

    private static Certificate readCertificate(InputStream inStream) throws CertificateException {
        try {
            // A new ASN1InputStream is made on each call over the same stream, and readObject
            // returns null at end of input.
            DERObject obj = new ASN1InputStream(inStream).readObject();
            return null == obj ? null : CCX509Certificate.getInstance(obj);
        } catch (IOException e) {
            throw new CertificateException("Помилка розбору сертифіката: " + e.getLocalizedMessage(), e);
        }
    }
}
