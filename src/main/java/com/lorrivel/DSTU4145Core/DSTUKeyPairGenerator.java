package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Генератор пар ключей для ДСТУ
 *
 */
public class DSTUKeyPairGenerator {
    protected SecureRandom m_rnd;

    public DSTUKeyPairGenerator(SecureRandom rnd) {
        m_rnd = rnd;
    }

    /**
     * Генерация пары ключей
     *
     * @param params Параметры ДСТУ
     * @return Пара ключей
     */
    public KeyPair generate(DSTUSignParams params) {
        BigInteger bnD;
        // Bit length n-1 keeps 0 < bnD < n, so the private key range check holds.
        do {
            // Генерация случайного целого bnD при помощи генератора случайных чисел m_rnd
            int LN = params.m_BasePointOrder.bitLength() - 1;
            bnD = new BigInteger(LN, m_rnd);
        } while (bnD.equals(BigInteger.ZERO)); // Убеждаемся, что bnD != 0

        // Вычисляем точку Q = -(bnD)P
        ECPoint ptQ = params.getBasePointEC().multiply(bnD).negate();
        DSTUPoint dptPub = new DSTUPoint(ptQ.getX().toBigInteger(), ptQ.getY().toBigInteger());

        try {
            // Validation is skipped because Q is derived from the base point.
            DSTUPublicKey pubKey = new DSTUPublicKey(params, dptPub, false);
            DSTUPrivateKey priKey = new DSTUPrivateKey(params, bnD);

            KeyPair pair = new KeyPair(pubKey, priKey);

            return pair;
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Ошибка выработки ключей.", e);
        }
    }
}
