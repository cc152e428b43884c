/*
 * Standard variant: init builds a protocol without cofactor multiplication, and the inherited
 * derivation picks the hash from the wrap OID.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

public class DSTU4145StdDHDstu7564Kdf extends DSTU4145BasicKdf {
    public DSTU4145StdDHDstu7564Kdf() {
    }

    @Override
    public void init(PrivateKey pri_key) throws InvalidKeyException {
        dh = new DSTU4145DHProtocol(pri_key, false);
    }
}
