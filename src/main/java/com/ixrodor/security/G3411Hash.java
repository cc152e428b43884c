/*
 * Computes a 256-bit iterated hash over 32-byte blocks, keeping a chaining value in m_byH, a
 * running bit count and a running sum of the blocks. Callers reset with Begin or a constructor,
 * feed bytes through the Update overloads, call Final or FinalEx once, then read m_byH with
 * GetHash, get_hash_be or GetHashAsBigInt. Update buffers input in m_byRemainder and passes whole
 * blocks to hashBlocks and hash_block. Each block goes through convert_step_X, which derives four
 * keys in gen_key_H, runs the four 8-byte quarters of m_byH through G28147.CoderSS_N, then mixes
 * with a 16-bit shift register. Finalisation then compresses the bit count and the block sum.
 */
package com.ixrodor.security;

import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;

public class G3411Hash implements Cloneable {

    /**
     * The copy keeps the buffered remainder, so a hash of a shared prefix can be cloned and each
     * copy continued with different data.
     */
    public Object clone() {
        return new G3411Hash(this);
    }

    public G3411Hash() {
        m_Sblock = new G28147Sblock();
        doReset();
    }

    public G3411Hash(G28147Sblock Sblock) {
        // A null S-block falls back to a new default G28147Sblock.
        m_Sblock = Sblock != null ? Sblock : new G28147Sblock();
        doReset();
    }

    public G3411Hash(G3411Hash right) {
        // The field initialisers have already allocated these arrays before the body runs, so only
        // contents are copied; the S-block reference on the last line is shared, not copied.
        System.arraycopy(right.m_byH, 0, m_byH, 0, m_byH.length);
        System.arraycopy(right.m_byU, 0, m_byU, 0, m_byU.length);
        System.arraycopy(right.m_byV, 0, m_byV, 0, m_byV.length);
        System.arraycopy(right.m_byW, 0, m_byW, 0, m_byW.length);
        System.arraycopy(right.key1, 0, key1, 0, key1.length);
        System.arraycopy(right.key2, 0, key2, 0, key2.length);
        System.arraycopy(right.key3, 0, key3, 0, key3.length);
        System.arraycopy(right.key4, 0, key4, 0, key4.length);
        m_bnKS = right.m_bnKS.add(BigInteger.ZERO);
        m_bnLength = right.m_bnLength.add(BigInteger.ZERO);
        System.arraycopy(right.m_byRemainder, 0, m_byRemainder, 0, m_byRemainder.length);
        m_nRemainderSize = right.m_nRemainderSize;
        m_Sblock = right.m_Sblock;
    }

    /**
     * The key arrays and m_byRemainder are not cleared: gen_key_H rewrites the keys before each
     * use, and m_nRemainderSize of zero marks the buffer as empty.
     */
    private void doReset() {
        PLYUtils.fillArray(m_byH, 0, m_byH.length, (byte) 0);
        PLYUtils.fillArray(m_byU, 0, m_byU.length, (byte) 0);
        PLYUtils.fillArray(m_byV, 0, m_byV.length, (byte) 0);
        PLYUtils.fillArray(m_byW, 0, m_byW.length, (byte) 0);

        m_bnLength = BigInteger.valueOf(0);
        m_bnKS = BigInteger.valueOf(0);
        m_nRemainderSize = 0;
    }

    public byte[] GetHash() {
        byte[] byHash = new byte[32];
        System.arraycopy(this.m_byH, 0, byHash, 0, 32);
        return byHash;
    }

    public byte[] get_hash_be() {
        byte[] hash = PLYUtils.reverseArray(
                this.m_byH,0, 32, 32);
        return hash;
    }

    /**
     * Begin zeroes m_byH, so a starting value set here must come after Begin and before the first
     * Update; byHash needs at least 32 bytes.
     */
    public void SetHash(byte[] byHash) {
        System.arraycopy(byHash, 0, this.m_byH, 0, 32);
    }

    public void SetHash(int[] nHash) {
        byte[] byHash = new byte[32];
        PLYUtils.intsToBytes(nHash, 0, -1, byHash, 0);
        System.arraycopy(byHash, 0, this.m_byH, 0, 32);
    }

