package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Реализация PKCS #8 ShroudedKeyBag.
 * <p>Контейнер ключа может использоваться для хранения зашифрованного
 * закрытых ключей. Внутри {@link EncryptedPrivateKeyInfo}. Тип компонента
 * параметра для ассоциированных с {@code bagValue} данных имеет OID
 * {@link PKCSObjectIdentifiers#pkcs8ShroudedKeyBag}.
 * <pre>
 * PKCS8ShroudedKeyBag ::= EncryptedPrivateKeyInfo
 *
 * SafeBag ::= SEQUENCE {bagId BAG-TYPE,
 *     bagValue[0] EXPLICIT ANY DEFINED BY bagId,
 *     bagAttributes SET OF PKCS12Attribute OPTIONAL }
 *
 * </pre>
 */
public class PKCS8ShroudedKeyBag extends SafeBag
{
	/**
	 * Encrypted key as given; the constructors never decrypt or check it, so a malformed structure
	 * only surfaces when a caller uses it.
	 */
	protected EncryptedPrivateKeyInfo encryptedPrivateKey;

	/**
	 * Идентификатор локального ключа этого контейнера ключа. Инициализирован
	 * требованием.
	 */
	protected KeyIdentifier localKeyId;

	//********************************************************************
	// Фабрика
	//********************************************************************

	/**
	 * Извлекает значение {@code bag value} в виде {@link EncryptedPrivateKeyInfo}.
	 *
	 * @param derObj         Значение компонента ({@code bagValue})
	 *                       {@code SafeBag}, который интерпретируется
	 *                       в {@link EncryptedPrivateKeyInfo}.
	 * @param bagAttributes  Атрибуты компонента {@code SafeBag}.
	 * @return Завёрнутый объект в объект {@link PKCS8ShroudedKeyBag}.
	 */
	public static PKCS8ShroudedKeyBag getInstance(
										DERObject derObj,
										Collection<? extends Attribute> bagAttributes )
	{
		EncryptedPrivateKeyInfo encryptedPrivateKey =
				EncryptedPrivateKeyInfo.getInstance( derObj );

		// Attributes are passed through unchanged to SafeBag; the bag id is fixed by getBagId, not
		// taken from derObj.
		return new PKCS8ShroudedKeyBag( encryptedPrivateKey, bagAttributes );
	}

	/**
	 * Создаёт новый контейнер для ключа с известной {@code EncryptedPrivateKeyInfo}.
	 * <p>Содержимое {@link EncryptedPrivateKeyInfo} не проверяется.
	 *
	 * @param encryptedPrivateKey Зашифрованный закрытый ключ этого контейнера.
	 * @param bagAttributes       Атрибуты, записываемые в категорию атрибутов контейнера.
	 */
	public PKCS8ShroudedKeyBag(
							EncryptedPrivateKeyInfo encryptedPrivateKey,
							Collection<? extends Attribute> bagAttributes )
	{
		// Attribute handling, including the empty or null case, is left to SafeBag.
		super( bagAttributes );
		this.encryptedPrivateKey = encryptedPrivateKey;
	}

	/**
	 * Создаёт новый контейнер для ключа с известной {@code EncryptedPrivateKeyInfo}.
	 * <p>Содержимое {@link EncryptedPrivateKeyInfo} не проверяется.
	 *
	 * @param encryptedPrivateKey Зашифрованный закрытый ключ этого контейнера.
	 * @param bagAttributes       Атрибуты, записываемые в категорию атрибутов контейнера.
	 */
	public PKCS8ShroudedKeyBag(
							EncryptedPrivateKeyInfo encryptedPrivateKey,
							DERSet bagAttributes )
	{
		super( bagAttributes );
		this.encryptedPrivateKey = encryptedPrivateKey;
	}

	//********************************************************************
	// Методы
	//********************************************************************

	/**
	 * Возвращает тип категории {@link PKCSObjectIdentifiers#pkcs8ShroudedKeyBag}.
	 *
	 * @return {@code pkcs8ShroudedKeyBag}
	 *         {@link PKCSObjectIdentifiers#pkcs8ShroudedKeyBag}.
	 */
	@Override
	public ASN1ObjectIdentifier getBagId()
	{
		// Constant regardless of content, so every instance of this class is written as a
		// pkcs8ShroudedKeyBag.
		return PKCSObjectIdentifiers.pkcs8ShroudedKeyBag;
	}

	/**
	 * Возвращает поле {@code bagValue} структуры {@link SafeBag}.
	 *
	 * @return Зашифрованный закрытый ключ {@link EncryptedPrivateKeyInfo}.
	 */
	@Override
	public DERObject getValueObject()
	{
		// Re-encodes on each call, so the bagValue always reflects the stored
		// EncryptedPrivateKeyInfo object.
		return encryptedPrivateKey.toASN1Object();
	}

	/**
	 * Получает зашифрованный закрытый ключ, который содержит этот контейнер.
	 *
	 * @return Зашифрованный закрытый ключ, который содержит этот контейнер.
	 */
	public EncryptedPrivateKeyInfo getEncryptedPrivateKey()
	{
		return encryptedPrivateKey;
	}

	/**
	 * Получает идентификатор локального ключа, связанный с этим контейнером
	 * ключа, если таковой имеется.
	 *
	 * @return <p>Идентификатор локального ключа (localKeyId)  или {@code null},
	 *         если идентификатор ключа не был присвоен.</p>
	 *         <p>Вычисления производятся первым требованием.</p>
	 */
	public KeyIdentifier getLocalKeyId()
	{
		// Проверка поля локального идентификатора на его инициализацию.
		if ( null == localKeyId )
		{
			// Если ключ не был проинициализирован, то синхронизируемся для
			// его инициализации (двойная проверка).
			synchronized (this)
			{
				// Защита инициализации поля локального идентификатора
				// от повторного измения в промежутке между начальной его
				// проверкой и синхронизацией.
				if ( null == localKeyId )
				{
					// The lookup runs at most once per instance while localKeyId stays non-null;
					// if PKCS12Utils.getLocalKeyId returns null, every later call repeats the
					// lookup under the lock.
					localKeyId = PKCS12Utils.getLocalKeyId( getAttributes() );
					return localKeyId;
				}
			}
		}

		// Предоставление ключа, полученного ранее или же инициализированного
		// данной функцией.
		return localKeyId;
	}

//-----------------------------------------------------------------------
}
