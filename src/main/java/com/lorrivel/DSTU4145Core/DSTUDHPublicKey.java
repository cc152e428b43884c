package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECFieldElement;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * Контейнер для открытого ключа ДСТУ ДХ
 *
 */
public class DSTUDHPublicKey implements DSTUDHKey, PublicKey, Cloneable
{
	private static final long serialVersionUID = 1L;

	protected DSTUDHDomainParams m_params; // DH system parameters
	protected ECPoint m_ptPubKey; // Public key

	/**
	 * Конструктор открытого ключа
	 *
	 * @param params Параметры ДСТУ ДХ
	 * @param pubKey Открытый ключ
	 * @param bCheck Необходимость проверки корректности ключа
	 * @throws java.security.InvalidKeyException Неправильно задан открытый ключ
	 */
	public DSTUDHPublicKey(DSTUDHDomainParams params, DSTUPoint pubKey, boolean bCheck) throws InvalidKeyException
	{
		// Сохранение ссылки на параметры
		m_params=params;

		// Сохранение открытого ключа, если params и pubKey не нулевые
		if ((null==params)||(null==pubKey))
		{
			throw new InvalidKeyException("Ключ или параметры не могут быть нулевыми");
		}
		// The point is decoded through the params, so pubKey may be in either compressed or
		// uncompressed form as decodePoint accepts.
		m_ptPubKey=params.decodePoint(pubKey);

		// Проверка открытого ключа, если bCheck == true
		if (bCheck)
		{
			// Validation is optional; callers accepting keys from outside should pass true.
			if (!verify())
			{
				throw new InvalidKeyException("Недопустимый открытый ключ. nQ != O");
			}
		}
	}

	/**
	 * Конструктор открытого ключа
	 *
	 * @param params Параметры ДСТУ ДХ
	 * @param pubKey Открытый ключ
	 * @param bCheck Необходимость проверки корректности ключа
	 * @throws java.security.InvalidKeyException Неправильно задан открытый ключ
	 */
	public DSTUDHPublicKey(DSTUDHDomainParams params, byte[] pubKey, boolean bCheck) throws InvalidKeyException
	{
		// Сохранение ссылки на параметры
		m_params=params;

		// Сохранение открытого ключа, если params и pubKey не нулевые
		if ((null==params)||(null==pubKey))
		{
			throw new InvalidKeyException("Ключ или параметры не могут быть нулевыми");
		}
		m_ptPubKey=params.decodePoint(pubKey);

		// Проверка открытого ключа, если bCheck == true
		if (bCheck)
		{
			if (!verify())
			{
				throw new InvalidKeyException("Недопустимый открытый ключ. nQ != O");
			}
		}
	}

	/**
	 * Конструктор копии открытого ключа
	 *
	 * @param right - исходный объект
	 */
	public DSTUDHPublicKey(DSTUDHPublicKey right)
	{
		m_params=right.m_params;
		// Shares the params and point objects with the source.
		m_ptPubKey=right.m_ptPubKey;
	}
	
	/**
	 * Конструктор копии открытого ключа
	 *
	 * @param right - исходный объект
	 */
	public DSTUDHPublicKey(DSTUPublicKey right)
	{
		m_params = new DSTUDHDomainParams(right.getParams());
		m_ptPubKey = right.m_ptPubKey;
	}
	
	/**
	 * Leaves both fields null, so every other method fails until a subclass sets them.
	 */
	protected DSTUDHPublicKey()
	{
		m_params = null;
		m_ptPubKey = null;
	}
	
	public DSTUDHPublicKey(DSTUDHDomainParams params, ECPoint pub_key)
    {
        m_params = new DSTUDHDomainParams(params);
        m_ptPubKey = pub_key;
    }

	public Object clone()
	{
		// The copying constructor gives the clone its own parameter object but the same point.
		return new DSTUDHPublicKey(m_params, m_ptPubKey);
	}

	public DSTUDHDomainParams getParams()
	{
		return m_params;
	}

