/*
 * Turns a DSTU 4145 Diffie-Hellman shared secret into a symmetric wrapping key. A subclass init
 * fills the protocol field, and that choice sets standard or cofactor multiplication.
 * generate_secret_key computes the shared x-coordinate and runs it through a DH KDF along with the
 * wrap OID and ukm. It then wraps the output as a GOST 28147 or DSTU 7624 key.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.agreement.kdf.Dstu4145DhKdf;
import com.lorrivel.ccx509.core.crypto.ciphers.Dstu7624SecretKey;
import com.lorrivel.ccx509.core.crypto.digests.DSTU7564Digest;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PublicKey;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.SecretKeyEx;

import java.security.InvalidKeyException;
import java.security.PublicKey;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.crypto.Digest;
import ply.bouncycastle.crypto.agreement.kdf.DHKDFParameters;

abstract public class DSTU4145BasicKdf implements DSTUDHKeyAgreement {
    /**
     * This is set only by a subclass init. generate_secret_key dereferences it, so init must run
     * first.
     */
    protected DSTU4145DHProtocol dh;

    @Override
    public SecretKeyEx generate_secret_key(PublicKey pub_key, ASN1ObjectIdentifier wrap_oid, byte[] ukm) throws InvalidKeyException, IllegalArgumentException {
        DSTUPublicKey dstuPubKey;
        // The unwrapped key is needed here only to read its S-box for the GOST 34.311 digest. The
        // protocol object repeats its own type check on the original key.
        if (pub_key instanceof DSTUPublicKey)
            dstuPubKey = (DSTUPublicKey) pub_key;
        else if (pub_key instanceof DSTU4145PublicKey)
            dstuPubKey = ((DSTU4145PublicKey) pub_key).getDSTUPiblicKey();
        else
            throw new InvalidKeyException("Непідтримуваний тип відкритого ключа: " + pub_key.getClass().getName());
        byte[] z = dh.generate_secret(pub_key);

        Digest kdfDigest;
        int keyLength;
        // The wrap OID alone picks both the KDF hash and the key class. GOST 28147 wrapping uses
        // GOST 34.311 with the peer key's S-box, and every other OID uses 256-bit DSTU 7564.
        if (wrap_oid.equals(CryptoOids.id_gost28147_wrap)) {
            kdfDigest = new Gost34311Hash(dstuPubKey.getParams().getSblock());
            keyLength = 256;
        } else {
            keyLength = 256;
            kdfDigest = new DSTU7564Digest(256);
        }
        Dstu4145DhKdf kdf = new Dstu4145DhKdf(kdfDigest);
        DHKDFParameters kdf_params = new DHKDFParameters(wrap_oid, keyLength, z, ukm);
        kdf.init(kdf_params);
        // keyLength is in bits, so 256 / 8 = 32 bytes of key material are produced.
        byte[] key_bytes = new byte[keyLength / 8];
        kdf.generateBytes(key_bytes, 0, key_bytes.length);

        SecretKeyEx derivedKey;
        if (wrap_oid.equals(CryptoOids.id_gost28147_wrap)) {
            derivedKey = new G28147Key(key_bytes);
        } else {
            derivedKey = new Dstu7624SecretKey(key_bytes);
        }
        return derivedKey;
    }
}
