package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Клас для представлення об'єкту SecretBag, закодованого у форматі ASN.1.
 * <p>
 * Тут:<br/>
 * SecretBag ::= SEQUENCE {<br/>
 *      secretTypeId OBJECT IDENTIFIER,<br/>
 *		secretValue [0] EXPLICIT ANY DEFINED BY secretTypeId<br/>
 * }
 * </p>
 * <p>
 * Поле secretTypeId --- ідентифікатор типу даних, що включені до SecretBag, а
 * поле secretValue --- самі дані.
 * </p>
 *
 */
public class SecretBag extends SafeBag {
	// Тип секрету.
	protected DERObjectIdentifier secretTypeId;

	// Секрет.
	protected ASN1Encodable secret;

	/**
	 * Повернути об'єкт <code>SecretBag</code>, який відповідає
	 * переданому ASN1Encodable.
	 *
	 * @param obj
	 * 			об'єкт з закодованими даними SafeBag
	 * @param attributes
	 *          атрибути
	 *
	 * @return об'єкт SecretBag, що відповідає переданому.
	 */
	public static SecretBag getInstance(DERObject obj, Collection<? extends Attribute> attributes) {
		// A null value is not a sequence and reaches the final throw, where calling getClass on it
		// raises a NullPointerException instead of IllegalArgumentException.
		if ( obj instanceof ASN1Sequence ) {
			ASN1Sequence seq = (ASN1Sequence)obj;
			// The layout is exactly secretTypeId and [0] secretValue; there is no optional
			// element.
			if ( seq.size() != 2 )
				throw new IllegalArgumentException("SecretBag: неприпустимий формат - " +
						"довжина SEQUENCE "+seq.size());
			try {
				DERObjectIdentifier secretTypeId = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
				// Only the tag number is checked here; unlike the outer SafeBag parse, explicit
				// versus implicit tagging and emptiness are not checked.
				ASN1TaggedObject tagged = DERTaggedObject.getInstance(seq.getObjectAt(1));
				if ( tagged.getTagNo() != 0 )
					throw new IllegalArgumentException("SecretBag: помилка у форматі. tag="+tagged.getTagNo());
				// The secret is kept as the tagged object's inner value, and getValueObject
				// re-wraps it as explicit [0], so decoding and then encoding keeps the same
				// layout.
				return new SecretBag( secretTypeId, tagged.getObject(), attributes );
			}
			catch ( IllegalArgumentException e ) {
				throw new IllegalArgumentException("SecretBag: помилка у форматі.", e);
			}
		}
		throw new IllegalArgumentException("SecretBag: непідтримуваний тип об'єкту: "+
				obj.getClass().getName());
	}


	/**
	 * Конструктор копіювання.
	 * @param right початковий об'єкт.
	 */
	public SecretBag(SecretBag right) {
		// The copy constructor shares the type identifier and the secret object with the source;
		// neither is duplicated.
		super(right);
		this.secretTypeId = right.secretTypeId;
		this.secret = right.secret;
	}

	/**
	 * Конструктор для створення об'єкту.
	 * @param secretTypeId ідентифікатор типу секрету
	 * @param secret секрет
	 * @param attributes атрибути
	 */
	public SecretBag(DERObjectIdentifier secretTypeId, ASN1Encodable secret, Collection<? extends Attribute> attributes) {
		super( attributes );
		this.secretTypeId = secretTypeId;
		this.secret = secret;
	}

	/**
	 * Конструктор для створення об'єкту.
	 * @param secretTypeId ідентифікатор типу секрету
	 * @param secret секрет
	 * @param attributes атрибути
	 */
	public SecretBag(DERObjectIdentifier secretTypeId, ASN1Encodable secret, DERSet attributes) {
		super( attributes );
		this.secretTypeId = secretTypeId;
		this.secret = secret;
	}

	/**
	 * Конструктор для створення об'єкту.
	 * @param secretTypeId ідентифікатор типу секрету
	 * @param secret секрет
	 */
	public SecretBag(DERObjectIdentifier secretTypeId, ASN1Encodable secret) {
		// With no attributes argument, this uses the superclass constructor that takes no
		// attributes.
		super();
		this.secretTypeId = secretTypeId;
		this.secret = secret;
	}

	/**
	 * Повернути ідентифікатор типу у вигляді ObjectIdentifier
	 * @return ObjectIdentifier, що ідентифікатор типу.
	 */
	@Override
	public ASN1ObjectIdentifier getBagId() {
		return PKCSObjectIdentifiers.secretBag;
	}

	/**
	 * Повернути дані об'єкту у представленні DERObject.
	 * @return об'єкт DERObject з даними.
	 */
	@Override
	public DERObject getValueObject() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(secretTypeId);
		// The explicit tag matches the [0] EXPLICIT secretValue in the ASN.1 definition above.
		v.add(new DERTaggedObject(true, 0, secret));
		return new DERSequence(v);
	}

	/**
	 * Повернути ідентифікатор типу секрету.
	 * @return ObjectIdentifier, що ідентифікатор типу секрету.
	 */
	public DERObjectIdentifier getSecretTypeId() {
		return secretTypeId;
	}

	/**
	 * Повернути секрет.
	 * @return секрет.
	 */
	public ASN1Encodable getSecret() {
		return secret;
	}
}
