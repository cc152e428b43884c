package com.lorrivel.DSTU4145Core;

import com.lorrivel.ccx509.core.utils.Utils;

import java.math.BigInteger;

/**
 * Вспомогательные преобразования: шестнадцатеричные строки, порядок байтов, усечение чисел.
 */
public class DSTUUtils extends Utils
{
	public static BigInteger hexToBigInteger(String hex)
	{
		return new BigInteger(hex, 16);
	}

	/**
	 * Строка шестнадцатеричных цифр (по две на байт) в массив байтов.
	 */
	public static byte[] hexToByteArray(String hex)
	{
		// Two digits make one byte. An odd final digit is ignored, and a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Новый массив с байтами в обратном порядке; исходный не меняется.
	 */
	public static byte[] reverseArray(byte[] data)
	{
		return reverseArray(data, 0, data.length, data.length);
	}

	/**
	 * Младший байт значения двумя шестнадцатеричными цифрами в нижнем регистре, например 0x0A - "0a".
	 */
	public static String toHex(int b)
	{
		// Only the low byte is used, so a sign-extended negative byte still gives two digits. For
		// example, (byte)0xFF gives "ff".
		return Character.toString(Character.forDigit((b >>> 4) & 0xF, 16)) + Character.forDigit(b & 0xF, 16);
	}

	public static String toHex(byte[] data)
	{
		return toHex(data, 0, data.length, "");
	}

	public static String toHex(byte[] data, int nOffset, int nLength)
	{
		return toHex(data, nOffset, nLength, "");
	}

	/**
	 * @param separator Строка между байтами, например " ".
	 */
	public static String toHex(byte[] data, String separator)
	{
		return toHex(data, 0, data.length, separator);
	}

	private static String toHex(byte[] data, int nOffset, int nLength, String separator)
	{
		// The capacity covers every byte plus a separator, one more than is needed.
		StringBuilder sb = new StringBuilder(nLength * (2 + separator.length()));
		for (int i = 0; i < nLength; i++)
		{
			if (i > 0) sb.append(separator);
			sb.append(toHex(data[nOffset + i]));
		}
		return sb.toString();
	}

	/**
	 * Младшие nBits битов числа: bn mod 2^nBits.
	 */
	public static BigInteger truncate(BigInteger bn, int nBits)
	{
		// For example, truncate(0x1FF, 8) = 0xFF. With nBits = 0 the result is 0, and a negative
		// bn yields its low two's-complement bits.
		return bn.and(BigInteger.ONE.shiftLeft(nBits).subtract(BigInteger.ONE));
	}
}
