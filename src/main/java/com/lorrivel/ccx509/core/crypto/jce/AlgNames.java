package com.lorrivel.ccx509.core.crypto.jce;

/**
 * Імена алгоритмів, під якими їх реєструє {@link CipherJCEProvider}.
 */
public final class AlgNames {
    /** Геш ДСТУ 7564, 256 біт. */
    public static final String DIGEST_KUPYNA256 = "DSTU7564-256";
    /** Геш ДСТУ 7564, 384 біти. */
    public static final String DIGEST_KUPYNA384 = "DSTU7564-384";
    /** Геш ДСТУ 7564, 512 біт. */
    public static final String DIGEST_KUPYNA512 = "DSTU7564-512";

    /** Підпис ДСТУ 4145 з гешем ДСТУ 7564-256. */
    public static final String DSTU4145_WITH_KUPYNA256 = DIGEST_KUPYNA256 + "withDSTU4145";
    /** Підпис ДСТУ 4145 з гешем ДСТУ 7564-384. */
    public static final String DSTU4145_WITH_KUPYNA384 = DIGEST_KUPYNA384 + "withDSTU4145";
    /** Підпис ДСТУ 4145 з гешем ДСТУ 7564-512. */
    public static final String DSTU4145_WITH_KUPYNA512 = DIGEST_KUPYNA512 + "withDSTU4145";

    /**
     * Only constants, no instances. Signature names join the digest name and "withDSTU4145", for
     * example "DSTU7564-256withDSTU4145".
     */
    private AlgNames() {
    }
}
