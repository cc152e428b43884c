/*
 * Kupyna-256 digest SPI: the public constructor makes a new 256-bit digest, and the protected one
 * wraps an existing digest for the factory and clone.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.digests.DSTU7564Digest;
import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;

public class DSTU7564DigestSpi256 extends DSTU7564DigestSpi {
    public DSTU7564DigestSpi256() {
        super(DSTU7564DigestLength.KUPYNA256);
    }

    protected DSTU7564DigestSpi256(DSTU7564Digest digest) {
        super(DSTU7564DigestLength.KUPYNA256, digest);
    }
}
