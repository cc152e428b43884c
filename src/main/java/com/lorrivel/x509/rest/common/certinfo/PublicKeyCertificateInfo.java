/*
 * Builds the public key section of a certificate view: the raw public key bytes rendered as text,
 * the signature algorithm OID and the public key algorithm OID, each with a label from
 * ResourceHelper. The two algorithm values are read only when the info object is a
 * CCX509Certificate, from its underlying DSTUCertificate. Any other implementation leaves both as
 * empty strings.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateHTMLFormatter;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import ply.bouncycastle.asn1.dstu.DSTUCertificate;

public class PublicKeyCertificateInfo implements IJsonComposite{
    private final CertificateInfoPrimitive publicKey;
    private final CertificateInfoPrimitive dsAlgorism;
    private final CertificateInfoPrimitive algorithm;

    public PublicKeyCertificateInfo(CCX509CertificateInfo aCi) {
        // The key bytes are rendered by CertificateHTMLFormatter.format_serial regardless of the
        // info object's concrete type.
        byte[] b = aCi.getPublicKeyBytes();
        publicKey = new CertificateInfoPrimitive(
                CertificateHTMLFormatter.format_serial(b),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "publicKey")
        );
        String publicKeyAlgorithm = "";
        String signatureAlgorithm = "";
        if (aCi instanceof CCX509Certificate) {
            DSTUCertificate cert = ((CCX509Certificate) aCi).getCertificate();
            // DSTU 4145 signatures with Kupyna hashing report the signature OID as the key algorithm
            boolean isDstu4145WithKupina = cert.getSigAlgOID()
                    .startsWith("1.2.804.2.1.1.1.1.3.6");
            // For a signature OID with that prefix, both labelled algorithm fields end up holding
            // the same OID. Otherwise the key algorithm comes from the subject public key info.
            publicKeyAlgorithm = isDstu4145WithKupina
                    ? cert.getSigAlgOID()
                    : cert.getSubjectPKI().getAlgorithmId().getAlgorithm().getId();
            signatureAlgorithm = cert.getSigAlgOID();
        }
        dsAlgorism = new CertificateInfoPrimitive(
                signatureAlgorithm,
                ResourceHelper.getInstance().getLocalizedString(getClass(), "dsAlgorism")
        );
        algorithm = new CertificateInfoPrimitive(
                publicKeyAlgorithm,
                ResourceHelper.getInstance().getLocalizedString(getClass(), "publicKeyAlgorithm")
        );
    }

    @Override
    public String getDescription() {
        return ResourceHelper.getInstance().getLocalizedString(getClass(),"publicKeyInfo");
    }

    public CertificateInfoPrimitive getPublicKey() {
        return publicKey;
    }

    public CertificateInfoPrimitive getDsAlgorism() {
        return dsAlgorism;
    }

    public CertificateInfoPrimitive getAlgorithm() {
        return algorithm;
    }
}
