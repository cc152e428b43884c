package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * KeyBag: незашифрований особистий ключ.
 * <pre>
 * KeyBag ::= PrivateKeyInfo
 * </pre>
 */
public class PrivateKeyBag extends SafeBag {

	// Особистий ключ.
	protected PrivateKeyInfo privateKeyInfo;

	/**
	 * Повернути об'єкт <code>PrivateKeyBag</code>, який відповідає переданому bagValue.
	 *
	 * @param obj bagValue
	 * @param attributes атрибути
	 * @return об'єкт PrivateKeyBag.
	 * @throws IllegalArgumentException при помилці у форматі.
	 */
	public static PrivateKeyBag getInstance(DERObject obj, Collection<? extends Attribute> attributes) {
		// Only an IllegalArgumentException from PrivateKeyInfo is rewrapped with a KeyBag message,
		// and the original exception is kept as the cause.
		try {
			return new PrivateKeyBag( PrivateKeyInfo.getInstance(obj), attributes );
		}
		catch ( IllegalArgumentException e ) {
			throw new IllegalArgumentException("Помилка у форматі KeyBag.", e);
		}
	}

	/**
	 * Конструктор.
	 * @param privateKeyInfo особистий ключ.
	 * @param attributes атрибути, може бути <code>null</code>.
	 */
	public PrivateKeyBag(PrivateKeyInfo privateKeyInfo, Collection<? extends Attribute> attributes) {
		super(attributes);
		// privateKeyInfo is not checked for null here. getValueObject and the bag's encoding need
		// it to be non-null.
		this.privateKeyInfo = privateKeyInfo;
	}

	@Override
	public ASN1ObjectIdentifier getBagId() {
		return PKCSObjectIdentifiers.keyBag;
	}

	@Override
	public DERObject getValueObject() {
		// The bag value is encoded from the held PrivateKeyInfo object each time this is called.
		return privateKeyInfo.getDERObject();
	}

	/**
	 * Повернути особистий ключ.
	 * @return особистий ключ.
	 */
	public PrivateKeyInfo getPrivateKeyInfo() {
		return privateKeyInfo;
	}
}
