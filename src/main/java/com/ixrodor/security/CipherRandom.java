/*
 * Produces random bytes by handing out the bytes of a G3411Hash digest one at a time. When those
 * bytes run out, it rebuilds the digest from fresh SecureRandom engine output, the current time
 * and the previous digest. Both seeding methods feed the hash as well as the parent engine.
 * Construction seeds the hash from SecureRandom.getSeed and, while the static m_bRandomTested flag
 * is false, runs RandomTest on 20000 generated bits; a failed test aborts construction with
 * CipherRandomException.
 */
package com.ixrodor.security;

import java.security.SecureRandom;

public class CipherRandom extends SecureRandom {

    static final long serialVersionUID = -3013490745505319548L;

    public CipherRandom() throws CipherRandomException {
        doRandomInit();
    }

    /**
     * While super(bySeed) runs, m_hash is still null, so the overridden setSeed methods reach only
     * the parent engine; the hash gets its seed in doRandomInit.
     */
    public CipherRandom(byte[] bySeed) {
        super(bySeed);
        doRandomInit();
    }

    /**
     * The hash must exist before the self-test runs, because RandomTest draws its sample through
     * nextBytes and getByte. When the test runs, its 2500 bytes are consumed from the generator
     * before any caller sees output.
     */
    protected void doRandomInit() {
        m_nBytesAvail = 0;
        if (null == m_hash) {
            m_hash = new G3411Hash();
        }

        byte[] bySeed = SecureRandom.getSeed(32);
        m_hash.Update(bySeed, 0, -1);

        // m_bRandomTested is static, so one flag governs every instance.
        if (!m_bRandomTested && !RandomTest()) {
            throw new CipherRandomException("Random generator failed FIPS tests.");
        }
    }

    @Override
    public synchronized void setSeed(byte[] bySeed) {
        super.setSeed(bySeed);
        // Guards calls made while the superclass constructor is still running, before m_hash is
        // assigned.
        if (null == m_hash) {
            return;
        }
        m_hash.Update(bySeed, 0, -1);
    }

    @Override
    public synchronized void setSeed(long lSeed) {
        super.setSeed(lSeed);
        // The java.util.Random constructor calls this override before this class's fields are set,
        // so only the parent engine is seeded then.
        if (null == m_hash) {
            return;
        }

        // Little-endian split: 0x0102 gives bySeed[0] = 0x02, bySeed[1] = 0x01 and zeros above.
        byte[] bySeed = new byte[8];
        bySeed[0] = (byte) (lSeed & 0xff); // low memory to hi memory bits
        bySeed[1] = (byte) (lSeed >> 8);
        bySeed[2] = (byte) (lSeed >> 16);
        bySeed[3] = (byte) (lSeed >> 24);
        bySeed[4] = (byte) (lSeed >> 32);
        bySeed[5] = (byte) (lSeed >> 40);
        bySeed[6] = (byte) (lSeed >> 48);
        bySeed[7] = (byte) (lSeed >> 56);

        if (null == m_hash) {
            m_hash = new G3411Hash();
        }
        m_hash.Update(bySeed, 0, -1);
    }

    /**
     * Returns the next unused byte of the current digest, rebuilding the digest first once all its
     * bytes are used. It is synchronized so the counter and the hash change together.
     */
    protected synchronized byte getByte() {
        // Read before the refill so the old digest can be chained into the new one.
        byte[] byHash = m_hash.GetHash();
        if (m_nBytesAvail <= 0) {
            byte[] byFresh = new byte[32];
            // Uses the parent nextBytes, which reads the SecureRandom engine; the overridden
            // nextBytes would call getByte again while m_nBytesAvail is still zero and recurse
            // without end.
            super.nextBytes(byFresh);
            m_hash.Update(byFresh, 0, -1);
            // The setSeed override reseeds the parent engine and feeds eight time bytes to the
            // hash.
            setSeed(System.currentTimeMillis());
            m_hash.Update(byHash, 0, -1);
            byHash = m_hash.GetHash();
            m_nBytesAvail = byHash.length;
        }

        // Bytes go out from index 0 upward: with a 32-byte digest, 32 remaining gives index 0 and
        // 1 remaining gives index 31.
        byte byByte = byHash[byHash.length - m_nBytesAvail];
        m_nBytesAvail--;
        return byByte;
    }

    @Override
    public void nextBytes(byte[] byData) {
        for (int nIndex = 0; nIndex < byData.length; nIndex++) {
            byData[nIndex] = getByte();
        }
    }

