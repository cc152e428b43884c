package com.lorrivel.ccx509.core.crypto.macs;

import com.lorrivel.ccx509.core.crypto.digests.DSTU7564Digest;

import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.macs.HMac;
import ply.bouncycastle.crypto.params.KeyParameter;

/**
 * Код автентифікації ДСТУ 7564:2014 (ідентифікатори dstu7564mac_*) у вигляді {@link HMac}, як його
 * повертає фабрика HMac. Обчислення виконує реалізація Bouncy Castle; базовий клас дає лише
 * {@link #getUnderlyingDigest()}.
 */
public class DSTU7564HMac
    extends HMac
{
    /**
     * Every overridden method delegates to this object; the HMac state set up by super is not used
     * by them.
     */
    private final org.bouncycastle.crypto.macs.DSTU7564Mac mac;

    /**
     * @param macBitSize довжина коду в бітах: 256, 384 або 512
     */
    public DSTU7564HMac(int macBitSize)
    {
        // The base HMac requires a digest; here it only backs getUnderlyingDigest().
        super(new DSTU7564Digest(macBitSize));
        this.mac = new org.bouncycastle.crypto.macs.DSTU7564Mac(macBitSize);
    }

    @Override
    public String getAlgorithmName()
    {
        return mac.getAlgorithmName();
    }

    /**
     * @param params {@link KeyParameter} з ключем
     */
    @Override
    public void init(CipherParameters params)
        throws IllegalArgumentException
    {
        // Only a bare KeyParameter is accepted; wrappers such as ParametersWithIV are rejected.
        if (!(params instanceof KeyParameter))
        {
            throw new IllegalArgumentException("DSTU7564Mac: очікується KeyParameter.");
        }
        // The key bytes are moved into the org.bouncycastle KeyParameter type, a class distinct
        // from the ply one.
        mac.init(new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
    }

    @Override
    public int getMacSize()
    {
        // Callers such as PBKDF2 size their output buffers by this value.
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
