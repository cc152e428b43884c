/*
 * Adapts the Bouncy Castle DSTU 7564 digest to the ExtendedDigest interface of the
 * ply.bouncycastle package. Each call is forwarded to a single wrapped engine that holds the
 * running hash state.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import ply.bouncycastle.crypto.ExtendedDigest;

/**
 * Геш-функція ДСТУ 7564:2014 («Купина»). Обчислення виконує реалізація Bouncy Castle.
 */
public class DSTU7564Digest
    implements ExtendedDigest
{
    private final org.bouncycastle.crypto.digests.DSTU7564Digest engine;

    /**
     * @param hashBitLength довжина геша в бітах: 256, 384 або 512
     */
    public DSTU7564Digest(int hashBitLength)
    {
        this.engine = new org.bouncycastle.crypto.digests.DSTU7564Digest(hashBitLength);
    }

    /**
     * Lets copy() wrap an engine that has already been duplicated, without starting a new hash.
     */
    private DSTU7564Digest(org.bouncycastle.crypto.digests.DSTU7564Digest engine)
    {
        this.engine = engine;
    }

    /**
     * Копія з поточним станом обчислення.
     */
    public DSTU7564Digest copy()
    {
        // The Bouncy Castle copy constructor duplicates the running state, so after this the copy
        // and the original can be updated independently, for example after hashing a shared prefix
        // once.
        return new DSTU7564Digest(new org.bouncycastle.crypto.digests.DSTU7564Digest(engine));
    }

    @Override
    public String getAlgorithmName()
    {
        return engine.getAlgorithmName();
    }

    @Override
    public int getDigestSize()
    {
        // The size is in bytes, for example 32 for a hashBitLength of 256.
        return engine.getDigestSize();
    }

    @Override
    public int getByteLength()
    {
        return engine.getByteLength();
    }

    @Override
    public void update(byte in)
    {
        engine.update(in);
    }

    @Override
    public void update(byte[] in, int inOff, int len)
    {
        engine.update(in, inOff, len);
    }

    @Override
    public int doFinal(byte[] out, int outOff)
    {
        // Writes getDigestSize() bytes starting at outOff, so out must have that much room from
        // that offset.
        return engine.doFinal(out, outOff);
    }

    @Override
    public void reset()
    {
        engine.reset();
    }
}
