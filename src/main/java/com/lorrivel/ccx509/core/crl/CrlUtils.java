/*
 * Parses a DER-encoded revocation list into a BouncyCastle CertificateList; any exception while
 * reading or converting is rethrown as CCX509InvalidFormatException.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;

import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.x509.CertificateList;

public class CrlUtils {

    public static final CertificateList parseCrl(InputStream is) throws CCX509InvalidFormatException {
        // Only the first ASN.1 object is read; bytes after it are ignored.
        try (ASN1InputStream ais = new ASN1InputStream(is)) {
            DERObject o = ais.readObject();
            CertificateList crl = CertificateList.getInstance(o);
            return crl;
        } catch (Exception e) {
            throw new CCX509InvalidFormatException("Помилка у форматі СОС: " + e.getLocalizedMessage(), e);
        }
    }

}
