/*
 * Kupyna-384 digest SPI: the public constructor makes a new 384-bit digest, and the protected one
 * wraps an existing digest for the factory and clone.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.digests.DSTU7564Digest;
import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;

public class DSTU7564DigestSpi384 extends DSTU7564DigestSpi {
    public DSTU7564DigestSpi384() {
        super(DSTU7564DigestLength.KUPYNA384);
    }

    protected DSTU7564DigestSpi384(DSTU7564Digest digest) {
        super(DSTU7564DigestLength.KUPYNA384, digest);
    }

    /**
     * Returns the same name as getAlgName384 in the base class.
     */
    public static final String getName() {
        return DSTU7564DigestLength.KUPYNA384.getAlgName();
    }
}
