/*
 * Cofactor variant: init builds a protocol that multiplies by the curve cofactor. The derivation
 * is inherited, and there the wrap OID picks the hash.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

public class DSTU4145CofactorDHDstu7564Kdf extends DSTU4145BasicKdf {
    public DSTU4145CofactorDHDstu7564Kdf() {
    }

    @Override
    public void init(PrivateKey pri_key) throws InvalidKeyException {
        dh = new DSTU4145DHProtocol(pri_key, true);
    }
}