    public BigInteger GetHashAsBigInt() {
        // The sign argument 1 makes the value unsigned, so a high top byte never gives a negative
        // number.
        return new BigInteger(1, PLYUtils.reverseArray(this.m_byH, 0, 32, 32));
    }

    public void Begin() {
        doReset();
    }

    public void Update(byte[] byData, int nOffset, int nDataSize) {
        // A negative size means everything from nOffset to the end of byData.
        if (nDataSize < 0) nDataSize = byData.length - nOffset;

        int nDataIndex = nOffset;

        int nSize = nDataSize;
        // First top up the buffer to 32 bytes.
        int nBytesToAdd = 32 - m_nRemainderSize;
        if (nSize < nBytesToAdd) nBytesToAdd = nSize;
        if (0 != nBytesToAdd) {
            System.arraycopy(byData, nDataIndex, m_byRemainder, m_nRemainderSize, nBytesToAdd);
            nDataIndex += nBytesToAdd;
            nSize -= nBytesToAdd;
            m_nRemainderSize += nBytesToAdd;
        }
        if (0 != nSize) {
            // Only a full buffer is compressed here, and only when more data follows, so the last
            // block of input always stays buffered for Final to mark as last.
            if (32 == m_nRemainderSize) {
                hashBlocks(m_byRemainder, 0, 32, false);
                m_nRemainderSize = 0;
            }
            // Hold back the tail: nSize % 32 bytes, or a whole 32 if nSize is a multiple of 32.
            // E.g. 78 left gives 14 buffered and 64 hashed; 32 left gives 32 buffered and none
            // hashed.
            nBytesToAdd = nSize % 32;
            if (0 == nBytesToAdd) {
                nBytesToAdd = 32;
            }
            nSize -= nBytesToAdd;
            if (0 != nSize) {
                hashBlocks(byData, nDataIndex, nSize, false);
                nDataIndex += nSize;
            }

            System.arraycopy(byData, nDataIndex, m_byRemainder, m_nRemainderSize, nBytesToAdd);
            m_nRemainderSize += nBytesToAdd;
        }
    }

    public void update(byte[] data) {
        Update(data, 0, data.length);
    }

    public void Update(byte data) {
        // The full buffer is flushed only when another byte arrives, keeping the same last-block
        // rule as Update.
        if (m_nRemainderSize == m_byRemainder.length) {
            hashBlocks(m_byRemainder, 0, m_byRemainder.length, false);
            m_nRemainderSize = 0;
        }
        m_byRemainder[m_nRemainderSize++] = data;
    }

    public void Final() {
        hash_block(m_byRemainder, 0, m_nRemainderSize, true);
        m_nRemainderSize = 0;
    }

    public void FinalEx(byte[] byData, int nOffset, int nDataSizeInBits) {
        // Whole bytes go through Update; a trailing partial byte is handled below.
        if (nDataSizeInBits >= 8) {
            Update(byData, nOffset, nDataSizeInBits / 8);
        }
        if (0 != (nDataSizeInBits & 7)) {
            // A full buffer is compressed first to free a slot for the partial byte.
            if (32 == m_nRemainderSize) {
                hash_block(m_byRemainder, 0, 32, false);
                m_nRemainderSize = 0;
            }

            // The mask keeps the low (nDataSizeInBits & 7) bits; for 20 bits that is 4, giving
            // 0xFF >>> 4 = 0x0F on byte index 2. m_nRemainderSize is not advanced, and the bit
            // count on the next call covers this byte instead.
            byte byBitMask = (byte) (0xFF >>> (8 - (nDataSizeInBits & 7)));
            m_byRemainder[m_nRemainderSize] = (byte) (byData[nDataSizeInBits / 8 + nOffset] & byBitMask);
        }

        hash_blockBits(m_byRemainder, 0, m_nRemainderSize * 8 + (nDataSizeInBits & 7), true);
        m_nRemainderSize = 0;

    }

