/*
 * Provides a MessageDigestSpi over DSTU7564Digest whose output size is fixed when the object is
 * built: 256, 384 or 512 bits through the three concrete subclasses. The getInstance factories map
 * a length enum, or an existing digest's size, to the matching subclass. clone uses the second
 * factory on a copy of the running digest. The static name methods give the algorithm names from
 * DSTU7564DigestLength. Update, digest and reset calls all go straight to the one wrapped
 * DSTU7564Digest.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.digests.DSTU7564Digest;
import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;

import java.security.DigestException;
import java.security.MessageDigestSpi;

abstract class DSTU7564DigestSpi extends MessageDigestSpi {
    public static final String getAlgName256() {
        return DSTU7564DigestLength.KUPYNA256.getAlgName();
    }

    public static final String getAlgName384() {
        return DSTU7564DigestLength.KUPYNA384.getAlgName();
    }

    public static final String getAlgName512() {
        return DSTU7564DigestLength.KUPYNA512.getAlgName();
    }

    /**
     * Any enum value other than the three Kupyna lengths leads to IllegalArgumentException.
     */
    public static final DSTU7564DigestSpi getInstance(DSTU7564DigestLength digestLength) {
        switch (digestLength) {
        case KUPYNA256:
            return new DSTU7564DigestSpi256();
        case KUPYNA384:
            return new DSTU7564DigestSpi384();
        case KUPYNA512:
            return new DSTU7564DigestSpi512();
        default:
            throw new IllegalArgumentException("Непідтримувана довжина геша: " + digestLength);
        }
    }

    public static final DSTU7564DigestSpi getInstance(DSTU7564Digest digest) {
        // The bit length comes from the digest's byte size; for example, 48 bytes times 8 gives
        // 384, which picks DSTU7564DigestSpi384.
        int digestBitLength = digest.getDigestSize() * 8;
        DSTU7564DigestLength digestLength = DSTU7564DigestLength.getInstance(digestBitLength);

        switch (digestLength) {
        case KUPYNA256:
            return new DSTU7564DigestSpi256(digest);
        case KUPYNA384:
            return new DSTU7564DigestSpi384(digest);
        case KUPYNA512:
            return new DSTU7564DigestSpi512(digest);
        default:
            throw new IllegalArgumentException("Непідтримувана довжина геша: " + digestLength);
        }
    }

    private final DSTU7564Digest digest;

    private final DSTU7564DigestLength digestLength;

    /**
     * Builds a new digest with the enum's bit length.
     */
    public DSTU7564DigestSpi(DSTU7564DigestLength digestLength) {
        int bitLength = digestLength.getBitLength();
        this.digest = new DSTU7564Digest(bitLength);
        this.digestLength = digestLength;
    }

    /**
     * Stores the given digest reference as it is; the factory and clone use this constructor.
     */
    protected DSTU7564DigestSpi(DSTU7564DigestLength digestLength, DSTU7564Digest digest) {
        this.digest = digest;
        this.digestLength = digestLength;
    }

    /**
     * A subclass that calls super() with no argument gets the 256-bit length.
     */
    public DSTU7564DigestSpi() {
        this(DSTU7564DigestLength.KUPYNA256);
    }

    public DSTU7564DigestLength getDigestLengthInfo() {
        return this.digestLength;
    }

    @Override
    protected void engineUpdate(byte input) {
        this.digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        this.digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        // The output array is sized from the digest itself, so its length always matches
        // engineGetDigestLength.
        byte[] value = new byte[this.digest.getDigestSize()];
        this.digest.doFinal(value, 0);
        return value;
    }

    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        // Two checks come before writing. First, len must be at least the digest size. Second,
        // offset plus len must fit in buf. For example, a 32-byte digest with a 40-byte buffer,
        // offset 10 and len 32 gives 42, which is more than 40, so it is rejected.
        int digestValueLength = this.engineGetDigestLength();
        if (len < digestValueLength) {
            throw new DigestException(String.format(
                    "Недостатній розмір буфера для повернення значення геша: розмір буфера %d, мінімальний %d.", len,
                    digestValueLength));
        }

        if (buf.length < len + offset) {
            throw new DigestException(
                    String.format("Буфер для повернення значення геша виходить за межі масива: offset=%d, length=%d.",
                            offset, len));
        }

        // Only the digest size is written at offset, and that count is returned, even when len is
        // larger.
        this.digest.doFinal(buf, offset);
        return digestValueLength;
    }

    @Override
    protected void engineReset() {
        this.digest.reset();
    }

    @Override
    protected int engineGetDigestLength() {
        return this.digest.getDigestSize();
    }

    @Override
    public Object clone() {
        // The clone wraps the copied digest through getInstance, so its class is chosen from the
        // digest's size.
        DSTU7564Digest digest = this.digest.copy();
        return getInstance(digest);
    }
}
