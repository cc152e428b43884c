/*
 * Wraps a public key read from a token and pairs its SubjectPublicKeyInfo with a JCE PublicKey.
 * Label, ids, handle and algorithm come from an AscmPublicKeyInfo. The PublicKey is converted
 * once, in the constructor.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Відкритий ключ, що зберігається на носії, разом з його JCE-об'єктом.
 */
public class AscmPublicKey extends AscmKeyInfo {

    protected final SubjectPublicKeyInfo publicKeyInfo;
    protected final PublicKey publicKey;

    /**
     * Takes label, ids and handle from the info, including its current key id.
     */
    public AscmPublicKey(CryptoConfig cryptoConfig, AscmPublicKeyInfo pubKeyInfo)
            throws CCX509UnsupportedAlgorithmException, InvalidKeySpecException {
        super(pubKeyInfo.getLabel(), pubKeyInfo.getHwKeyId(), pubKeyInfo.getHandle(), pubKeyInfo.getAlgId());
        // This copies the info's current key id, which may be a trusted or computed id rather than
        // the hardware id passed to the superclass.
        this.keyId = pubKeyInfo.getKeyId();
        this.publicKeyInfo = pubKeyInfo.getPublicKeyInfo();
        // A key spec the JCE cannot handle fails here with the declared exceptions, so no instance
        // is created.
        this.publicKey = JCEHelper.spkiToPublicKey(publicKeyInfo);
    }

    public static AscmPublicKey getInstance(CryptoConfig cryptoConfig, AscmPublicKeyInfo pubKeyInfo)
            throws CCX509UnsupportedAlgorithmException, InvalidKeySpecException {
        return new AscmPublicKey(cryptoConfig, pubKeyInfo);
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public SubjectPublicKeyInfo getPublicKeyInfo() {
        return publicKeyInfo;
    }
}
