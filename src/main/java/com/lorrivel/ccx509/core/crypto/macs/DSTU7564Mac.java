package com.lorrivel.ccx509.core.crypto.macs;

import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.Mac;
import ply.bouncycastle.crypto.params.KeyParameter;

/**
 * Код автентифікації повідомлення за ДСТУ 7564:2014 (на основі геш-функції «Купина»).
 * Обчислення виконує реалізація Bouncy Castle.
 */
public class DSTU7564Mac
    implements Mac
{
    private final org.bouncycastle.crypto.macs.DSTU7564Mac mac;

    /**
     * @param macBitSize довжина коду в бітах: 256, 384 або 512
     */
    public DSTU7564Mac(int macBitSize)
    {
        this.mac = new org.bouncycastle.crypto.macs.DSTU7564Mac(macBitSize);
    }

    /**
     * @param params {@link KeyParameter} з ключем
     */
    @Override
    public void init(CipherParameters params)
        throws IllegalArgumentException
    {
        if (!(params instanceof KeyParameter))
        {
            throw new IllegalArgumentException("DSTU7564Mac: очікується KeyParameter.");
        }
        mac.init(new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
    }

    @Override
    public String getAlgorithmName()
    {
        return mac.getAlgorithmName();
    }

    @Override
    public int getMacSize()
    {
        return mac.getMacSize();
    }

    @Override
    public void update(byte in)
    {
        mac.update(in);
    }

    @Override
    public void update(byte[] in, int inOff, int len)
    {
        mac.update(in, inOff, len);
    }

    @Override
    public int doFinal(byte[] out, int outOff)
    {
        return mac.doFinal(out, outOff);
    }

    @Override
    public void reset()
    {
        mac.reset();
    }
}
