/*
 * Models an ASN.1 attribute: an object identifier with an ordered list of values, encoded as a
 * SEQUENCE of the identifier and a SET of the values. Three constructors convert the PKCS, CMS and
 * X.509 attribute classes by copying the identifier and each element of their value set.
 * getInstance dispatches on the input type and turns sequences, byte arrays and streams into one
 * of those forms. equals compares the type and the values in order, while hashCode uses only the
 * type, so equal attributes get equal hashes.
 */
package com.lorrivel.ccx509.core.pkix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.pkcs.Attribute;

public class PKIAttribute extends ASN1Encodable implements Iterable<DEREncodable> {

	private final ASN1ObjectIdentifier type;
	private final ArrayList<DEREncodable> values;

	public PKIAttribute(ASN1ObjectIdentifier type, 
			Collection<? extends DEREncodable> values) {

		this.type = type;
		// Copies the collection, so later changes to the caller's collection do not affect this
		// attribute.
		this.values = new ArrayList<DEREncodable>(values);
	}

	public PKIAttribute(Attribute attr) {
		// Rebuilds the identifier from its dotted string, so the result is an ASN1ObjectIdentifier
		// whatever identifier class the source uses.
		type = new ASN1ObjectIdentifier(attr.getAttrType().getId());
		ArrayList<DEREncodable> values = new ArrayList<>();
		Enumeration<?> en = attr.getAttrValues().getObjects();
		while (en.hasMoreElements()) {
			values.add((DEREncodable)en.nextElement());
		}
		this.values = values;
	}

	public PKIAttribute(ply.bouncycastle.asn1.cms.Attribute attr) {
		type = new ASN1ObjectIdentifier(attr.getAttrType().getId());
		ArrayList<DEREncodable> values = new ArrayList<>();
		Enumeration<?> en = attr.getAttrValues().getObjects();
		while (en.hasMoreElements()) {
			values.add((DEREncodable)en.nextElement());
		}
		this.values = values;
	}

	public PKIAttribute(ply.bouncycastle.asn1.x509.Attribute attr) {
		type = new ASN1ObjectIdentifier(attr.getAttrType().getId());
		ArrayList<DEREncodable> values = new ArrayList<>();
		Enumeration<?> en = attr.getAttrValues().getObjects();
		while (en.hasMoreElements()) {
			values.add((DEREncodable)en.nextElement());
		}
		this.values = values;
	}

	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector av = new ASN1EncodableVector();
		// Values are gathered into a SET, and the outer SEQUENCE holds the type followed by that
		// set.
		for (DEREncodable der : values) {
			av.add(der);
		}
		DERSet valuesSet = new DERSet(av);

		av = new ASN1EncodableVector();
		av.add(type);
		av.add(valuesSet);
		return new DERSequence(av);
	}

	@Override
	public Iterator<DEREncodable> iterator() {
		return values.iterator();
	}

	@Override
	public int hashCode() {
		return type.hashCode();
	}

	public DEREncodable getFirst() {
		// Returns null for an attribute with no values rather than throwing.
		if (values.isEmpty()) {
			return null;
		} else {
			return values.get(0);
		}
	}

	public int size() {
		return values.size();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public boolean equals(Object right) {
		if (null == right) {
			return false;
		}
		if (right.getClass() != getClass()) {
			return false;
		} else {
			PKIAttribute rv = (PKIAttribute)right;
			if (!getType().equals(rv.getType())) {
				return false;
			} else {
				if (size() != rv.size()) {
					return false;
				} else {
					// The sizes are already equal, so rit.next() cannot run out. Order matters, so
					// the same values in a different order compare unequal.
					Iterator<DEREncodable> lit = iterator();
					Iterator<DEREncodable> rit = rv.iterator();
					while (lit.hasNext()) {
						DEREncodable ld = lit.next();
						DEREncodable rd = rit.next();
						if (!ld.equals(rd)) {
							return false;
						}
					}
					return true;
				}
			}
		}
	}

	public Collection<? extends DEREncodable> getValues() {
		return values;
	}

	public ASN1ObjectIdentifier getType() {
		return type;
	}

	public static final PKIAttribute getInstance(Object o) {
		// null is passed through, and an existing PKIAttribute is returned unchanged.
		if ((null == o) || o instanceof PKIAttribute) {
			return (PKIAttribute)o;

		} else if (o instanceof ply.bouncycastle.asn1.cms.Attribute) {
			return new PKIAttribute((ply.bouncycastle.asn1.cms.Attribute)o);

		} else if (o instanceof Attribute) {
			return new PKIAttribute((Attribute)o);

		} else if (o instanceof ply.bouncycastle.asn1.x509.Attribute) {
			return new PKIAttribute((ply.bouncycastle.asn1.x509.Attribute)o);
						
		} else if (o instanceof ASN1Sequence) {
			// A bare sequence is read as a CMS attribute and converted through that constructor.
			ply.bouncycastle.asn1.cms.Attribute attr 
				= ply.bouncycastle.asn1.cms.Attribute.getInstance(o);
			return new PKIAttribute(attr);

		} else if (o instanceof byte[]) {
			return getInstance(new ByteArrayInputStream((byte[])o));

		} else if (o instanceof InputStream) {
			try (ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
				// readObject returns null at end of stream, so empty input gives null through the
				// recursive call rather than an error; the stream is closed afterwards.
				DERObject obj = ais.readObject();
				return getInstance(obj);
				
			} catch (IOException ex) {
				throw new IllegalArgumentException("Unable to parse object from its encoding.");
			}

		} else {
			throw new IllegalArgumentException("Unsupported object in factory: " + o.getClass().getName());
		}
	}

}
