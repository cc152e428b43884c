/*
 * Statistical checks on a byte buffer read as a bit sequence, with bits taken least significant
 * first within each byte through getBitFromVector. frequencyTest, SerialTest and PokerTest compute
 * statistics from counts of single bits, adjacent bit pairs and 4-bit nibbles. PokerTest and
 * FIPSRunsTest also compare their counts against fixed bounds and return 0 on pass or -1 on fail.
 * Test draws 2500 bytes (20000 bits) from a DSTU4145Rnd, runs the checks in a fixed order and
 * stops at the first failure. The methods are static and share no state besides the run-limit
 * table.
 */
package com.lorrivel.tests;

import com.lorrivel.DSTU4145Core.DSTU4145Rnd;

/**
 * Этот класс содержит реализации основных статистических тестов,
 * применяющихся к ПСГЧ.
 */
public class TestRandom {
    //region Вспомогательные методы
    /** Извлечь из вектора бит с указанным индексом */
    public static int getBitFromVector(byte[] data, int nBitIndex) {
        // Bit k is bit k&7, counted from the least significant end, of byte k/8; e.g. index 10
        // reads bit 2 of byte 1. Indexes past the end return 0 instead of throwing, which
        // FIPSRunsTest relies on.
        int nByteIndex = nBitIndex / 8;

        if (nByteIndex >= data.length)
            return 0;

        int nByte = (int)data[nByteIndex];

        nByte = (nByte >>> (nBitIndex & 7)) & 1;

        return nByte;
    }
    //endregion

    //region Частотный тест
    public static double frequencyTest(byte[] data, int[] pN1) {
        int nBitSize = data.length * 8;
        int nN1 = 0;
        int nN0 = 0;

        for (int nCurBitIndex = 0; nCurBitIndex < nBitSize; nCurBitIndex++) {
            int nBit = getBitFromVector(data, nCurBitIndex);

            if (0 != nBit)
                nN1++;
            else
                nN0++;
        }

        // X1 = (n0 − n1)²/n; e.g. 10 zeros and 6 ones in 16 bits give 16/16 = 1.0. An empty buffer
        // makes this 0.0/0, which is NaN.
        double dblX1 = ((double)nN0 - (double)nN1) * ((double)nN0 - (double)nN1) / nBitSize;

        // The out-parameter receives the count of zero bits.
        if (null != pN1)
            pN1[0] = nN0;

        return dblX1;
    }
    //endregion

