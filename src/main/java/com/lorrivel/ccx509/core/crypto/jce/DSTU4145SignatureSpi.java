/*
 * Signs and verifies DSTU 4145 signatures and passes the message bytes straight to DSTUSignEngine,
 * with no hashing in this class. Both init methods accept three kinds of key: a DSTU4145 wrapper
 * key, a DSTU key object, or any other key, whose getEncoded() bytes go through the key spec's
 * getInstance. A signature leaves engineSign reversed in place and wrapped in a DER OCTET STRING,
 * and engineVerify unwraps and reverses it again before the engine checks it. The engine and
 * params are per-instance state set by the last init call.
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
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEROctetString;

public final class DSTU4145SignatureSpi extends SignatureSpi {
    protected DSTUSignEngine engine;
    protected DSTUSignParams params;

    /**
     * Each SPI instance owns its own DSTUSecureRandom and sign engine.
     */
    public DSTU4145SignatureSpi() {
        SecureRandom rnd = new DSTUSecureRandom();
        this.engine = new DSTUSignEngine(rnd);
    }

    /**
     * No named parameters are supported, so this always returns null.
     */
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        return null;
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        DSTUPrivateKey pri_key = null;

        if (key instanceof DSTU4145PrivateKey) {
            pri_key = ((DSTU4145PrivateKey) key).getSpec().get_prikey();
        } else if (key instanceof DSTUPrivateKey) {
            pri_key = (DSTUPrivateKey) key;
        } else {
            // Other key types are read from their encoded form; a parse failure becomes
            // InvalidKeyException with the IOException as cause.
            byte[] bytes = key.getEncoded();

            try {
                DSTU4145PrivateKeySpec spec = DSTU4145PrivateKeySpec.getInstance(bytes);
                pri_key = spec.get_prikey();
            } catch (IOException e) {
                throw new InvalidKeyException(e);
            }
        }

        // true puts the engine in signing mode; params are taken from the key and are not read
        // elsewhere in this class.
        this.engine.init(true, pri_key);
        this.params = pri_key.getParams();
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        DSTUPublicKey pub_key = null;
        if (key instanceof DSTU4145PublicKey) {
            pub_key = ((DSTU4145PublicKey) key).getSpec().get_pubkey();
        } else if (key instanceof DSTUPublicKey) {
            pub_key = (DSTUPublicKey) key;
        } else {
            byte[] bytes = key.getEncoded();
            try {
                DSTU4145PublicKeySpec spec = DSTU4145PublicKeySpec.getInstance(bytes);
                pub_key = spec.get_pubkey();
            } catch (IOException e) {
                throw new InvalidKeyException(e);
            }
        }

        // false puts the engine in verification mode with the resolved public key.
        this.engine.init(false, pub_key);
        this.params = pub_key.getParams();
    }

    /**
     * Parameters are ignored without error.
     */
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] sign = this.engine.sign();
        // The engine output is reversed in place; engineVerify does the same reversal, so the two
        // byte orders match.
        PLYUtils.reverse_array(sign, 0, sign.length);
        DEROctetString ostr = new DEROctetString(sign);
        return ostr.getDEREncoded();
    }

    @Override
    protected void engineUpdate(byte data) throws SignatureException {
        this.engine.update(data);
    }

    @Override
    protected void engineUpdate(byte[] data, int offset, int size) throws SignatureException {
        this.engine.update(data, offset, size);
    }

    @Override
    protected boolean engineVerify(byte[] der_sign) throws SignatureException {
        byte[] sigBytes;
        try {
            // Input that is not a DER OCTET STRING, or that fails to parse, becomes
            // SignatureException, so only a false return means a bad signature.
            ASN1Object derObj = ASN1OctetString.fromByteArray(der_sign);
            if (!(derObj instanceof ASN1OctetString)) {
                throw new SignatureException("Помилка у форматі цифрового підпису: очікується OCTET STRING.");
            }

            sigBytes = ((ASN1OctetString) derObj).getOctets();
        } catch (IOException e) {
            throw new SignatureException("Помилка у форматі цифрового підпису: " + e.getLocalizedMessage(), e);
        }

        // Reversing restores the byte order that the engine produced before engineSign reversed
        // it.
        PLYUtils.reverse_array(sigBytes, 0, sigBytes.length);

        boolean result = this.engine.verify(sigBytes);
        return result;
    }

}