    public void nextInts(int[] nData) {
        for (int nIndex = 0; nIndex < nData.length; nIndex++) {
            nData[nIndex] = nextInt();
        }
    }

    public byte nextByte() {
        return getByte();
    }

    @Override
    public int nextInt() {
        // The first byte drawn lands in the low 8 bits, so draws 0x01, 0x02, 0x03, 0x84 give
        // 0x84030201. Shifted bytes are sign-extended when promoted to int, and the masks keep
        // only their own 8 bits.
        int nInt =
                ((getByte() & 0xff))
                        | ((getByte() << 8) & 0xff00)
                        | ((getByte() << 16) & 0xff0000)
                        | ((getByte() << 24) & 0xff000000);
        return nInt;
    }

    // here we follow to NIST recommendation 800-22 and FIPS 140-2
    public final boolean RandomTest() {
        // The sample is 2500 bytes. Tests run in order, and the first failure returns false.
        final int N = 20000;
        byte[] byData = new byte[N / 8];
        nextBytes(byData);

        // Frequency test
        int nN1 = FrequencyTest(byData);
        // Accepts 10000 plus or minus 346 set bits, inclusive.
        if (nN1 < 9654 || nN1 > 10346) {
            return false;
        }

        if (!PokerTest(byData)) {
            return false;
        }

        // Runs test - FIPS only
        if (!FIPSRunsTest(byData)) {
            return false;
        }

        return true;
    }

    /**
     * Bit n is bit n mod 8 of byte n / 8, counting from the least significant bit, so index 10
     * reads bit 2 of byte 1. Indices past the end read as 0, and the serial and runs tests rely on
     * this when they look one bit beyond the data.
     */
    protected static final int getBitFromVector(byte[] byData, int nBitIndex) {
        final int nByteIndex = nBitIndex / 8; // extract byte
        if (nByteIndex >= byData.length) {
            return 0;
        }
        final int nBit = (byData[nByteIndex] >>> (nBitIndex & 7)) & 1; // extract bit
        return nBit;
    }

    protected static final int FrequencyTest(byte[] byData) {
        int nBitSize = byData.length * 8;
        int nN1 = 0;
        int nN0 = 0;
        int nBit;
        for (int nCurBitIndex = 0;
                nCurBitIndex < nBitSize; // frequence test
                nCurBitIndex++) {
            nBit = getBitFromVector(byData, nCurBitIndex);
            if (0 != nBit) {
                nN1++;
            } else {
                nN0++;
            }
        }
        return nN1;
    }

    protected static final double SerialTest(byte[] byData) {
        int nN11 = 0;
        int nN10 = 0;
        int nN01 = 0;
        int nN00 = 0;

        int nN1 = 0;
        int nN0 = 0;

        int nBit;
        int nBitSize = byData.length * 8;

        int nCurBitIndex;
        for (nCurBitIndex = 0;
                nCurBitIndex < nBitSize; // frequence test
                nCurBitIndex++) {
            nBit = getBitFromVector(byData, nCurBitIndex);
            if (0 != nBit) {
                nN1++;
            } else {
                nN0++;
            }
        }

        for (nCurBitIndex = 0; nCurBitIndex < nBitSize; nCurBitIndex++) { // serial test
            // Bit i is the low half of the pair and bit i+1 the high half; the last bit pairs with
            // the 0 read past the end, so n bits give n pairs.
            nBit = getBitFromVector(byData, nCurBitIndex) | (getBitFromVector(byData, nCurBitIndex + 1) << 1);
            if (0 != nBit) {
                nN1++;
            } else {
                nN0++;
            }
            switch (nBit) {
                case 0:
                    nN00++;
                    break;
                case 1:
                    nN01++;
                    break;
                case 2:
                    nN10++;
                    break;
                case 3:
                    nN11++;
                    break;
                default:
                    break;
            }
        }
        // The statistic is 4/(n-1) times the sum of squared pair counts, minus 2/n times the
        // squares of nN0 and nN1, plus 1. The casts to double come before squaring, so large
        // counts do not overflow int.
        double dblX2 =
                4.0
                                * ((double) nN00 * (double) nN00
                                        + (double) nN01 * (double) nN01
                                        + (double) nN10 * (double) nN10
                                        + (double) nN11 * (double) nN11)
                                / (nBitSize - 1.0)
                        - 2.0 * ((double) nN0 * (double) nN0 + (double) nN1 * (double) nN1) / nBitSize
                        + 1.0;
        return dblX2;
    }

