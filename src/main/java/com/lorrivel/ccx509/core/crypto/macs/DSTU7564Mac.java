package com.lorrivel.ccx509.core.crypto.macs;

/**
 * Код автентифікації повідомлення за ДСТУ 7564:2014 (на основі геш-функції «Купина»).
 * Обчислення виконує {@link DSTU7564HMac}.
 */
public class DSTU7564Mac
    extends DSTU7564HMac
{
    /**
     * @param macBitSize довжина коду в бітах: 256, 384 або 512
     */
    public DSTU7564Mac(int macBitSize)
    {
        // Only passes macBitSize on; all behaviour is inherited.
        super(macBitSize);
    }
}
