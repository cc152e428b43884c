/*
 * Signs and verifies DSTU 4145 signatures over a hash of the message. Each nested subclass picks
 * the hash only by its JCA algorithm name: Kupyna-256, -384 or -512. Message bytes go into a
 * MessageDigest, not the engine. engineSign and engineVerify finish the hash and pass the value to
 * DSTUSignEngine together with the signature bytes. Key lookup and signature encoding use the same
 * steps as the plain DSTU 4145 SPI: reversed bytes in a DER OCTET STRING. The digest is fetched by
 * name on the first init, so that name must be registered with an installed provider; later inits
 * reuse the digest and reset it.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEROctetString;

public abstract class DSTU4145WithDigestSignatureSpi extends SignatureSpi {

    /**
     * The three concrete classes differ only in the digest name they return.
     */
    public static class DSTU4145WithKupyna256 extends DSTU4145WithDigestSignatureSpi {

        @Override
        protected String getDigestAlgName() {
            return AlgNames.DIGEST_KUPYNA256;
        }

    }

    public static class DSTU4145WithKupyna384 extends DSTU4145WithDigestSignatureSpi {

        @Override
        protected String getDigestAlgName() {
            return AlgNames.DIGEST_KUPYNA384;
        }

    }

    public static class DSTU4145WithKupyna512 extends DSTU4145WithDigestSignatureSpi {

        @Override
        protected String getDigestAlgName() {
            return AlgNames.DIGEST_KUPYNA512;
        }

    }

    /**
     * Null until the first init; after that it is kept for the life of the instance.
     */
    private MessageDigest digest;
    protected DSTUSignEngine engine;
    protected DSTUSignParams params;

    protected abstract String getDigestAlgName();

    /**
     * The digest is created once and reset on every init, so data fed before a re-init is dropped.
     * A missing algorithm becomes InvalidKeyException so that it comes out of initSign or
     * initVerify.
     */
    protected void initDigest() throws InvalidKeyException {
        if (null == this.digest) {
            String digestAlgName = this.getDigestAlgName();
            try {
                synchronized (this) {
                    this.digest = MessageDigest.getInstance(digestAlgName);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(
                        String.format("Помилка ініціалізації геша '%s': %s", digestAlgName, e.getLocalizedMessage()));
            }
        }
        this.digest.reset();
    }

    public DSTU4145WithDigestSignatureSpi() {
        SecureRandom rnd = new DSTUSecureRandom();
        this.engine = new DSTUSignEngine(rnd);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        DSTUPublicKey pub_key = null;

        if (publicKey instanceof DSTU4145PublicKey) {
            pub_key = ((DSTU4145PublicKey) publicKey).getSpec().get_pubkey();
        } else if (publicKey instanceof DSTUPublicKey) {
            pub_key = (DSTUPublicKey) publicKey;
        } else {
            byte[] bytes = publicKey.getEncoded();
            try {
                DSTU4145PublicKeySpec spec = DSTU4145PublicKeySpec.getInstance(bytes);
                pub_key = spec.get_pubkey();
            } catch (IOException e) {
                throw new InvalidKeyException(e);
            }
        }

        // The engine is set up before the digest, so a failing digest lookup still makes this init
        // throw, even though the engine is already in verify mode.
        this.engine.init(false, pub_key);
        this.params = pub_key.getParams();

        this.initDigest();
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        DSTUPrivateKey pri_key = null;

        if (privateKey instanceof DSTU4145PrivateKey) {
            pri_key = ((DSTU4145PrivateKey) privateKey).getSpec().get_prikey();
        } else if (privateKey instanceof DSTUPrivateKey) {
            pri_key = (DSTUPrivateKey) privateKey;
        } else {
            byte[] bytes = privateKey.getEncoded();
            try {
                DSTU4145PrivateKeySpec spec = DSTU4145PrivateKeySpec.getInstance(bytes);
                pri_key = spec.get_prikey();
            } catch (IOException e) {
                throw new InvalidKeyException(e);
            }
        }

        this.engine.init(true, pri_key);
        this.params = pri_key.getParams();

        this.initDigest();
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        this.digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        this.digest.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // MessageDigest.digest() also resets the hash, so the next message can be signed without
        // calling init again.
        byte[] digestValue = this.digest.digest();
        byte[] sign = this.engine.sign(digestValue);
        PLYUtils.reverse_array(sign, 0, sign.length);
        DEROctetString ostr = new DEROctetString(sign);
        return ostr.getDEREncoded();
    }

    /**
     * Hash and signature are checked together: the engine gets the finished digest value first and
     * the reversed signature bytes second.
     */
    @Override
    protected boolean engineVerify(byte[] der_sign) throws SignatureException {
        byte[] sigBytes;
        try {
            ASN1Object derObj = ASN1OctetString.fromByteArray(der_sign);
            if (!(derObj instanceof ASN1OctetString)) {
                throw new SignatureException("Помилка у форматі цифрового підпису: очікується OCTET STRING.");
            }

            sigBytes = ((ASN1OctetString) derObj).getOctets();
        } catch (IOException e) {
            throw new SignatureException("Помилка у форматі цифрового підпису: " + e.getLocalizedMessage(), e);
        }

        PLYUtils.reverse_array(sigBytes, 0, sigBytes.length);

        // The digest is finished only after the signature has decoded; when decoding throws, the
        // hash keeps the data it has gathered.
        byte[] digestValue = this.digest.digest();
        boolean result = this.engine.verify(digestValue, sigBytes);
        return result;
    }

    /**
     * Parameters are ignored without error.
     */
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    }

    /**
     * No named parameters are supported, so this always returns null.
     */
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        return null;
    }

}
