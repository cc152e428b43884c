package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Генератор пар ключей для ДСТУ ДХ
 *
 */
public class DSTUDHKeyPairGenerator extends DSTUKeyPairGenerator
{
	public DSTUDHKeyPairGenerator(SecureRandom rnd)
	{
		super(rnd);
	}

	/**
	 * Генерация пары ключей
	 *
	 * @param params Параметры ДСТУ ДХ
	 * @return Пара ключей
	 */
	public KeyPair generate(DSTUDHDomainParams params)
	{
		// The scalar is drawn with one bit fewer than the base point order n, so 0 < bnD < n
		// always holds and the private key constructor's range check cannot fail; for a 163-bit n,
		// bnD has at most 162 bits.
		BigInteger bnD;
        do
		{
			// Генерация случайного целого bnD при помощи генератора случайных чисел m_rnd
			int k = params.m_BasePointOrder.bitLength()-1;
			bnD = new BigInteger(k, m_rnd);
		} while (bnD.compareTo(BigInteger.ZERO) == 0); // Убеждаемся, что bnD != 0

        // Вычисляем точку Q - умножением базовой точки на bnD
		ECPoint ptQ = params.getBasePointEC().multiply(bnD);
		// Unlike the signature generator, Q = d·P is not negated here, as the shared point formula
		// expects.
		DSTUPoint dptPub=new DSTUPoint(ptQ.getX().toBigInteger(), ptQ.getY().toBigInteger());

		try
		{
			// Validation is skipped because Q comes from the base point.
			DSTUDHPublicKey pubKey=new DSTUDHPublicKey(params, dptPub, false);
			DSTUDHPrivateKey priKey=new DSTUDHPrivateKey(params, bnD);

			KeyPair pair=new KeyPair(pubKey, priKey);

			return pair;
		}
		catch (InvalidKeyException e)
		{
			// Only reachable if the private key range check rejects bnD, which the bit length
			// above rules out.
			throw new RuntimeException("Ошибка выработки ключевой пары.", e);
		}
	}
}
