/*
 * Adapts a G3411Hash engine to MessageDigestSpi with a fixed 32-byte digest length. The engine is
 * kept in a begun state: the constructor, reset, each digest and an S-box switch all call Begin,
 * so the object can be reused after each digest. Passing offset -1 to the array update replaces
 * the engine with one built on the given substitution box.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigestSpi;

/**
 * Провайдер JCA для вычисления хеш-значения на основе ГОСТ Р 34.11
 *
 */
public final class Gost34311MessageDigest
extends MessageDigestSpi
{
    /**
     * Вычисление хеш-значения
     */
    private G3411Hash engine;

    /**
     * Конструктор
     */
    public
    Gost34311MessageDigest()
    {
        engine = new G3411Hash();
        engine.Begin();
    }

    @Override
    protected byte[]
    engineDigest()
    {
        // Final completes the hash. Begin then restarts the engine so that later updates start a
        // new message.
        engine.Final();
        byte[] hash = engine.GetHash();
        engine.Begin();
        return hash;
    }

    @Override
    protected int
    engineGetDigestLength()
    {
        return 32;
    }

    @Override
    protected int
    engineDigest(byte[] buf, int offset, int len)
    throws DigestException
    {
        int digestLen = engineGetDigestLength();

        // Both checks run before hashing, so a rejected buffer leaves the pending input intact.
        // For example, buf of 40 bytes, offset 8 and len 32 passes (8+32 ≤ 40), and the digest
        // fills bytes 8 to 39.
        if (len < digestLen)
            throw new DigestException("Недостатня довжина буфера для отримання геша: " + len);

        if (offset + len > buf.length)
            throw new DigestException("Недостатня довжина буфера для отримання геша: " + len);

        byte[] digestValue = engineDigest();

        System.arraycopy(digestValue, 0, buf, offset, digestLen);

        return digestLen;
    }

    @Override
    protected void
    engineReset()
    {
        engine.Begin();
    }

    @Override
    protected void
    engineUpdate(byte data)
    {
        engine.Update(data);
    }

    @Override
    protected void
    engineUpdate(byte[] data, int offset, int data_length)
    {
        // offset == -1 means data holds a substitution box to re-create the engine with
        if (offset == -1)
        {
            G28147Sblock sbox;
            try {
                sbox = new G28147Sblock(data);
                engine = new G3411Hash(sbox);
            } catch (InvalidKeyException e) {
                // engineUpdate declares no checked exceptions, so a bad S-box is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
            // Replacing the engine discards any data hashed so far.
            engine.Begin();
        }
        else
        {
            engine.Update(data, offset, data_length);
        }
    }
}
