/*
 * Supplies SecureRandom output from one DSTUSecureRandom per instance and locks on that generator,
 * so concurrent calls don't use it at once.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class DSTU4145RandomSpi extends SecureRandomSpi {
    private static final long serialVersionUID = -7276515918766883543L;

    private SecureRandom rnd = new DSTUSecureRandom();

    @Override
    protected byte[] engineGenerateSeed(int count) {
        byte[] seed = new byte[count];
        synchronized (this.rnd) {
            this.rnd.nextBytes(seed);
        }
        return seed;
    }

    @Override
    protected void engineNextBytes(byte[] buffer) {
        synchronized (this.rnd) {
            this.rnd.nextBytes(buffer);
        }
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
        // Supplied seed is ignored
    }
}
