package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.pkcs.Attribute;

/**
 * Базовий клас об'єктів SafeBag.
 * <pre>
 * SafeBag ::= SEQUENCE {
 *     bagId          BAG-TYPE.&amp;id ({PKCS12BagSet}),
 *     bagValue       [0] EXPLICIT BAG-TYPE.&amp;Type({PKCS12BagSet}{&#64;bagId}),
 *     bagAttributes  SET OF PKCS12Attribute OPTIONAL }
 * </pre>
 */
public abstract class SafeBag extends ASN1Encodable implements Cloneable {

	// Атрибути об'єкту.
	protected List<Attribute> attributes;

	/**
	 * Конструктор без атрибутів.
	 */
	protected SafeBag() {
		this.attributes = new ArrayList<Attribute>();
	}

	/**
	 * Конструктор.
	 * @param attributes атрибути, може бути <code>null</code>.
	 */
	protected SafeBag(Collection<? extends Attribute> attributes) {
		// The collection is copied, so later changes to the caller's collection do not reach this
		// bag.
		this.attributes = (null == attributes) ? new ArrayList<Attribute>() : new ArrayList<Attribute>(attributes);
	}

	/**
	 * Конструктор.
	 * @param attributes атрибути, може бути <code>null</code>.
	 */
	protected SafeBag(DERSet attributes) {
		this.attributes = new ArrayList<Attribute>();
		if (null != attributes) {
			Enumeration<?> en = attributes.getObjects();
			while (en.hasMoreElements())
				this.attributes.add(Attribute.getInstance(en.nextElement()));
		}
	}

	/**
	 * Конструктор копіювання.
	 * @param right початковий об'єкт.
	 */
	protected SafeBag(SafeBag right) {
		this.attributes = new ArrayList<Attribute>(right.attributes);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SafeBag bag = (SafeBag)super.clone();
		// super.clone copies fields shallowly, so the list is duplicated to keep attribute changes
		// to the clone apart from the original. The Attribute objects themselves stay shared.
		bag.attributes = new ArrayList<Attribute>(attributes);
		return bag;
	}

	/**
	 * Повернути ідентифікатор типу.
	 * @return ідентифікатор типу.
	 */
	public abstract ASN1ObjectIdentifier getBagId();

	/**
	 * Повернути дані об'єкту (bagValue).
	 * @return дані об'єкту.
	 */
	public abstract DERObject getValueObject();

	/**
	 * Повернути тип об'єкту.
	 * @return тип об'єкту.
	 */
	public BagType getBagType() {
		return BagType.getInstance(getBagId());
	}

	/**
	 * Повернути атрибути об'єкту.
	 * @return атрибути, порожній список, якщо атрибути відсутні.
	 */
	public Collection<Attribute> getAttributes() {
		// This is a read-only view. Callers see later changes to the list but cannot modify it.
		return Collections.unmodifiableList(attributes);
	}

	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(getBagId());
		// bagValue is wrapped as [0] EXPLICIT, as the SafeBag syntax above requires.
		v.add(new DERTaggedObject(true, 0, getValueObject()));
		// An empty attribute set is left out, the field being optional.
		if (!attributes.isEmpty()) {
			ASN1EncodableVector vAttrs = new ASN1EncodableVector();
			for (Attribute attr : attributes)
				vAttrs.add(attr);
			// DER encodes SET OF elements in sorted order, so the written attribute order may
			// differ from the list order.
			v.add(new DERSet(vAttrs));
		}
		return new DERSequence(v);
	}
}
