package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECFieldElement;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;

/**
 * Параметры протокола Диффи-Хеллмана на эллиптической кривой (ДСТУ ISO/IEC 15946-3).
 * Точки кодируются в байтовой форме: 0x04 || X || Y, либо сжато 0x02/0x03 || X, где младший
 * бит тега - младший бит y/x.
 */
public class DSTUDHDomainParams extends DSTUDomainParams
{
	/**
	 * @param bp Базовая точка в байтовой форме или <b>null</b>.
	 */
	public DSTUDHDomainParams(DSTUField f, BigInteger A, BigInteger B, BigInteger BasePointOrder, byte[] bp,
							  G28147Sblock Sblock, boolean bCheck)
			throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException
	{
		// The base point is decoded only after doCreate, because decodePoint reads the field and
		// curve that doCreate sets.
		doCreate(f, A, B, BasePointOrder, (ECPoint) null, Sblock, bCheck);
		if (null != bp)
			setBasePoint(decodePoint(bp), bCheck);
	}

	public DSTUDHDomainParams(DSTUDomainParams right)
	{
		super(right);
	}

	/**
	 * Стандартные кривые ДСТУ 4145-2002 с ДКЕ по умолчанию.
	 *
	 * @param index Номер кривой, 0..9.
	 */
	public static DSTUDHDomainParams getNamedInstance(int index)
	{
		return new DSTUDHDomainParams(DSTUSignParams.getNamedInstance(index));
	}

	/**
	 * Кофактор h = #E / n: порядок кривой ДСТУ 4145 равен 2n при A = 1 и 4n при A = 0.
	 */
	public int get_cofactor()
	{
		// Any A other than 1 is treated as A = 0 and gives cofactor 4.
		return getA().intValue() == 1 ? 2 : 4;
	}

	public byte[] getEncodedBP(boolean bCompress)
	{
		if (null == m_BasePoint) return null;
		return encodePoint(m_BasePoint, bCompress);
	}

	public byte[] encodePoint(ECPoint pt, boolean bCompress)
	{
		return new DSTUDHPublicKey(this, pt).getEncoded(bCompress);
	}

	public ECPoint decodePoint(byte[] data)
	{
		// Each coordinate takes ceil(m/8) bytes. For m = 163 that is 21 bytes, so an uncompressed
		// point is 1 + 42 bytes.
		int nLength = (m_Field.getM() + 7) / 8;
		ECFieldElement x = new ECFieldElement.F2m(m_Field, new BigInteger(1, java.util.Arrays.copyOfRange(data, 1, nLength + 1)));
		if (data[0] == 4)
		{
			ECFieldElement y = new ECFieldElement.F2m(m_Field, new BigInteger(1, java.util.Arrays.copyOfRange(data, nLength + 1, 2 * nLength + 1)));
			return new ECPoint.F2m(m_curve, x, y);
		}
		if (data[0] != 2 && data[0] != 3)
			throw new IllegalArgumentException("Неизвестный формат точки: " + data[0]);
		// With x = 0 the curve equation gives y^2 = B, so y = sqrt(B).
		if (x.toBigInteger().signum() == 0)
			return new ECPoint.F2m(m_curve, x, m_curve.getB().sqrt());
		// y = x*z, where z^2 + z = x + A + B/x^2 and the low bit of z is the low bit of the tag.
		ECFieldElement v = x.add(m_curve.getA()).add(m_curve.getB().multiply(x.square().invert()));
		// With a = 1 this solves z^2 + z = v. The second root is z + 1.
		ECFieldElement z = v.solveQuad(new ECFieldElement.F2m(m_Field, BigInteger.ONE), v);
		if (null == z)
			throw new IllegalArgumentException("Ошибка распаковки точки: квадратное уравнение не имеет решений.");
		// Both roots differ only in bit 0, so flipping that bit picks the root that matches the
		// tag.
		if (z.toBigInteger().testBit(0) != (data[0] == 3))
			z = z.incr();
		return new ECPoint.F2m(m_curve, x, z.multiply(x));
	}
}