	public DSTUPoint getPublicKey(boolean bCompress)
	{
		DSTUPoint pt;
		if (bCompress)
		{
			// Compression is delegated to the params, unlike getEncoded(true) which compresses
			// here.
			pt=m_params.encodePoint(m_ptPubKey);
		}
		else
		{
			pt=new DSTUPoint(m_ptPubKey.getX().toBigInteger(), m_ptPubKey.getY().toBigInteger());
		}

		return pt;
	}

	public String getAlgorithm()
	{
		return m_params.getAlgorihtm();
	}

	public String getFormat()
	{
		return "RAW";
	}

	public byte[] getEncoded()
	{
		return getEncoded(true);
	}

	/**
	 * Uncompressed form is 0x04 || X || Y, each ceil(m/8) bytes; compressed is one tag byte plus
	 * X.
	 */
	public byte[] getEncoded(boolean compressed)
	{
		// Вычисления длины открытого ключа
		int minLength=(((m_params.getField().getM()+7) & ~7)/8);

		if (!compressed)
		{
			byte out[] = new byte[minLength*2+1];
			PLYUtils.fillArray(out, 0, out.length, (byte)0);

			// Конвертация открытого ключа в массив байтов
			if (m_ptPubKey.getX().toBigInteger().compareTo(BigInteger.ZERO) != 0 && !m_ptPubKey.isInfinity()) {
				byte temp[] = PLYUtils.BigIntegerToBigBytes(m_ptPubKey.getX().toBigInteger());
				if (temp.length > minLength) {
					throw new RuntimeException("Внутренняя ошибка! Длина открытого ключа превышает допустимую.");
				}
				// The +1 skips the tag byte so X ends exactly at index minLength.
				System.arraycopy(temp, 0, out, minLength-temp.length+1, temp.length);

				temp = PLYUtils.BigIntegerToBigBytes(m_ptPubKey.getY().toBigInteger());
				if (temp.length > minLength) {
					throw new RuntimeException("Внутренняя ошибка! Длина открытого ключа превышает допустимую.");
				}
				System.arraycopy(temp, 0, out, minLength*2-temp.length+1, temp.length);
				out[0] = 4;
				return out;
			} else {
				PLYUtils.fillArray(out, 1, out.length, (byte)0);
				out[0] = 4;
				return out;
			}		
		}

		ECFieldElement x=m_ptPubKey.getX();
		ECFieldElement y=m_ptPubKey.getY();

		// For a binary curve the tag bit is taken from y/x, not from y; this needs x != 0, since
		// inverting zero has no result.
		y=y.multiply(x.invert()); // compressed = y/x

		// The tag is 2 when bit 0 of y/x is clear, 3 when set.
		int lsb=y.toBigInteger().testBit(0) == false?2:3;

		// Массив для хранения открытого ключа
		byte out[]=new byte[minLength+1];

		// Сборка сжатого представления открытого ключа
		byte byX[] = PLYUtils.BigIntegerToBigBytes(x.toBigInteger());
		// X is not length-checked here, unlike the uncompressed path.
		System.arraycopy(byX, 0, out, minLength-byX.length+1, byX.length);

		out[0]=(byte)lsb;

		return out;
	}

	public ECPoint toECPoint()
	{
		return m_ptPubKey;
	}

	public boolean equals(Object o)
	{
		if (o==this)
		{
			return true;
		}
		if (!(o instanceof DSTUDHPublicKey))
		{
			return false;
		}

		DSTUDHPublicKey p=(DSTUDHPublicKey)o;

		// Проверка на идентичность параметров
		if (!m_params.equals(p.getParams()))
		{
			return false;
		}

		// Проверка на совпадение открытых ключей
		return m_ptPubKey.equals(p.m_ptPubKey);
	}
	
	/**
	 * A valid key satisfies n·Q = O, meaning Q lies in the subgroup of order n.
	 */
	public boolean verify()
    {
		// nQ = O
		ECPoint ptTemp = m_ptPubKey.multiply(m_params.getBasePointOrder());
		
		if (!ptTemp.isInfinity())
        {
            return false;
        }
		
        return true;
    }

	public String toString()
	{
		return m_ptPubKey.toString();
	}
}
