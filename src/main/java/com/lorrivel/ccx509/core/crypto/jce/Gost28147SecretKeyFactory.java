/*
 * Converts between GOST28147 secret keys and their key specifications for the JCA
 * SecretKeyFactory, holding no state between calls. engineGenerateSecret accepts only a
 * SecretKeySpec in RAW format for algorithm GOST28147 and wraps its bytes in a Gost28147SecretKey.
 * engineGetKeySpec reads the bytes back out of a supported key. engineTranslateKey rebuilds any
 * key whose algorithm and format match.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.ixrodor.security.G28147Key;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Провайдер JCA для преобразования между ключами SecretKey и соответствующими спецификациями
 *
 */
public final class
Gost28147SecretKeyFactory
extends SecretKeyFactorySpi
{

    @Override
    protected SecretKey
    engineGenerateSecret(KeySpec spec)
    throws InvalidKeySpecException 
    {
        if (!(spec instanceof SecretKeySpec))
            throw new InvalidKeySpecException(
                "Неподдерживаемая спецификация ключа: " +
                    spec.getClass().getName());
        
        SecretKeySpec secret_spec = (SecretKeySpec)spec;
        // Format and algorithm are compared ignoring case, so "raw" and "gost28147" also pass.
        if (!secret_spec.getFormat().equalsIgnoreCase("RAW"))
            throw new InvalidKeySpecException(
                "Неподдерживаемый формат спецификации ключа: " +
                    secret_spec.getFormat());
        if (!secret_spec.getAlgorithm().equalsIgnoreCase("GOST28147"))
            throw new InvalidKeySpecException(
                "Неподдерживаемый алгоритм спецификации ключа: " +
                    secret_spec.getAlgorithm());
        byte[] key_bytes = secret_spec.getEncoded();
        SecretKey key;
        try
        {
            // The key constructor reports bad key bytes as InvalidKeyException, which is wrapped
            // so the method throws only the InvalidKeySpecException the SPI declares.
            key = new Gost28147SecretKey(key_bytes);
        }
        catch (InvalidKeyException e)
        {
            throw new InvalidKeySpecException(e);
        }
        return key;
    }

    @Override
    protected KeySpec
    engineGetKeySpec(SecretKey key, Class<?> spec_class)
    throws InvalidKeySpecException 
    {
        if (!(key instanceof Gost28147SecretKey) &&
            (!(key instanceof G28147Key)))
        {
            throw new InvalidKeySpecException(
                "Неподдерживаемый тип ключа: " + key.getClass().getName());
        }
        // isAssignableFrom is true for the class itself and for any of its supertypes, so a
        // request for KeySpec.class also lands here.
        if (spec_class.isAssignableFrom(Gost28147SecretKeySpec.class))
        {
            byte[] key_bytes = key.getEncoded();
            return new Gost28147SecretKeySpec(key_bytes);
        }
        else if (spec_class.isAssignableFrom(SecretKeySpec.class))
        {
            byte[] key_bytes = key.getEncoded();
            return new Gost28147SecretKeySpec(key_bytes);
        }
        throw new InvalidKeySpecException(
            "Неподдерживаемый тип спецификации секретного ключа: " + 
                spec_class.getName());
    }

    @Override
    protected SecretKey
    engineTranslateKey(SecretKey key) 
    throws InvalidKeyException
    {
        if (!key.getAlgorithm().equalsIgnoreCase("GOST28147"))
            throw new InvalidKeyException(
                "Неподдерживаемый алгоритм ключа: " + key.getAlgorithm());

        if (!key.getFormat().equalsIgnoreCase("RAW"))
            throw new InvalidKeyException(
                "Ключ не может быть преобразован из-за неподдерживаемого представления: " +
                  key.getFormat());

        byte[] key_bytes = key.getEncoded();
        // Key.getEncoded returns null when a key has no encoding, so such keys are rejected here
        // rather than passed on to the constructor.
        if (key_bytes == null)
            throw new InvalidKeyException(
                "Ключ не может быть преобразован, т.к. не возвращает ключевые данные.");

        return new Gost28147SecretKey(key_bytes);
    }
}
