package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Клас для представлення об'єкту SafeContentsBag, закодованого у форматі ASN.1.
 *
 */
public class SafeContentsBag extends SafeBag {

	// SafeContents, що включений до об'єкту.
	protected SafeContents safeContents;

	/**
	 * Повернути об'єкт <code>SafeContentsBag</code>, який відповідає
	 * переданому ASN1Encodable.
	 *
	 * @param obj
	 * 			об'єкт з закодованими даними SafeBag
	 * @param attributes
	 *          атрибути
	 *
	 * @return об'єкт SafeContentsBag, що відповідає переданому.
	 */
	public static SafeContentsBag getInstance(DERObject obj, Collection<? extends Attribute> attributes) {
		try {
			// A null value gives null contents, and getValueObject would then throw; non-sequence
			// values are rewrapped as a SafeContentsBag format error.
			SafeContents safeContents = SafeContents.getInstance(obj);
			return new SafeContentsBag( safeContents, attributes );
		}
		catch ( IllegalArgumentException e ) {
			throw new IllegalArgumentException("Помилка у форматі SafeContentsBag.", e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SafeContentsBag bag = (SafeContentsBag)super.clone();
		// The nested contents are cloned so the two bags have separate bag lists; the bags inside
		// remain shared.
		bag.safeContents = (SafeContents)safeContents.clone();
		return bag;
	}

	/**
	 * Конструктор.
	 * @param safeContents SafeContents.
	 * @param attributes атрибути.
	 */
	public SafeContentsBag(SafeContents safeContents, Collection<? extends Attribute> attributes) {
		super(attributes);
		this.safeContents = safeContents;
	}

	/**
	 * Конструктор.
	 * @param safeContents SafeContents.
	 * @param attributes атрибути.
	 */
	public SafeContentsBag(SafeContents safeContents, DERSet attributes) {
		super(attributes);
		this.safeContents = safeContents;
	}

	/**
	 * Повернути ідентифікатор типу у вигляді ObjectIdentifier
	 * @return ObjectIdentifier, що ідентифікатор типу.
	 */
	@Override
	public ASN1ObjectIdentifier getBagId() {
		return PKCSObjectIdentifiers.safeContentsBag;
	}

	/**
	 * Повернути дані об'єкту у представленні DERObject.
	 * @return об'єкт DERObject з даними.
	 */
	@Override
	public DERObject getValueObject() {
		// The value is re-encoded from the current bag list on every call, so later edits to that
		// list show up here.
		return safeContents.getDERObject();
	}

	/**
	 * Повернути  SafeContents.
	 * @return SafeContents.
	 */
	public SafeContents getSafeContents() {
		return safeContents;
	}
}
