/*
 * Holds a set of attributes keyed by type, in an unmodifiable map that keeps first-insertion
 * order. It is built either from a collection of PKIAttribute or from an ASN.1 SET whose elements
 * are converted through PKIAttribute.getInstance. It encodes back to a SET of those attributes.
 * getInstance accepts an existing instance, a SET, a byte array or a stream.
 */
package com.lorrivel.ccx509.core.pkix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;

public class PKIAttributes extends ASN1Encodable implements Iterable<PKIAttribute> {

	private final Map<ASN1ObjectIdentifier, PKIAttribute> attributes;
	
	public PKIAttributes(Collection<? extends PKIAttribute> attributes) {

		LinkedHashMap<ASN1ObjectIdentifier, PKIAttribute> map 
			= new LinkedHashMap<>();
		// On a duplicate type, the later attribute replaces the earlier one but keeps the earlier
		// one's place in iteration, because LinkedHashMap sets order on first insertion.
		for (PKIAttribute attribute : attributes) {
			map.put(attribute.getType(), attribute);
		}
		this.attributes = Collections.unmodifiableMap(map);
			
	}

	public PKIAttributes(ASN1Set set) {
		LinkedHashMap<ASN1ObjectIdentifier, PKIAttribute> map 
			= new LinkedHashMap<>();
		Enumeration<?> en = set.getObjects();
		while (en.hasMoreElements()) {
			
			PKIAttribute attr = PKIAttribute.getInstance(en.nextElement());
			map.put(attr.getType(), attr);
		}
		this.attributes = Collections.unmodifiableMap(map);
	}

	@Override
	public Iterator<PKIAttribute> iterator() {
		return attributes.values().iterator();
	}

	public int size() {
		// Counts distinct types, which can be fewer than the attributes supplied.
		return attributes.keySet().size();
	}

	public boolean isEmpty() {
		return attributes.isEmpty();
	}

	/**
	 * Returns null both when the type is absent and when its attribute has no values.
	 */
	public DEREncodable getFirstValue(ASN1ObjectIdentifier type) {
		PKIAttribute attr = attributes.get(type);
		if (null == attr) {
			return null;
		} else {
			return attr.getFirst();
		}
	}

	public PKIAttribute get(ASN1ObjectIdentifier type) {
		PKIAttribute attr = attributes.get(type);
		return attr;
	}

	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Adds attributes in map order, and each one encodes itself through
		// PKIAttribute.toASN1Object.
		for (ASN1ObjectIdentifier oid : attributes.keySet()) {
			v.add(attributes.get(oid));
		}
		return new DERSet(v);
	}


	public static PKIAttributes getInstance(Object o) {
		if ((null == o) || (o instanceof PKIAttributes)) {
			return (PKIAttributes)o;

		} else if (o instanceof ASN1Set) {
			return new PKIAttributes((ASN1Set)o);

		} else if (o instanceof InputStream) {
			try (ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
				DERObject der = ais.readObject();
				// Unlike in PKIAttribute.getInstance, an empty stream is an error here, as is any
				// object other than a SET.
				if (null == der) {
					throw new IllegalArgumentException("Помилка у форматі PKIAttributes.");

				} else if (der instanceof ASN1Set) {
					return new PKIAttributes((ASN1Set)der);
					
				} else {
					throw new IllegalArgumentException("Помилка у форматі PKIAttributes: " + der.getClass().getName());
				}

			} catch (IOException ex) {
				throw new IllegalArgumentException("Помилка у форматі PKIAttributes: " + ex.getLocalizedMessage(), ex);
			}

		} else if (o instanceof byte[]) {
			return getInstance(new ByteArrayInputStream((byte[])o));
			
		} else {
			throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
		}
	}

}
