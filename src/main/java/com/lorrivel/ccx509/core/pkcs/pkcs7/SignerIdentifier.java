/*
 * Collects the ways a signer's certificate can be identified: a key identifier, an issuer and
 * serial number, and the ESS signing-certificate attributes in versions 1 and 2. Setting either
 * attribute can also fill issuerAndSerial from its first entry, replacing any value set before, so
 * the last successful setter wins. getCertHash turns a first entry's certificate hash into a
 * DigestInfo. It takes version 2 first and uses version 1 only when version 2 yields nothing.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.core.certs.IssuerAndSerial;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.ess.ESSCertID;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.SigningCertificate;
import ply.bouncycastle.asn1.ess.SigningCertificateV2;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;

public class SignerIdentifier {
    private KeyIdentifier keyId;
    private SigningCertificateV2 signingCertificateV2;
    private SigningCertificate signingCertificate;
    private IssuerAndSerial issuerAndSerial;
    
    public SignerIdentifier() {
        
    }
    
    /**
     * Also takes the issuer and serial number from the first ESSCertIDv2, if present.
     */
    public void setSigningCertificateV2(SigningCertificateV2 signingCert) {
        // Passing null clears the attribute but keeps any issuerAndSerial derived earlier.
        signingCertificateV2 = signingCert;
        if (null != signingCertificateV2) {
            ESSCertIDv2[] certs = signingCertificateV2.getCerts();
            // Only the first ESSCertIDv2 is used; later entries are ignored.
            if (certs != null && certs.length > 0) {
                ESSCertIDv2 ess = certs[0];
                IssuerSerial issuerSerial = ess.getIssuerSerial();
                if (null != issuerSerial) {
                    GeneralNames issuerNames = issuerSerial.getIssuer();
                    X500Principal issuer = X509CertHelper.getIssuer(issuerNames);
                    // If the issuer names give no X500Principal, issuerAndSerial stays as it was.
                    if (null != issuer) {
                        // getPositiveValue reads the serial as a non-negative BigInteger.
                        issuerAndSerial = new IssuerAndSerial(issuer, issuerSerial.getSerial().getPositiveValue());
                    }
                }
            }
        }
    }
    public void setSigningCertificate(SigningCertificate signingCert) {
        // Same derivation as the version 2 setter, taken from the first ESSCertID; null likewise
        // leaves issuerAndSerial untouched.
        signingCertificate = signingCert;
        if (null != signingCertificate) {
            ESSCertID[] certs = signingCertificate.getCerts();
            if (certs != null && certs.length > 0) {
                ESSCertID ess = certs[0];
                IssuerSerial issuerSerial = ess.getIssuerSerial();
                if (null != issuerSerial) {
                    GeneralNames issuerNames = issuerSerial.getIssuer();
                    X500Principal issuer = X509CertHelper.getIssuer(issuerNames);
                    if (null != issuer) {
                        issuerAndSerial = new IssuerAndSerial(issuer, issuerSerial.getSerial().getPositiveValue());
                    }
                }
            }
        }
    }
    public void setKetId(KeyIdentifier keyId) {
        this.keyId = keyId;
    }
    public void setIssuerAndSerial(IssuerAndSerial issuerAndSerial) {
        this.issuerAndSerial = issuerAndSerial;
    }
    public void setIssuerAndSerial(X500Principal issuer, BigInteger serial) {
        issuerAndSerial = new IssuerAndSerial(issuer, serial);
    }
    public KeyIdentifier getKeyId() {
        return keyId;
    }
    public IssuerAndSerial getIssuerAndSerial() {
        return issuerAndSerial;
    }
    public DigestInfo getCertHash() {
        DigestInfo digestInfo = null;
        if (null != signingCertificateV2) {
            ESSCertIDv2[] certs = signingCertificateV2.getCerts();
            if (null != certs && certs.length > 0) {
                ESSCertIDv2 ess = certs[0];
                AlgorithmIdentifier digestAlgId = ess.getHashAlgorithm();
                // A missing hash algorithm in ESSCertIDv2 means SHA-256, which is supplied here
                // with NULL parameters.
                if (null == digestAlgId) {
                    digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha256, DERNull.INSTANCE);
                }
                digestInfo = new DigestInfo(digestAlgId, ess.getCertHash());
            } 
        }
        // Falls back to version 1 only when version 2 is absent or has no entries; version 1
        // hashes are always taken as SHA-1.
        if (null == digestInfo && null != signingCertificate) {
            ESSCertID[] certs = signingCertificate.getCerts();
            if (null != certs && certs.length > 0) {
                ESSCertID ess = certs[0];
                AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha1, DERNull.INSTANCE);
                digestInfo = new DigestInfo(digestAlgId, ess.getCertHash());
            }
        }
        // Null when neither attribute has a first entry.
        return digestInfo;
    }
}
