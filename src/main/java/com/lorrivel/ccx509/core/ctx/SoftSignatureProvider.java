package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Класс для выработки и проверки ЕЦП без использования специального аппаратного обеспечения.
 * P10 и другие взаимодействия с внешним миром в данный класс не входят.
 *
 */
public class SoftSignatureProvider implements SignatureProvider
{
	// Содержит информацию об используемом алгоритме ЕЦП.
	protected final ASN1ObjectIdentifier sigAlgOid;
	// Содержит непосредственно объект для создания, проверки
	protected Signature engine;

	// Закрытый ключ ЕЦП, для выработки
	protected PrivateKey private_key;

	// Открытый ключ ЕЦП, для проверки
	protected PublicKey public_key;

	// Идентификатор ключа
	protected KeyIdentifier key_id;


	/////////////////////////////////////
	// Создание контекста ЕЦП для выработки.


	public SoftSignatureProvider(CryptoConfig cryptoConfig,
			ASN1ObjectIdentifier sigAlgOid, PrivateKey private_key, KeyIdentifier key_id) throws CCX509UnsupportedAlgorithmException
	{
		this.private_key = private_key;
		this.key_id = key_id;
		try
		{
			// With a null OID the algorithm is derived from the key; a given OID is normalized
			// through fixSigAlgOid first.
			if (null == sigAlgOid) // Если не задано, вычисляем по ключу
			{
				sigAlgOid = cryptoConfig.getSigAlgOidFromKey(private_key, true);
			}
			else
			{
				sigAlgOid = cryptoConfig.fixSigAlgOid(sigAlgOid);
			}
			this.sigAlgOid = sigAlgOid;

			// Проверяем, что все совпадает
			String sigAlgName = JCEHelper.sigAlgOidToName(sigAlgOid);
			String sigAlgNameFromKey = cryptoConfig.getSigAlgNameFromKey(private_key);
			String sigPartAlgName = JCEHelper.parseSigAlgName(sigAlgName).getSigPartAlgName();
			String sigPartAlgNameFromKey = JCEHelper.parseSigAlgName(sigAlgNameFromKey).getSigPartAlgName();
			// Compares only the signature part of the names, so the requested OID may differ from
			// the key's default in other parts as long as the signature part matches, case
			// ignored.
			if (!sigPartAlgName.equalsIgnoreCase(sigPartAlgNameFromKey))
			{
				throw new CCX509UnsupportedAlgorithmException(String.format("Затребуваний алгоритм ЦП '%s' не сумісний з алгоритмом особистого ключа '%s'.", sigPartAlgName, sigPartAlgNameFromKey));
			}

			// делаем сигнатуру для установленного алгоритма
			engine = Signature.getInstance(sigAlgOid.getId());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CCX509UnsupportedAlgorithmException(e);
		}
		// Calls initSign, because private_key is set; a key the engine rejects surfaces as
		// IllegalStateException.
		reset();
	}

	public SoftSignatureProvider(CryptoConfig cryptoConfig,
			ASN1ObjectIdentifier sigAlgOid, PublicKey public_key, KeyIdentifier key_id) throws CCX509UnsupportedAlgorithmException
	{
		this.public_key = public_key;
		this.key_id = key_id;
		try
		{
			if (null == sigAlgOid)
			{
				sigAlgOid = cryptoConfig.getSigAlgOidFromKey(public_key, true);
			}
			else
			{
				sigAlgOid = cryptoConfig.fixSigAlgOid(sigAlgOid);
			}
			this.sigAlgOid = sigAlgOid;
			// делаем сигнатуру для установленного алгоритма
			engine = Signature.getInstance(sigAlgOid.getId());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CCX509UnsupportedAlgorithmException(e);
		}
		// Here private_key is null, so reset always initializes for verification; a null public
		// key fails in initVerify.
		reset();
	}

