/*
 * Holds a secret as a type OID paired with a value, encoded as SEQUENCE { OID, [0] EXPLICIT value
 * }. getInstance parses that exact shape and rejects any other, while toASN1Object writes the same
 * shape back, so parsing and encoding round-trip.
 */
package com.lorrivel.ccx509.core.ascm;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

public class SecretBag extends ASN1Encodable {
	
	protected ASN1ObjectIdentifier secretTypeId;
	protected ASN1Encodable secretValue;
	
	public ASN1ObjectIdentifier get_type_id() {
		return secretTypeId;
	}
	
	public ASN1Encodable get_value() {
		return secretValue;
	}
	
	/**
	 * An existing SecretBag is returned as is; a sequence must have exactly two elements, an OID
	 * first and then an explicit [0] tagged value, and any other input throws
	 * IllegalArgumentException.
	 */
	public static SecretBag getInstance(Object o) {
		if (o instanceof SecretBag) return (SecretBag)o;
		if (o instanceof ASN1Sequence) {
			ASN1Sequence seq = (ASN1Sequence)o;
			if (seq.size() != 2) {
				throw new IllegalArgumentException("SecretBag содержит недопустимое число элементов: " + seq.size());
			}
			DEREncodable obj = seq.getObjectAt(0);
			if (!(obj instanceof ASN1ObjectIdentifier)) {
				throw new IllegalArgumentException("Недопустимый формат SecretBag: secretTypeId=" + obj.getClass().getName());
			}
			ASN1ObjectIdentifier secretTypeId = (ASN1ObjectIdentifier)obj;
			obj = seq.getObjectAt(1);
			if (!(obj instanceof DERTaggedObject)) {
				throw new IllegalArgumentException("Недопустимый формат SecretBag: secretType=" + obj.getClass().getName());
			}
			DERTaggedObject tagged = (DERTaggedObject)obj;
			// Both explicit tagging and tag number 0 are required, which matches what toASN1Object
			// writes.
			if (!tagged.isExplicit() || tagged.getTagNo() != 0) {
				throw new IllegalArgumentException("Недопустимый формат SecretBag: explicit=" + tagged.isExplicit() + ", tag=" + tagged.getTagNo());
			}
			ASN1Encodable secretValue = tagged.getObject();
			return new SecretBag(secretTypeId, secretValue);
		}
		throw new IllegalArgumentException("Неподдерживаемый объект в фабрике: " + o.getClass().getName());
	}
	
	public SecretBag(ASN1ObjectIdentifier secretTypeId, ASN1Encodable secretValue) {
		this.secretTypeId = secretTypeId;
		this.secretValue = secretValue;
	}

	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(this.secretTypeId);
		// The true flag makes the tag explicit, which is the form getInstance demands when reading
		// it back.
		v.add(new DERTaggedObject(true, 0, this.secretValue));
		return new DERSequence(v);
	}

}
