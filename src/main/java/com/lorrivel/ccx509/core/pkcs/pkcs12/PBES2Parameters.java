package com.lorrivel.ccx509.core.pkcs.pkcs12;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * {@link PBES2Parameters} – последовательность, описывающая параметры
 * схемы шифрования PBES2.
 * <pre>
 * PBES2Params ::= SEQUENCE {
 *     keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
 *     encryptionScheme AlgorithmIdentifier {{PBES2-Encs}} }
 * </pre>
 */
public class PBES2Parameters extends ASN1Encodable
{
	protected AlgorithmIdentifier kdf;
	protected AlgorithmIdentifier encryptionScheme;

	//********************************************************************
	// Фабрика
	//********************************************************************

	/**
	 * Возвращает экземпляр {@link PBES2Parameters} для переданного значения.
	 * Поддерживаемые типы:
	 *
	 * <ul>
	 * <li>{@link ASN1Sequence}</li>
	 * <li>{@link PBES2Parameters}</li>
	 * <li>{@code null}</li>
	 * </ul>
	 * Для остальных типов выбрасывается {@link IllegalArgumentException}.
	 *
	 * @param obj Объект для анализа.
	 * @return Фабрика создаст новый экземпляр {@link PBES2Parameters}, если
	 *         полученное значение является {@link ASN1Sequence}. Если же это
	 *         значение уже имеет тип {@link PBES2Parameters}, то оно будет
	 *         приведено к нему и возвращено. В том случае если объект пуст,
	 *         {@code null}.
	 */
	public static PBES2Parameters getInstance(Object obj)
	{
		// Null maps to null so that an absent optional field can be passed straight through
		// without a check by the caller.
		if ( null == obj )
			return null;

		// An existing instance is returned as is, not copied, so callers share the same object.
		if ( obj instanceof PBES2Parameters )
			return (PBES2Parameters)obj;

		if ( obj instanceof ASN1Sequence )
			return new PBES2Parameters((ASN1Sequence)obj);

		// Any other type, including an already decoded non-sequence primitive, is reported by its
		// class name.
		throw new IllegalArgumentException(
				"Непідтримуваний об'єкт у фабриці: " +
				obj.getClass().getName() );
	}

	/**
	 * Создаёт экземпляр {@link PBES2Parameters} с предоставленными алгоритмом
	 * вывода ключа и алгоритмом шифрования.
	 *
	 * @param kdf {@link AlgorithmIdentifier}, определяющий алгоритм
	 *            получения ключа.
	 * @param encryptionScheme {@link AlgorithmIdentifier}, определяющий
	 *                         алгоритм шифрования.
	 */
	public PBES2Parameters(
					AlgorithmIdentifier kdf,
					AlgorithmIdentifier encryptionScheme )
	{
		// Null is not rejected here, but toASN1Object adds both fields to the vector, so both
		// should be set before encoding.
		this.kdf = kdf;
		this.encryptionScheme = encryptionScheme;
	}

	/**
	 * Собирает {@link PBES2Parameters} из переданной {@link ASN1Sequence}.
	 *
	 * @param seq Последовательность, формируемая из данных.
	 */
	public PBES2Parameters( ASN1Sequence seq )
	{
		// PBES2-params has exactly two components; a shorter or longer sequence is rejected before
		// any element is read, so getObjectAt cannot go out of range.
		if ( seq.size() != 2 )
			throw new IllegalArgumentException(
					"Структура парметров PBES2 должна содержать " +
					"два элемента." );

		//***********************************************************
		// Извлекаем алгоритм вывода ключа и алгоритм шифрования
		//***********************************************************

		kdf = AlgorithmIdentifier.getInstance( seq.getObjectAt( 0 ) );
		encryptionScheme = AlgorithmIdentifier.getInstance(
				seq.getObjectAt( 1 ) );
	}

	//********************************************************************
	// ASN 1
	//********************************************************************

	/**
	 *  Возвращает KeyDerivationFunc из этих параметров.
	 *
	 * @return KeyDerivationFunc.
	 */
	public AlgorithmIdentifier getKeyDerivationFunc()
	{
		return kdf;
	}

	/**
	 *  Возвращает EncryptionScheme из этих параметров.
	 *
	 * @return EncryptionScheme.
	 */
	public AlgorithmIdentifier getEncryptionScheme()
	{
		return encryptionScheme;
	}

	/**
	 * Получает объект {@link DERObject} данного представления, т.е. ASN.1 DER.
	 *
	 * @return Получаемый
	 *         {@link ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()}
	 *         компонент узла в виде {@link DERSequence}.
	 */
	@Override
	public DERObject toASN1Object()
	{
		// Order matters: the key derivation function must come first and the encryption scheme
		// second, matching the parsing in the sequence constructor.
		ASN1EncodableVector	v = new ASN1EncodableVector();
		v.add( kdf );
		v.add( encryptionScheme );
		return new DERSequence( v );
	}

//-----------------------------------------------------------------------
}
