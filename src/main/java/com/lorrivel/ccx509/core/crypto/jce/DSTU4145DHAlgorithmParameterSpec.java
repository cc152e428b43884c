package com.lorrivel.ccx509.core.crypto.jce;

import java.security.spec.AlgorithmParameterSpec;

public class DSTU4145DHAlgorithmParameterSpec implements AlgorithmParameterSpec {
    private final byte[] ukm;

    /**
     * Leaves ukm null, the same state as passing null or an empty array.
     */
    protected DSTU4145DHAlgorithmParameterSpec() {
        ukm = null;
    }

    /**
     * Constructs a parameter set for Diffie-Hellman, using
     * a custom ukm.
     *
     * @param ukm the user key material.
     */
    public DSTU4145DHAlgorithmParameterSpec(byte[] ukm) {
        // Null and empty arrays both become null. Only exactly 64 bytes are kept, and the caller's
        // array is stored, not copied.
        if (ukm == null) {
            this.ukm = null;
        } else if (ukm.length == 0) {
            this.ukm = null;
        } else if (ukm.length == 64) {
            this.ukm = ukm;
        } else {
            throw new IllegalArgumentException(String.format("Неприпустима довжина параметрів, " +
                    "повинна бути 0 або 64 байтів, наявна %d.", ukm.length));
        }
    }

    /**
     * Returns the ukm parameter.
     *
     * @return the user key material, or null if not used.
     */
    public byte[] getUkm() {
        // Returns the stored array itself, so changes made through it affect this spec.
        return ukm;
    }
}