    /**
     * Treats bytes 0..31 as four 8-byte words, puts word0 XOR word1 in the spare bytes 32..39,
     * then shifts everything down one word; the array must therefore hold at least 40 bytes.
     */
    private final void convert_A(byte[] byData) {
        byData[32] = (byte) (byData[0] ^ byData[8]);
        byData[33] = (byte) (byData[1] ^ byData[9]);
        byData[34] = (byte) (byData[2] ^ byData[10]);
        byData[35] = (byte) (byData[3] ^ byData[11]);
        byData[36] = (byte) (byData[4] ^ byData[12]);
        byData[37] = (byte) (byData[5] ^ byData[13]);
        byData[38] = (byte) (byData[6] ^ byData[14]);
        byData[39] = (byte) (byData[7] ^ byData[15]);
        for (int i = 0; i < 32; i += 4) {
            byData[i] = byData[i + 8];
            byData[i + 1] = byData[i + 8 + 1];
            byData[i + 2] = byData[i + 8 + 2];
            byData[i + 3] = byData[i + 8 + 3];
        }
    }

    /**
     * Key word k gathers bytes k, k+8, k+16 and k+24 of m_byW, lowest first; e.g. key[0] is built
     * from bytes 0, 8, 16 and 24. The masks strip the sign extension of promoted bytes.
     */
    private void convert_P(int[] key) {
        key[0] = (m_byW[0] << 0) & 0x000000FF | (m_byW[8] << 8) & 0x0000FF00 | (m_byW[16] << 16) & 0x00FF0000 | (m_byW[24] << 24) & 0xFF000000;
        key[1] = (m_byW[1] << 0) & 0x000000FF | (m_byW[9] << 8) & 0x0000FF00 | (m_byW[17] << 16) & 0x00FF0000 | (m_byW[25] << 24) & 0xFF000000;
        key[2] = (m_byW[2] << 0) & 0x000000FF | (m_byW[10] << 8) & 0x0000FF00 | (m_byW[18] << 16) & 0x00FF0000 | (m_byW[26] << 24) & 0xFF000000;
        key[3] = (m_byW[3] << 0) & 0x000000FF | (m_byW[11] << 8) & 0x0000FF00 | (m_byW[19] << 16) & 0x00FF0000 | (m_byW[27] << 24) & 0xFF000000;
        key[4] = (m_byW[4] << 0) & 0x000000FF | (m_byW[12] << 8) & 0x0000FF00 | (m_byW[20] << 16) & 0x00FF0000 | (m_byW[28] << 24) & 0xFF000000;
        key[5] = (m_byW[5] << 0) & 0x000000FF | (m_byW[13] << 8) & 0x0000FF00 | (m_byW[21] << 16) & 0x00FF0000 | (m_byW[29] << 24) & 0xFF000000;
        key[6] = (m_byW[6] << 0) & 0x000000FF | (m_byW[14] << 8) & 0x0000FF00 | (m_byW[22] << 16) & 0x00FF0000 | (m_byW[30] << 24) & 0xFF000000;
        key[7] = (m_byW[7] << 0) & 0x000000FF | (m_byW[15] << 8) & 0x0000FF00 | (m_byW[23] << 16) & 0x00FF0000 | (m_byW[31] << 24) & 0xFF000000;
    }

    /**
     * The steps run in a fixed order because m_byU and m_byV keep evolving: key1 uses H XOR block
     * directly, and each later key shifts U once and V twice with convert_A. Only the third key
     * also XORs U with m_byC_3.
     */
    private void gen_key_H(byte[] byData) {
        System.arraycopy(m_byH, 0, m_byU, 0, 32);
        System.arraycopy(byData, 0, m_byV, 0, 32);

        int i;
        for (i = 0; i < 32; i++) m_byW[i] = (byte) (m_byU[i] ^ m_byV[i]);
        convert_P(key1);


        convert_A(m_byU);
        convert_A(m_byV);
        convert_A(m_byV);
        for (i = 0; i < 32; i++) m_byW[i] = (byte) (m_byU[i] ^ m_byV[i]);
        convert_P(key2);


        convert_A(m_byU);
        for (i = 0; i < 32; i++) m_byU[i] = (byte) (m_byU[i] ^ m_byC_3[i]);
        convert_A(m_byV);
        convert_A(m_byV);
        for (i = 0; i < 32; i++) m_byW[i] = (byte) (m_byU[i] ^ m_byV[i]);
        convert_P(key3);

        convert_A(m_byU);
        convert_A(m_byV);
        convert_A(m_byV);
        for (i = 0; i < 32; i++) m_byW[i] = (byte) (m_byU[i] ^ m_byV[i]);
        convert_P(key4);


    }

