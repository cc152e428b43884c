/*
 * Turns a decoded ASN.1 sequence into the matching SafeBag subclass. It checks the layout of bag
 * id, tagged value and optional attribute set, and collects any attributes. It then resolves the
 * bag id to a BagType and passes the inner value and the attribute list to that subclass's
 * getInstance. A null input returns null, and an existing SafeBag is returned as is.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.ArrayList;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.pkcs.Attribute;

/**
 * Фабрика <code>SafeBag</code>.
 *
 */
public class SafeBagFactory {
	/**
	 * Створити об'єкт <code>SafeBag</code>, що відповідає переданому
	 * об'єкту ASN.1, представленому у вигляді <code>Object</code>.
	 *
	 *  <p>Об'єкт <code>safeBagObject</code> може бути <code>SafeBag</code>
	 *  або <code>ASN1Sequence</code> з даними об'єкта.</p>
	 *
	 * @param safeBagObject
	 *            <code>Object</code> з даними об'єкта
	 *            <code>SafeBag</code>.
	 * @return об'єкт типу <code>SafeBag</code> або <code>null</code>,
	 *            якщо передано <code>null</code>.
	 *
	 *
	 * @throws IllegalArgumentException в разі помилки у закодованих даних.
	 */
	public static SafeBag getInstance(Object safeBagObject) {
		if ( null == safeBagObject )
			return null;
		if ( safeBagObject instanceof SafeBag )
			return (SafeBag)safeBagObject;
		if ( safeBagObject instanceof ASN1Sequence ) {
			ASN1Sequence seq = (ASN1Sequence)safeBagObject;
			int seqSize = seq.size();
			// A sequence needs a bag id and a value, plus an optional attribute set. So only sizes
			// 2 and 3 pass, and a size of 4 is rejected here, outside the wrapping try.
			if ( seqSize<2 || seqSize>3 )
				throw new IllegalArgumentException("Неприпустима кількість об'єктів у SafeBag: "+seqSize);
			try {
				DERObjectIdentifier bagId = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
				ASN1TaggedObject tagged = DERTaggedObject.getInstance(seq.getObjectAt(1));
				if ( tagged.getTagNo() != 0 )
					throw new IllegalArgumentException("неприпустимий номер тега: " + tagged.getTagNo());
				// The bag value must be an explicit [0] tag that holds content.
				if ( tagged.isEmpty() || !tagged.isExplicit() )
					throw new IllegalArgumentException("неприпустимий формат bagValue.");
				// With two elements the list stays null, so subclasses receive null rather than an
				// empty list. A present but empty set gives an empty list.
				ArrayList<Attribute> attributes = null;
				if ( seqSize > 2 ) {
					attributes = new ArrayList<Attribute>();
					ASN1Set set = DERSet.getInstance(seq.getObjectAt(2));
					Enumeration<?> en = set.getObjects();
					while ( en.hasMoreElements() ) {
						Attribute attr = Attribute.getInstance(en.nextElement());
						attributes.add(attr);
					}
				}
				DERObject bagValue = tagged.getObject();
				BagType bagType = BagType.getInstance(bagId);
				// Every case returns, so only a BagType value not listed here reaches the throw
				// below.
				switch ( bagType ) {
					case keyBag:
						return PrivateKeyBag.getInstance(bagValue, attributes);
					case pkcs8ShroudedKeyBag:
						return PKCS8ShroudedKeyBag.getInstance(bagValue, attributes);
					case certBag:
						return CertBag.getInstance(bagValue, attributes);
					case crlBag:
						return CRLBag.getInstance(bagValue, attributes);
					case secretBag:
						return SecretBag.getInstance(bagValue, attributes);
					case safeContentsBag:
						SafeContentsBag scb = SafeContentsBag.getInstance(bagValue, attributes);
						return scb;
				}
				throw new IllegalArgumentException("Непідтримуваний тип SafeBag: " + bagId.getId());
			}
			catch ( IllegalArgumentException e ) {
				// This also rewraps the tag, format and unsupported-type errors thrown above.
				// Callers see one generic message, with the specific error kept as the cause.
				throw new IllegalArgumentException("Помилка у форматі SafeBag.", e);
			}
		}
		// Any input other than null, a SafeBag or an ASN1Sequence ends here.
		throw new IllegalArgumentException("SafeBagFactory: непідтримуваний тип об'єкту: "+
				safeBagObject.getClass().getName());
	}
	/**
	 * Закритий конструктор.
	 */
	private SafeBagFactory() {
	}
}