	public SoftSignatureProvider(CryptoConfig cryptoConfig,
			ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException
	{
		// cert must be non-null; its subject key id becomes the context's key id.
		this(cryptoConfig, sigAlgOid, cert.getPublicKey(), cert.getSubjectKeyId());
	}


	/////////////////////////////////////////////

	private void initSign()
	{
		try
		{
			this.engine.initSign(private_key);
		}
		catch (InvalidKeyException e)
		{
			DebugHelper.println("SofSignatureProvider: exception");
			DebugHelper.println(e);
			// Wrapped as unchecked, because reset() and the constructors declare no key exception.
			throw new IllegalStateException(e);
		}
	}

	private void initVerify()
	{
		try
		{
			this.engine.initVerify(public_key);
		}
		catch (InvalidKeyException e)
		{
			DebugHelper.println("SofSignatureProvider: exception");
			DebugHelper.println(e);
			throw new IllegalStateException(e);
		}
	}

	//////////////////////////////////////

	/**
	 * @return идентификатор текущего ключа, ассоциированного с контекстом ЕЦП
	 */
	@Override
	public KeyIdentifier getKeyId()
	{
		return key_id;
	}


	/**
	 * Добавление данных для обработки алгоритмом ЕЦП.
	 * @param data массив данных, которые нужно подписать
	 * @param offset смещение от начала массива
	 * @param size количество байт, используемых для вычисления ЕЦП
	 */
	@Override
	public void update(byte[] data, int offset, int size)
	{
		try
		{
			engine.update(data, offset, size);
		}
		catch (SignatureException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Добавление данных для обработки алгоритмом ЕЦП.
	 * @param data массив данных, которые нужно подписать, за исключением ранее переданных
	 * с помощью вызова  update
	 */
	@Override
	public void update(byte[] data)
	{
		try
		{
			// data must be non-null; the whole array is fed.
			engine.update(data, 0, data.length);
		}
		catch (SignatureException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Добавление данных для обработки алгоритмом ЕЦП.
	 * @param data байт, данные, которые нужно подписать
	 */
	@Override
	public void update(byte data)
	{
		try
		{
			engine.update(data);
		}
		catch (SignatureException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Добавление данных для обработки алгоритмом ЕЦП.
	 * Он использует метод getDEREncoded() для преобразования структуры в ДЕР-кодировку.
	 * @param obj объект, данные которого (в ДЕР-кодировке) используются для вычисления ЕЦП
	 */
	@Override
	public void update(ASN1Encodable obj)
	{
		// Feeds the DER encoding, so signatures cover a canonical form of the structure.
		byte[] data = obj.getDEREncoded();

		update(data);
	}

	/**
	 * По обработанным данным создает ЕЦП
	 * @return ЕЦП. В процессе создания ЕЦП контекст обнуляется.
	 * @throws CCX509SignatureException При некорректной работе алгоритма ЕЦП.
	 * @invariant != null
	 */
	@Override
	public byte[] sign() throws CCX509SignatureException
	{
		// проверяем, был ли проинициализирован для вычисления ЕЦП
		if (null == private_key)
		{
			throw new IllegalStateException("SoftSignatureProvider: Контекст ЕЦП не був ініціализован для вироблення підпису.");
		}

		try
		{
			// вычисляем полученной данных ЦП
			byte[] signature = engine.sign();
			return signature;
		}
		catch (SignatureException e)
		{
			throw new CCX509SignatureException(e);
		}
	}

	/**
	 * Проверке по обработанным данным ЕЦП
	 * @param signature байты подписи (формата определяются алгоритмом)
	 * @return true, если ЦП верная, иначе false
	 * @throws CCX509SignatureException При некорректной работе алгоритма ЕЦП.
	 */
	@Override
	public boolean verify(byte[] signature) throws CCX509SignatureException
	{
		final String methodName = "SoftSignatureProvider.verify: ";

		if (null == public_key)
		{
			// Reached when the context was built for verifying but no public key was given.
			throw new IllegalStateException(methodName + "Контекст ЕЦП не був ініціализован для перевірки підпису.");
		}

		try
		{
			// A malformed signature becomes CCX509SignatureException, while a well-formed but
			// wrong one just returns false.
			boolean sigValid = engine.verify(signature);
			return sigValid;
		}
		catch (SignatureException e)
		{
			DebugHelper.println(methodName + "помилка при перевірці підпису: " + e.getLocalizedMessage());
			DebugHelper.println(e);
			throw new CCX509SignatureException("Помилка у форматі первіряємого цифрового підпису: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Сбрасывает контекст ЕЦП. Все ранее добавленные данные для вычисления ЕЦП, необратимо удаляются.
	 */
	@Override
	public void reset()
	{
		// Reinitializing with the same key discards any data already passed to update.
		if (null != private_key)
		{
			initSign();
		}
		else
		{
			initVerify();
		}

	}

	/**
	 * Возвращает объект, определяющий алгоритм ЕЦП.
	 * @return объект, определяющий алгоритм ЕЦП. Не может быть равен null
	 */
	@Override
	public ASN1ObjectIdentifier getSigAlgorithmOid()
	{
		return sigAlgOid;
	}


	/**
	 * Всегда возвращает null.
	 */
	@Override
	public KeyMediaProvider getKeyMedia()
	{
		// This provider is not tied to any key media.
		return null;
	}
}
