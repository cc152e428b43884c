package com.lorrivel.ccx509.core.crypto.jce;

import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Параметры алгоритма ГОСТ Р 34.11
 *
 */
public final class
Gost34311AlgorithmParameterSpec
implements AlgorithmParameterSpec
{
    /**
     * Блоки замены
     */
    protected G28147Sblock sbox;

    /**
     * Конструктор
     */
    public
    Gost34311AlgorithmParameterSpec()
    {
        sbox = new G28147Sblock();
    }

    /**
     * Конструктор
     *
     * @param sbox блоки замены
     */
    public
    Gost34311AlgorithmParameterSpec(byte[] sbox) 
    throws InvalidKeyException
    {
        // A byte array that G28147Sblock does not accept surfaces here as InvalidKeyException.
        this.sbox = new G28147Sblock(sbox);
    }

    /**
     * Конструктор
     *
     * @param sbox блоки замены
     */
    public
    Gost34311AlgorithmParameterSpec(G28147Sblock sbox)
    {
        // The given object is stored as is, not copied, so later changes to it show through this
        // spec.
        this.sbox = sbox;
    }

    /**
     * Получение блоков замены
     *
     * @return блоки замены
     */
    public G28147Sblock get_sbox()
    {
        return this.sbox;
    }

    @Override
    public String
    toString()
    {
        // Requires a non-null sbox.
        return this.sbox.toString();
    }
}
