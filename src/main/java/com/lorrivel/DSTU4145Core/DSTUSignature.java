package com.lorrivel.DSTU4145Core;

import java.math.BigInteger;

/**
 * Цифровая подпись ДСТУ 4145-2002: пара (r, s).
 * Байтовая форма - число D = s || r (старшими байтами вперёд), s и r занимают по половине.
 */
public class DSTUSignature
{
	protected BigInteger m_bnR;
	protected BigInteger m_bnS;
	/**
	 * Длина подписи L_D в битах; 0 - наименьшая, вмещающая r и s.
	 */
	protected int m_nLength;

	public DSTUSignature(BigInteger bnR, BigInteger bnS, int nLength)
	{
		m_bnR = bnR;
		m_bnS = bnS;
		m_nLength = nLength;
	}

	/**
	 * @param sign Подпись s || r, старшими байтами вперёд.
	 */
	public DSTUSignature(byte[] sign)
	{
		// An odd length leaves its last byte unread, while m_nLength still counts it.
		int nHalf = sign.length / 2;
		m_bnS = new BigInteger(1, java.util.Arrays.copyOfRange(sign, 0, nHalf));
		m_bnR = new BigInteger(1, java.util.Arrays.copyOfRange(sign, nHalf, 2 * nHalf));
		m_nLength = sign.length * 8;
	}

	public BigInteger getR()
	{
		return m_bnR;
	}

	public BigInteger getS()
	{
		return m_bnS;
	}

	/**
	 * @param nLength Длина подписи L_D в битах; 0 - длина, заданная при создании.
	 * @return s || r, каждое по L_D/16 байтов, старшими байтами вперёд.
	 */
	public byte[] getEncoded(int nLength)
	{
		if (nLength == 0) nLength = m_nLength;
		// For example, L_D = 336 bits gives 21 bytes each for s and r. With no length at all, the
		// longer of r and s sets the size.
		int nHalf = nLength / 16;
		if (nHalf == 0)
			nHalf = (Math.max(m_bnR.bitLength(), m_bnS.bitLength()) + 7) / 8;
		byte[] out = new byte[2 * nHalf];
		byte[] s = DSTUUtils.BigIntegerToBigBytes(m_bnS);
		byte[] r = DSTUUtils.BigIntegerToBigBytes(m_bnR);
		// Each value is right-aligned in its half, so the shorter one gets leading zero bytes.
		System.arraycopy(s, 0, out, nHalf - s.length, s.length);
		System.arraycopy(r, 0, out, 2 * nHalf - r.length, r.length);
		return out;
	}
}
