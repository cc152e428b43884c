package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.security.cert.CertificateParsingException;

/**
 * Certificate-backed key info: its key id comes from the certificate's subject key id, not from
 * the hardware key id.
 */
public class AscmCertificate extends AscmKeyInfo {

    protected final CCX509Certificate cert;
    public CCX509Certificate getCert() {
        return cert;
    }

    /**
     * Initializes certificate from ASCM library.
     *
     * @param handle    Handle ASCM object.
     * @param hwKeyId   Key id from ASCM.
     * @param cert_bytes    A certificate
     *
     * @throws CertificateParsingException If parsing certificate fails.
     */
    public AscmCertificate(long handle, KeyIdentifier hwKeyId, byte[] cert_bytes) throws CertificateParsingException {
        this(handle, hwKeyId, CCX509Certificate.getInstance(cert_bytes));
    }

    public AscmCertificate(long handle, KeyIdentifier hwKeyId, CCX509Certificate cert) {
        // The algorithm id is taken from the certificate's public key.
        super(null, hwKeyId, handle, cert.getSubjectPublicKeyInfo().getAlgorithmId());

        this.cert = cert;
        // Overrides the key id that the superclass set, so lookups use the certificate's subject
        // key id.
        this.keyId = cert.getSubjectKeyId();
    }

}
