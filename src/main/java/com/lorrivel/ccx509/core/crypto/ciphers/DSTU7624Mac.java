package com.lorrivel.ccx509.core.crypto.ciphers;

import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.Mac;
import ply.bouncycastle.crypto.params.KeyParameter;

/**
 * Код автентифікації повідомлення за ДСТУ 7624:2014 (режим вироблення імітовставки шифру
 * «Калина»). Обчислення виконує реалізація Bouncy Castle.
 */
public class DSTU7624Mac
    implements Mac
{
    /**
     * This wraps the org.bouncycastle MAC behind the ply.bouncycastle Mac interface, whose
     * parameter classes are distinct types.
     */
    private final org.bouncycastle.crypto.macs.DSTU7624Mac mac;

    /**
     * @param blockBitLength довжина блока шифру в бітах
     * @param macBitLength довжина імітовставки в бітах
     */
    public DSTU7624Mac(int blockBitLength, int macBitLength)
    {
        // Both lengths are passed unchanged to the inner implementation.
        this.mac = new org.bouncycastle.crypto.macs.DSTU7624Mac(blockBitLength, macBitLength);
    }

    /**
     * @param params {@link KeyParameter} з ключем
     */
    @Override
    public void init(CipherParameters params)
        throws IllegalArgumentException
    {
        // Only a bare key is accepted. Any other parameter type, including null, is rejected.
        if (!(params instanceof KeyParameter))
        {
            throw new IllegalArgumentException("DSTU7624Mac: очікується KeyParameter.");
        }
        // The key bytes are rewrapped into the org.bouncycastle KeyParameter that the inner MAC
        // expects.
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
        // out needs at least getMacSize() bytes from outOff.
        return mac.doFinal(out, outOff);
    }

    @Override
    public void reset()
    {
        mac.reset();
    }
}
