package com.lorrivel.ccx509.core.crypto.jce;

import javax.crypto.spec.SecretKeySpec;

/**
 * Специфікація секретного ключа ГОСТ 28147-89 у форматі RAW.
 */
public class Gost28147SecretKeySpec extends SecretKeySpec {
    private static final long serialVersionUID = 1L;

    public Gost28147SecretKeySpec(byte[] key) {
        // SecretKeySpec copies the array and rejects a null or empty key; getAlgorithm() returns
        // GOST28147.
        super(key, "GOST28147");
    }
}
