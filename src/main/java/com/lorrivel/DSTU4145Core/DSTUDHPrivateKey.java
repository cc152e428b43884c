package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECFieldElement;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Контейнер для секретного ключа ДСТУ ДХ
 *
 */
public class DSTUDHPrivateKey implements DSTUDHKey, PrivateKey, Cloneable
{
	private static final long serialVersionUID = 9161675268865185062L;

	protected DSTUDHDomainParams m_params;
	protected ECFieldElement m_priKey;

	/**
	 * Конструктор секретного ключа ДСТУ ДХ
	 *
	 * @param params Параметры ДСТУ ДХ
	 * @param priKey Значение секретного ключа
	 * @throws java.security.InvalidKeyException Неправильно задан секретный ключ
	 */
	public DSTUDHPrivateKey(DSTUDHDomainParams params, BigInteger priKey) throws InvalidKeyException
	{
		// The key is stored as a field element of GF(2^m) built from the field's m and reduction
		// exponents, so its integer value comes back through toBigInteger().
		m_params = params; // Сохранение ссылки на параметры

		// Сохранение значения ключа
		m_priKey=new ECFieldElement.F2m(params.getField().getM(), params.getField().getK3(), params.getField().getK2(), params.getField().getK1(), priKey);

		// Проверка, что секретный ключ лежит в пределах 0 < priKey < n,
		// где n - порядок базовой точки

		// Если priKey <= 0,
		if (priKey.compareTo(BigInteger.ZERO) <= 0)
		{
			// Генерация исключения
			throw new InvalidKeyException("Значение секретного ключа должно быть больше 0");
		}

		// Если priKey >= n,
		if (priKey.compareTo(params.m_BasePointOrder) >= 0)
		{
			// Генерация исключения
			throw new InvalidKeyException("Значение секретного ключа должно быть меньше порядка базовой точки");
		}
	}

	/**
	 * Конструктор копии секретного ключа
	 *
	 * @param right - исходный объект
	 */
	public DSTUDHPrivateKey(DSTUDHPrivateKey right)
	{
		m_params = right.m_params;
		// Shares the same params and field element objects with the source key, not copies.
		m_priKey = right.m_priKey;
	}
	
	/**
	 * Конструктор из секретного ключа ДСТУ
	 *
	 * @param right - исходный объект
	 */
	public DSTUDHPrivateKey(DSTUPrivateKey right)
	{
		// Converts the signature domain parameters to DH parameters while sharing the field
		// element.
		m_params = new DSTUDHDomainParams(right.getParams());
		m_priKey = right.m_priKey;
	}
	
	public DSTUDHPrivateKey(DSTUDHDomainParams params, ECFieldElement pri_key)
	{
		m_params = new DSTUDHDomainParams(params);
		m_priKey = pri_key;
	}

	public Object clone()
	{
		// Goes through the constructor that copies params, so the clone gets its own parameter
		// object but the same key element.
		return new DSTUDHPrivateKey(m_params, m_priKey);
	}

	public DSTUDHDomainParams getParams()
	{
		return m_params;
	}

	public BigInteger getPrivateKey()
	{
		return m_priKey.toBigInteger();
	}

	public String getAlgorithm()
	{
		return m_params.getAlgorihtm();
	}

	public String getFormat()
	{
		return "RAW";
	}

	/**
	 * Output is a fixed-width big-endian value of ceil(m/8) bytes, left-padded with zeros; m = 163
	 * gives (170 & ~7)/8 = 21 bytes.
	 */
	public byte[] getEncoded()
	{
		// Вычисления длины закрытого ключа
		int nLenByte=(((m_params.getField().getM()+7) & ~7)/8);

		// Массив для хранения закрытого ключа
		byte byPriKey[]=new byte[nLenByte];

		// Конвертация закрытого ключа в массив байтов
		byte temp[]= PLYUtils.BigIntegerToBigBytes(m_priKey.toBigInteger());

		// Проверка, что ключ не длиннее допустимого
		if (temp.length>nLenByte)
		{
			// Генерация исключения
			throw new RuntimeException("Внутренняя ошибка! Длина секретного ключа превышает допустимую.");
		}

		// Заполнение закрытого ключа нулями
		PLYUtils.fillArray(byPriKey, 0, nLenByte-temp.length, (byte)0);

		// Запись секретного ключа
		System.arraycopy(temp, 0, byPriKey, nLenByte-temp.length, temp.length);

		return byPriKey;
	}

	public boolean equals(Object o)
	{
		if (o==this) return true;
		if (!(o instanceof DSTUDHPrivateKey)) return false;

		DSTUDHPrivateKey p=(DSTUDHPrivateKey)o;

		// Проверка на совпадение параметров
		if (!m_params.equals(p.getParams())) return false;

		// Проверка закрытых ключей на совпадение
		return m_priKey.equals(p.m_priKey);
	}
	
	public DSTUDHPublicKey calculate_public()
    {
    	// Recomputes Q = d·P with no negation, matching the DH key pair generator.
    	ECPoint pt = m_params.getBasePointEC().multiply(m_priKey.toBigInteger());
    	return new DSTUDHPublicKey(m_params, pt); 
    }
    
    /**
     * True only if the given public key is exactly d·P for this private key.
     */
    public boolean verify(DSTUDHPublicKey pubKey)
    {
    	ECPoint pt = calculate_public().toECPoint();
        
        if (pt.equals(pubKey.toECPoint()) )
        {
            return true;
        }
        
        return false;
    }


	public String toString()
	{
		return "DSTUDHPrivateKey";
	}
}
