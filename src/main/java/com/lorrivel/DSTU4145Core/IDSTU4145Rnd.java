package com.lorrivel.DSTU4145Core;

import java.math.BigInteger;

/**
 * Генератор псевдослучайной последовательности по ДСТУ 4145-2002.
 */
public interface IDSTU4145Rnd
{
	/**
	 * @return Очередной бит последовательности (0 или 1).
	 */
	byte nextBit();

	/**
	 * @return Очередной байт последовательности.
	 */
	byte nextByte();

	/**
	 * @return Случайное неотрицательное число не длиннее nBits битов.
	 */
	BigInteger nextBigInteger(int nBits);
}
