package com.lorrivel.ccx509.core.crypto.kdf;

import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.Mac;
import ply.bouncycastle.crypto.PBEParametersGenerator;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Генератор ключа на основі пароля за PKCS#5 v2.0 (PBKDF2) із заданою псевдовипадковою функцією.
 */
public class PKCS5S2ParametersGenerator extends PBEParametersGenerator {
    private final Mac hMac;
    private final byte[] state;

    /**
     * @param hMac псевдовипадкова функція (PRF)
     */
    public PKCS5S2ParametersGenerator(Mac hMac) {
        this.hMac = hMac;
        // Sized once from the PRF output length, which is also the PBKDF2 block length hLen.
        this.state = new byte[hMac.getMacSize()];
    }

    /**
     * Функція F з RFC 2898: U1 = PRF(P, S || INT(i)), Uj = PRF(P, Uj-1), результат - XOR усіх Uj.
     */
    private void F(byte[] iBuf, byte[] out, int outOff) {
        if (iterationCount == 0) {
            throw new IllegalArgumentException("Кількість ітерацій має бути не менше 1.");
        }
        // A null salt is treated as an empty one.
        if (salt != null) {
            hMac.update(salt, 0, salt.length);
        }
        hMac.update(iBuf, 0, iBuf.length);
        hMac.doFinal(state, 0);
        // The block starts as U1; every later Uj is XOR-ed into it.
        System.arraycopy(state, 0, out, outOff, state.length);

        for (int count = 1; count < iterationCount; count++) {
            hMac.update(state, 0, state.length);
            hMac.doFinal(state, 0);
            for (int j = 0; j != state.length; j++) {
                out[outOff + j] ^= state[j];
            }
        }
    }

    private byte[] generateDerivedKey(int dkLen) {
        int hLen = hMac.getMacSize();
        // Ceiling division: dkLen 40 with a 32-byte PRF gives l = 2 blocks, 64 bytes, of which
        // callers use the first 40.
        int l = (dkLen + hLen - 1) / hLen;
        byte[] iBuf = new byte[4];
        byte[] outBytes = new byte[l * hLen];

        // The password is the PRF key for all blocks.
        hMac.init(new KeyParameter(password));
        for (int i = 1; i <= l; i++) {
            // номер блока - 32-бітне ціле у порядку big-endian
            int pos = 3;
            // Increments the counter kept in iBuf from the previous pass, carrying into the next
            // higher byte when a byte wraps, e.g. 00 00 00 FF becomes 00 00 01 00.
            while (++iBuf[pos] == 0) {
                --pos;
            }
            F(iBuf, outBytes, (i - 1) * hLen);
        }
        return outBytes;
    }

    /**
     * @param keySize довжина ключа в бітах
     */
    @Override
    public CipherParameters generateDerivedParameters(int keySize) {
        // Bits are truncated to whole bytes: 260 bits gives 32 bytes.
        keySize = keySize / 8;
        byte[] dKey = generateDerivedKey(keySize);
        return new KeyParameter(dKey, 0, keySize);
    }

    /**
     * @param keySize довжина ключа в бітах
     * @param ivSize довжина вектора ініціалізації в бітах
     */
    @Override
    public CipherParameters generateDerivedParameters(int keySize, int ivSize) {
        keySize = keySize / 8;
        ivSize = ivSize / 8;
        byte[] dKey = generateDerivedKey(keySize + ivSize);
        // Key and IV come from one derived stream: the key is bytes 0..keySize-1, the IV the next
        // ivSize bytes.
        return new ParametersWithIV(new KeyParameter(dKey, 0, keySize), dKey, keySize, ivSize);
    }

    @Override
    public CipherParameters generateDerivedMacParameters(int keySize) {
        // MAC keys are derived exactly as cipher keys, with no IV.
        return generateDerivedParameters(keySize);
    }
}