    //region Последовательный тест
    public static double SerialTest(byte[] data) {
        int nBitSize = data.length * 8;
        int nN11 = 0;
        int nN10 = 0;
        int nN01 = 0;
        int nN00 = 0;
        int nN1 = 0;
        int nN0 = 0;

        for (int nCurBitIndex = 0; nCurBitIndex < nBitSize; nCurBitIndex++) {
            int nBit = getBitFromVector(data, nCurBitIndex);

            if (0 != nBit)
                nN1++;
            else
                nN0++;
        }

        // Bit i goes to bit 0 and bit i+1 to bit 1 of the pair code, over n−1 overlapping pairs;
        // the formula below squares each of the four counts, so only their totals matter.
        for (int nCurBitIndex = 0; nCurBitIndex < (nBitSize - 1); nCurBitIndex++) {
            int nBit = getBitFromVector(data, nCurBitIndex);
            nBit |= getBitFromVector(data, nCurBitIndex + 1) << 1;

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

        // For the byte 0x55 (bits 1,0,1,0,1,0,1,0): n0 = n1 = 4, the pair counts are 4 and 3, so
        // X2 = 4·25/7 − 2·32/8 + 1 ≈ 7.29.
        double dblX2 = (4.0 * ((double) nN00 * nN00 + (double) nN01 * nN01 + (double) nN10 * nN10 + (double) nN11 * nN11)) / (double) (nBitSize - 1) -
                2.0 * ((double) nN0 * nN0 + (double) nN1 * nN1) / (double) nBitSize + 1.0;

        return dblX2;
    }
    //endregion

    //region Покер-тест
    /** Тест, основанный на подсчёте частот тетрад. */
    public static int PokerTest(byte[] data, double[] pdblX3, int[] pnNi) {
        int[] nNi = new int[16];
        double dblNSum = 0;

        for (int i = 0; i < nNi.length; i++)
            nNi[i] = 0;

        for (int nByteIndex = 0; nByteIndex < data.length; nByteIndex++) {
            int nByte = (int)data[nByteIndex];

            nNi[(nByte) & 0xF]++;
            nNi[(nByte >> 4) & 0xF]++;
        }

        dblNSum = 0;
        for (int nIndex = 0; nIndex < 16; nIndex++)
            dblNSum += (double)nNi[nIndex] * (double)nNi[nIndex];

        double dblBitSize = (double)(data.length * 8);
        // With k = n/4 nibbles, X3 = 16/k·Σf² − k; e.g. the byte 0x12 gives nibbles 2 and 1, k =
        // 2, so X3 = 16·2/2 − 2 = 14.
        double dblX3 = 16.0 * dblNSum / (dblBitSize / 4.0) - dblBitSize / 4.0;

        if (null != pnNi)
            System.arraycopy(nNi, 0, pnNi, 0, nNi.length);

        if (null != pdblX3)
            pdblX3[0] = dblX3;

        // The outputs are already written, so callers get them even on failure. An empty buffer
        // gives NaN, which fails neither comparison.
        if (dblX3 < 1.03 || dblX3 > 57.4)
            return -1;

        return 0;
    }
    //endregion

    //region Тест отрезков
    // Пары границ (мин., макс.) допустимого числа отрезков длины 1..6+
    private static int[] s_nRunLimits = new int[] {2267, 2733, 1079, 1421, 502, 748, 223, 402, 90, 223, 90, 223};

    /** Тест, основанный на подсчёте частот количеств отрезков определённого вида */
    public static int FIPSRunsTest(byte[] data, int[] pnMaxRunLength, int[] pnCountTable) {
        // Slots 0-5 count runs of zeros of length 1..6 and slots 6-11 runs of ones; runs of 6 or
        // more share the last slot of their group.
        int[] nRunCount = new int[12];
        int nBitSize = data.length * 8;

        for (int i = 0; i < nRunCount.length; i++)
            nRunCount[i] = 0;

        int nFirstBit = getBitFromVector(data, 0);
        int nFirstBitIndex = 0;
        int nMaxRunLength = 0;
        int nRunLengthLimit = 6;

        // Running to nBitSize inclusive closes the last run; e.g. byte 0x0F (bits 1,1,1,1,0,0,0,0)
        // adds one to slot 9 at index 4 and one to slot 3 at index 8.
        for (int nCurBitIndex = 1; nCurBitIndex <= nBitSize; nCurBitIndex++) {
            int nBit = getBitFromVector(data, nCurBitIndex);

            if ((nBit != nFirstBit) || (nCurBitIndex == nBitSize)) {
                // Вычислить длину отрезка
                int nRunLength = nCurBitIndex - nFirstBitIndex;

                // The maximum is taken before the cap at 6, so Test sees true run lengths.
                if (nRunLength > nMaxRunLength)
                    nMaxRunLength = nRunLength;

                if (nRunLength > nRunLengthLimit)
                    nRunLength = nRunLengthLimit;

                nRunCount[nFirstBit * 6 + (nRunLength - 1)]++;

                nFirstBit = nBit;
                nFirstBitIndex = nCurBitIndex;
            }
        }

        if (null != pnMaxRunLength)
            pnMaxRunLength[0] = nMaxRunLength;

        if (null != pnCountTable)
            System.arraycopy(nRunCount, 0, pnCountTable, 0, pnCountTable.length);

        for (int nRunIndex = 0; nRunIndex < 2; nRunIndex++) {
            for (int nIndex = 0; nIndex < nRunLengthLimit; nIndex++) {
                if ((nRunCount[nRunIndex * 6 + nIndex] < s_nRunLimits[nIndex * 2 + 0]) ||
                        (nRunCount[nRunIndex * 6 + nIndex] > s_nRunLimits[nIndex * 2 + 1]))
                    return -1;
            }
        }

        return 0;
    }
    //endregion

    //region Пример использования
    public static boolean Test(boolean silent) {
        byte[] data = new byte[2500];
        int[] nMaxRunLength = new int[1];
        int[] nN1 = new int[1];

        if (!silent)
            System.out.print("Тест источника ПСЧ: ");

        DSTU4145Rnd rnd = new DSTU4145Rnd();

        rnd.nextBytes(data);

        frequencyTest(data, nN1);

        // The zero count must lie within 9654..10346.
        if ((nN1[0] < 9654) || (nN1[0] > 10346)) {
            if (!silent)
                System.out.println("НЕ ПРОШЁЛ частотный тест");

            return false;
        }

        if (0 != PokerTest(data, null, null)) {
            if (!silent)
                System.out.println("НЕ ПРОШЁЛ покер-тест");

            return false;
        }

        if (0 != FIPSRunsTest(data, nMaxRunLength, null)) {
            if (!silent)
                System.out.println("НЕ ПРОШЁЛ тест отрезков");

            return false;
        }

        if (nMaxRunLength[0] >= 34) {
            if (!silent)
                System.out.println("НЕ ПРОШЁЛ тест на максимальную длину отрезка");

            return false;
        }

        if (!silent)
            System.out.println("тест прошёл");

        return true;
    }
    //endregion
}
