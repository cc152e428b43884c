package com.lorrivel.ccx509.core.crypto.macs;

import com.lorrivel.ccx509.core.crypto.digests.DSTU7564Digest;

import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.macs.HMac;

/**
 * Код автентифікації ДСТУ 7564:2014 (ідентифікатори dstu7564mac_*) у вигляді {@link HMac}, як його
 * повертає фабрика HMac. Обчислення виконує {@link DSTU7564Mac}; базовий клас дає лише
 * {@link #getUnderlyingDigest()}.
 */
public class DSTU7564HMac
    extends HMac
{
    private final DSTU7564Mac mac;

    /**
     * @param macBitSize довжина коду в бітах: 256, 384 або 512
     */
    public DSTU7564HMac(int macBitSize)
    {
        super(new DSTU7564Digest(macBitSize));
        this.mac = new DSTU7564Mac(macBitSize);
    }

    @Override
    public String getAlgorithmName()
    {
        return mac.getAlgorithmName();
    }

    @Override
    public void init(CipherParameters params)
    {
        mac.init(params);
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
