/*
 * Wraps a DSTU 4145 public key and its signature parameters as a JCE KeySpec. It can be built from
 * raw point bytes, from an existing DSTUPublicKey, or from DER bytes through getInstance, which
 * parses them and then uses the key-object constructor. Every constructor sets both params and
 * pub_key, and the getters, getEncoded and toString only read them. The signature SPIs use
 * getInstance when a key is not of a DSTU type, and they turn its IOException into
 * InvalidKeyException.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.ixrodor.util.PLYUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.dstu.DSTU4145ValidationParameters;
import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;

public final class DSTU4145PublicKeySpec implements KeySpec {
    protected DSTU4145AlgorithmParameterSpec params;
    protected DSTUECPublicKey pub_key;

    public DSTU4145PublicKeySpec(DSTU4145AlgorithmParameterSpec spec, byte[] pubkey_bytes) throws InvalidKeyException {
        this.params = spec;
        // When the parameters are not big-endian, the point bytes are passed through
        // PLYUtils.reverseArray before DSTUPoint decodes them; big-endian input is used as given.
        if (!spec.get_params().is_big_endian()) {
            pubkey_bytes = PLYUtils.reverseArray(pubkey_bytes, 0, pubkey_bytes.length, pubkey_bytes.length);
        }
        DSTUPoint pt = new DSTUPoint(pubkey_bytes);
        // The key is checked with the setting from
        // DSTU4145ValidationParameters.getValidatePublicKey(); any InvalidKeyException from
        // DSTUECPublicKey reaches the caller of this constructor.
        this.pub_key = new DSTUECPublicKey(this.params.get_params(), pt,
                DSTU4145ValidationParameters.getValidatePublicKey());
    }

    public DSTU4145PublicKeySpec(DSTUPublicKey pub_key) {
        this.params = new DSTU4145AlgorithmParameterSpec(pub_key.getParams());
        // A DSTUECPublicKey is stored by reference. Any other DSTUPublicKey is rebuilt from its
        // params and getPublicKey(false), and an InvalidKeyException is wrapped in
        // CCX509RuntimeException because this constructor declares no checked exception.
        if (pub_key instanceof DSTUECPublicKey) {
            this.pub_key = (DSTUECPublicKey) pub_key;
        } else {
            try {
                this.pub_key = new DSTUECPublicKey(pub_key.getParams(), pub_key.getPublicKey(false),
                        DSTU4145ValidationParameters.getValidatePublicKey());
            } catch (InvalidKeyException e) {
                throw new CCX509RuntimeException(e);
            }
        }
    }

    public static DSTU4145PublicKeySpec getInstance(byte[] bytes) throws IOException {
        DERObject derObj = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        // Only one ASN.1 object is read, so bytes after it are never looked at; a null result, for
        // example from empty input, is reported as IOException.
        try (ASN1InputStream ais = new ASN1InputStream(bis)) {
            derObj = ais.readObject();
        }
        if (null == derObj) {
            throw new IOException("Помилка читання відкритого ключа: null.");
        }

        // Every failure while building the key, checked or unchecked, becomes an IOException that
        // keeps the cause.
        try {
            DSTUECPublicKey pubKey = DSTUECPublicKey.getInstance(derObj);
            return new DSTU4145PublicKeySpec(pubKey);
        } catch (Exception e) {
            throw new IOException("Помилка у форматі відкритого ключа ДСТУ 4145: " + e.getLocalizedMessage(), e);
        }
    }

    public DSTUPublicKey get_pubkey() {
        return this.pub_key;
    }

    public byte[] getEncoded() {
        return this.pub_key.get_subject_pki().getDEREncoded();
    }

    public DSTUSignParams getParams() {
        return this.params.get_params();
    }

    @Override
    public String toString() {
        // The output is the parameter spec's text, a newline, then the key's text.
        StringBuffer sb = new StringBuffer();
        sb.append(this.params.toString());
        sb.append('\n');
        sb.append(this.pub_key.toString());
        return sb.toString();
    }
}
