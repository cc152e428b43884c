package com.lorrivel.ccx509.core.crypto.jce;

import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147KeyGenerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Реализация генератора ключей ГОСТ 28147-89.
 * 
 */
public class Gost28147KeyGenerator extends KeyGeneratorSpi {

    /** Генератор ключа. */
    protected G28147KeyGenerator m_gen;
    /** Генератор псевдослучайной последовательности. */
    protected SecureRandom m_rnd;

    /**
     * Engine initializer.
     * 
     * @param rnd
     *            Random number generator.
     */
    protected void engineInit(final SecureRandom rnd) {
        // The random source is passed on as is; calling any engineInit again replaces the
        // generator built before.
        doInit(rnd);
    }

    /**
     * Engine initializer
     * 
     * @param params
     *            Algorithm parameters.
     * @param rnd
     *            Random number generator.
     * @throws InvalidAlgorithmParameterException
     *             Invalid algorithm parameters.
     */
    protected void engineInit(final AlgorithmParameterSpec params,
            final SecureRandom rnd) throws InvalidAlgorithmParameterException {
        // params is not inspected, so this overload never throws
        // InvalidAlgorithmParameterException.
        doInit(rnd);
    }

    /**
     * Engine initializer
     * 
     * @param nStrength
     *            Strength.
     * @param rnd
     *            Random number generator.
     */
    protected void engineInit(final int nStrength, final SecureRandom rnd) {
        // nStrength is not inspected; the key length is the one G28147KeyGenerator produces.
        doInit(rnd);
    }

    /**
     * Do the work.
     * 
     * @param rnd
     *            Random number generator to use.
     */
    protected void doInit(final SecureRandom rnd) {
        // m_rnd and m_gen are replaced together, so both always refer to the same random source.
        this.m_rnd = rnd;
        // Every engineInit overload ends here; strength and parameters are ignored.
        this.m_gen = new G28147KeyGenerator(rnd);
    }

    /**
     * Engine key generator.
     * 
     * @return Generated key or null if not able to do that.
     */
    protected SecretKey engineGenerateKey() {
        // Null is returned if key wrapping fails; engineInit must be called first or m_gen is
        // null.
        Gost28147SecretKey secKey = null;

        try {
            // Each call draws a new key from the generator built by the most recent engineInit.
            final G28147Key key = this.m_gen.generate();
            // The raw key value is wrapped into the Gost28147SecretKey type returned to callers.
            secKey = new Gost28147SecretKey(key.GetKey());
        }
        catch (final InvalidKeyException e) {
            // NOTHING
        }

        return secKey;
    }

}