    /**
     * Counts the 16 values of every 4-bit nibble and computes X = 16/k times the sum of squared
     * counts, minus k, where k is the number of nibbles; the data pass for X from 1.03 to 57.4
     * inclusive.
     */
    protected static final boolean PokerTest(byte[] byData) {
        int[] nNi = new int[16];
        double dblNSum = 0.0;
        int nIndex;
        for (nIndex = 0; nIndex < nNi.length; nIndex++) {
            nNi[nIndex] = 0;
        }

        for (int nByteIndex = 0; nByteIndex < byData.length; nByteIndex++) {
            int nByte = byData[nByteIndex];
            // Masking after the shift handles the sign of the promoted byte: 0xA5 becomes -91, yet
            // the nibbles come out as 5 and 0xA.
            nNi[nByte & 0x0f]++;
            nNi[(nByte >>> 4) & 0x0f]++;
        }

        dblNSum = 0.0;
        for (nIndex = 0; nIndex < 16; nIndex++) {
            dblNSum += (double) nNi[nIndex] * (double) nNi[nIndex];
        }

        double dblBitSize = byData.length * 8;
        // With 2500 bytes, k = 5000; a perfectly even spread of 312.5 per value would give X = 0
        // and fail the lower bound.
        double dblX3 = (16 * dblNSum) / (dblBitSize / 4.0) - dblBitSize / 4.0;
        if ((dblX3 < 1.03) || (dblX3 > 57.4)) {
            return false;
        }

        return true;
    }

    // Returns false if the data failed the runs test
    protected static final boolean FIPSRunsTest(byte[] byData) {
        int[][] nRunCount = new int[2][6];
        int nBitSize = byData.length * 8; // get bit size
        final int nRunLengthLimit = 5 + 1; // runs of this length or longer are counted together

        // Initialize counters to zero
        nRunCount[0] = new int[nRunLengthLimit];
        nRunCount[1] = new int[nRunLengthLimit];

        int nIndex;
        for (nIndex = 0; nIndex < nRunLengthLimit; nIndex++) {
            nRunCount[0][nIndex] = 0;
            nRunCount[1][nIndex] = 0;
        }

        // Set up the current condition and run length
        int nFirstBit; // bit value
        int nFirstBitIndex;
        int nMaxRunLength = 0;
        int nBit = nFirstBit = getBitFromVector(byData, nFirstBitIndex = 0);

        // Main loop to read data
        // Read all of the input data
        for (int nCurBitIndex = 1; nCurBitIndex <= nBitSize; nCurBitIndex++) {
            // Determine which bit to use
            nBit = getBitFromVector(byData, nCurBitIndex);

            // Has the value changed, or end of input?
            if ((nBit != nFirstBit) || (nCurBitIndex == nBitSize)) {
                // The loop reaches index nBitSize, one past the data, so the end test closes the
                // final run. Ones at bits 0 to 2 followed by a zero give length 3 and count in
                // nRunCount[1][2].
                int nRunLength = nCurBitIndex - nFirstBitIndex; // determine the run length
                // Recorded before clamping, so the 34-bit check sees true lengths.
                if (nRunLength > nMaxRunLength) {
                    nMaxRunLength = nRunLength;
                }
                if (nRunLength > nRunLengthLimit) {
                    nRunLength = nRunLengthLimit;
                }
                nRunCount[nFirstBit][nRunLength - 1]++; // increase nRunCount for this bit;
                nFirstBit = nBit;
                nFirstBitIndex = nCurBitIndex;
            }
        }

        // 34 bits run test
        if (nMaxRunLength >= 34) {
            return false;
        }

        for (int nRunIndex = 0; nRunIndex < 2; nRunIndex++) {
            // Get run counts Check count limits
            for (nIndex = 0; nIndex < nRunLengthLimit; nIndex++) {
                // Both bit values are checked against the same inclusive minimum and maximum,
                // stored at indices 2i and 2i+1.
                if ((nRunCount[nRunIndex][nIndex] < m_nRunLimits[nIndex * 2 + 0])
                        || (nRunCount[nRunIndex][nIndex] > m_nRunLimits[nIndex * 2 + 1])) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Digest fed with seeds, engine output and the time, whose bytes getByte hands out.
     */
    protected G3411Hash m_hash;
    /**
     * Bytes of the current digest not yet returned; zero forces a refill.
     */
    protected int m_nBytesAvail = 0;
    protected static boolean m_bRandomTested = false;

    /**
     * Minimum and maximum run counts for lengths 1 to 5, then 6 or more.
     */
    protected static final int[] m_nRunLimits = { 2267, 2733, 1079, 1421, 502, 748, 223, 402, 90,
        223, 90, 223 };
}
