/*
 * Adapts the Bouncy Castle DSTU 7624 block cipher to the BlockCipher interface of the
 * ply.bouncycastle package, forwarding each call to one wrapped engine. Only init translates
 * anything: it moves the key bytes from this package's KeyParameter into the other library's
 * KeyParameter type.
 */
package com.lorrivel.ccx509.core.crypto.ciphers;

import ply.bouncycastle.crypto.BlockCipher;
import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.params.KeyParameter;

/**
 * Блоковий шифр ДСТУ 7624:2014 («Калина»). Обчислення виконує реалізація Bouncy Castle.
 */
public class DSTU7624Engine
    implements BlockCipher
{
    private final org.bouncycastle.crypto.engines.DSTU7624Engine engine;

    /**
     * @param blockBitLength довжина блока в бітах: 128, 256 або 512
     */
    public DSTU7624Engine(int blockBitLength)
    {
        this.engine = new org.bouncycastle.crypto.engines.DSTU7624Engine(blockBitLength);
    }

    /**
     * @param params {@link KeyParameter} з ключем
     */
    @Override
    public void init(boolean forEncryption, CipherParameters params)
        throws IllegalArgumentException
    {
        // Other parameter types, including ones that carry an IV, are rejected because the engine
        // takes only a key.
        if (!(params instanceof KeyParameter))
        {
            throw new IllegalArgumentException("DSTU7624Engine: очікується KeyParameter.");
        }
        // The two libraries have distinct parameter classes, so the raw key is re-wrapped.
        engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
    }

    @Override
    public String getAlgorithmName()
    {
        return engine.getAlgorithmName();
    }

    @Override
    public int getBlockSize()
    {
        // The size is in bytes, for example 32 for a blockBitLength of 256.
        return engine.getBlockSize();
    }

    @Override
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        return engine.processBlock(in, inOff, out, outOff);
    }

    @Override
    public void reset()
    {
        engine.reset();
    }
}
