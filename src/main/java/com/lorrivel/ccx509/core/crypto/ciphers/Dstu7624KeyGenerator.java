/*
 * Makes random DSTU 7624 secret keys from the SecureRandom given at construction, either from a
 * bit length or from a cipher OID whose descriptor supplies the length.
 */
package com.lorrivel.ccx509.core.crypto.ciphers;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CipherDescriptor;
import com.lorrivel.ccx509.core.crypto.CipherDescriptors;

import java.security.SecureRandom;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public class Dstu7624KeyGenerator {

    private final SecureRandom rnd;

    public Dstu7624KeyGenerator(SecureRandom rnd) {
        this.rnd = Objects.requireNonNull(rnd);
    }

    public Dstu7624SecretKey generate(int keyLength) {
        // Only 128, 256 and 512 bits are accepted, giving 16, 32 or 64 bytes, which matches the
        // lengths the key class allows.
        if (keyLength != 128 && keyLength != 256 && keyLength != 512) {
            throw new IllegalArgumentException(String.format("Непідтримувана довжина ключа для ДСТУ 7624: %d.", keyLength));
        }

        byte[] keyBytes = new byte[keyLength / 8];
        rnd.nextBytes(keyBytes);

        return new Dstu7624SecretKey(keyBytes);
    }

    public Dstu7624SecretKey generate(ASN1ObjectIdentifier algOid) throws CCX509UnsupportedAlgorithmException {
        CipherDescriptor desc = CipherDescriptors.getDesc(algOid);
        // A descriptor length outside 128, 256 or 512 ends in IllegalArgumentException from the
        // overload above.
        return generate(desc.getKeyBitLength());
    }
}