    private final void convert_step_X(byte[] byData) {
        // Two spare bytes past the 32-byte state hold each new 16-bit word before the shift, in
        // the same way as the 40-byte arrays in convert_A.
        byte[] byS = new byte[34];
        int[] nS1 = new int[2];
        int[] nS2 = new int[2];
        int[] nS3 = new int[2];
        int[] nS4 = new int[2];

        // Keys must be derived from the current m_byH before the quarters of m_byH are read below.
        gen_key_H(byData);
        try {
            nS1 = PLYUtils.bytesToInts(m_byH, 0, 8);
            G28147Key key = new G28147Key(key1);
            G28147.CoderSS_N(0, nS1, key, m_Sblock);

            nS2 = PLYUtils.bytesToInts(m_byH, 8, 8);
            key = new G28147Key(key2);
            G28147.CoderSS_N(0, nS2, key, m_Sblock);

            nS3 = PLYUtils.bytesToInts(m_byH, 16, 8);
            key = new G28147Key(key3);
            G28147.CoderSS_N(0, nS3, key, m_Sblock);

            nS4 = PLYUtils.bytesToInts(m_byH, 24, 8);
            key = new G28147Key(key4);
            G28147.CoderSS_N(0, nS4, key, m_Sblock);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        PLYUtils.fillArray(byS, 0, -1, (byte) 0);
        PLYUtils.intsToBytes(nS1, 0, -1, byS, 0);
        PLYUtils.intsToBytes(nS2, 0, -1, byS, 8);
        PLYUtils.intsToBytes(nS3, 0, -1, byS, 16);
        PLYUtils.intsToBytes(nS4, 0, -1, byS, 24);
        int i;

        // One register step: the new 16-bit word is the XOR of words 0, 1, 2, 3, 12 and 15 (byte
        // pairs 0-1, 2-3, 4-5, 6-7, 24-25, 30-31); it is written to bytes 32-33 and the whole
        // state shifts down two bytes.
        for (i = 0; i < 12; i++) {
            byS[0] ^= byS[2] ^ byS[4] ^ byS[6] ^ byS[24] ^ byS[30];
            byS[1] ^= byS[3] ^ byS[5] ^ byS[7] ^ byS[25] ^ byS[31];
            byS[32] = byS[0];
            byS[33] = byS[1];
            System.arraycopy(byS, 2, byS, 0, 32);
        }

        // The counts 12, then the block, then 1, then H, then 61 are fixed; changing any of them
        // changes every hash value.
        for (i = 0; i < 16; i++) {
            byS[i * 2] ^= byData[i * 2];
            byS[i * 2 + 1] ^= byData[i * 2 + 1];
        }

        byS[0] ^= byS[2] ^ byS[4] ^ byS[6] ^ byS[24] ^ byS[30];
        byS[1] ^= byS[3] ^ byS[5] ^ byS[7] ^ byS[25] ^ byS[31];
        byS[32] = byS[0];
        byS[33] = byS[1];
        System.arraycopy(byS, 2, byS, 0, 32);

        for (i = 0; i < 16; i++) {
            byS[i * 2] ^= this.m_byH[i * 2];
            byS[i * 2 + 1] ^= this.m_byH[i * 2 + 1];
        }

        for (i = 0; i < 61; i++) {
            byS[0] ^= byS[2] ^ byS[4] ^ byS[6] ^ byS[24] ^ byS[30];
            byS[1] ^= byS[3] ^ byS[5] ^ byS[7] ^ byS[25] ^ byS[31];
            byS[32] = byS[0];
            byS[33] = byS[1];
            System.arraycopy(byS, 2, byS, 0, 32);
        }

        // Only the first 32 bytes of m_byH are written; its extra 8 bytes are never used.
        System.arraycopy(byS, 0, this.m_byH, 0, 32);
    }

    private final void hash_block(byte[] byData, int nOffset, int nSize, boolean bLast) {
        // The block sum reads the bytes in reversed order as an unsigned number and adds it to
        // m_bnKS; the bit count grows by nSize * 8.
        if (nSize > 0) {
            byte[] byTemp = PLYUtils.reverseArray(byData, nOffset, nSize, nSize);
            BigInteger bnData = new BigInteger(1, byTemp);
            m_bnLength = m_bnLength.add(BigInteger.valueOf(nSize * 8));
            m_bnKS = m_bnKS.add(bnData);
        }
        // Empty input still compresses one all-zero block at finalisation, since m_bnLength is
        // zero only when no data was hashed.
        if (nSize > 0 || (bLast && m_bnLength.equals(BigInteger.ZERO))) {
            byte[] byTemp = new byte[32];
            PLYUtils.fillArray(byTemp, 0, -1, (byte) 0);
            // A short block is padded with zero bytes at the end.
            System.arraycopy(byData, nOffset, byTemp, 0, nSize);
            convert_step_X(byTemp);
        }
        // The bit count must be compressed before the block sum.
        if (false != bLast) {
            byte[] byBytes = PLYUtils.BigIntegerToBytes(m_bnLength, 32);
            convert_step_X(byBytes);
            byBytes = PLYUtils.BigIntegerToBytes(m_bnKS, 32);
            convert_step_X(byBytes);
        }
    }

    private final void hash_blockBits(byte[] byData, int nOffset, int nBitSize, boolean bLast) {
        // Bits round up to whole bytes; e.g. 13 bits gives nSize 2 and mask 0x1F.
        int nSize = nBitSize / 8;
        if ((nBitSize & 7) != 0) ++nSize;
        byte byMask = (byte) ((0xFF >>> (8 - (nBitSize & 7))) & 0xFF);

        m_bnLength = m_bnLength.add(BigInteger.valueOf(nBitSize));
        byte[] byTemp = PLYUtils.reverseArray(byData, nOffset, nSize, nSize);
        // After reversal the partial byte is first, so its unused high bits are cleared before it
        // enters the sum.
        if ((nBitSize & 7) != 0) byTemp[0] &= byMask;

        BigInteger bnData = new BigInteger(1, byTemp);
        m_bnKS = m_bnKS.add(bnData);

        byTemp = new byte[32];
        PLYUtils.fillArray(byTemp, 0, -1, (byte) 0);
        System.arraycopy(byData, nOffset, byTemp, 0, nSize);
        // only a trailing partial byte needs masking; a full last block has no byte past the end
        if ((nBitSize & 7) != 0) byTemp[nBitSize / 8] &= byMask;

        convert_step_X(byTemp);
        if (false != bLast) {
            byte[] byBytes = PLYUtils.BigIntegerToBytes(m_bnLength, 32);
            convert_step_X(byBytes);
            byBytes = PLYUtils.BigIntegerToBytes(m_bnKS, 32);
            convert_step_X(byBytes);
        }
    }

    /**
     * Splits data into 32-byte blocks. With bLastBlock set and a size that divides evenly, the
     * final whole block takes the last flag; e.g. 64 bytes become one plain block plus one last
     * block of 32. Update only passes multiples of 32 with the flag unset.
     */
    private void hashBlocks(byte[] byData, int nOffset, int nDataSize, boolean bLastBlock) {
        int nFullBlocks = nDataSize / 32;
        int nLastBlockSize = nDataSize % 32;
        if (false != bLastBlock && 0 == nLastBlockSize) {
            nLastBlockSize = 32;
            --nFullBlocks;
        }
        int nIndex = nOffset;
        while (nFullBlocks-- > 0) {
            hash_block(byData, nIndex, 32, false);
            nIndex += 32;
        }
        if (0 != nLastBlockSize) hash_block(byData, nIndex, nLastBlockSize, bLastBlock);
    }

    /**
     * Each array has 8 spare bytes beyond the 32-byte state for convert_A's temporary word.
     */
    private byte[] m_byH = new byte[40],
            m_byU = new byte[40], m_byV = new byte[40], m_byW = new byte[40];
    private int[] key1 = new int[8], key2 = new int[8], key3 = new int[8], key4 = new int[8];

    /**
     * m_bnKS sums every block as an unsigned number without wrapping; m_bnLength counts hashed
     * input in bits.
     */
    private BigInteger m_bnKS, m_bnLength;
    private byte[] m_byRemainder = new byte[32];
    private G28147Sblock m_Sblock;
    /**
     * Holds 0..32 buffered bytes in m_byRemainder.
     */
    int m_nRemainderSize;

    /**
     * XORed into m_byU only while deriving key3.
     */
    private static final byte[] m_byC_3 = {
            0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF,
            (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00,
            0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, 0x00, (byte) 0xFF,
            (byte) 0xFF, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF};

}
