/*
 * Holds an ordered list of CrlOcspRef entries, converts it to and from a DER SEQUENCE OF, and can
 * wrap itself as an X509Attribute under the revocation-references OID. Parsing and encoding are
 * not symmetric. A null entry is written as an empty SEQUENCE, and empty SEQUENCE elements are
 * dropped when reading, so a list that contains nulls comes back shorter after a round trip.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.pkcs7.CrlOcspRef;

import java.util.ArrayList;
import java.util.Collection;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Представляет список ссылок на все ОСОЗ, необходимые
 * для проверки сертификатов.<br/>
 * Соответствует
 * CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef.
 */
public class CompleteRevocationRefs extends ASN1Encodable {

	private final ArrayList<CrlOcspRef> refs;
	
	public CompleteRevocationRefs(Collection<CrlOcspRef> refs) {
		// Copies the given collection, so later changes to the caller's collection do not reach
		// this object; a null collection throws NullPointerException.
		this.refs = new ArrayList<>(refs);
	}

	public CompleteRevocationRefs(ASN1Sequence seq) {
		this.refs = new ArrayList<>();
		for(int index=0; index<seq.size(); ++index) {
			try {
				DEREncodable obj = seq.getObjectAt(index);
				// Only non-empty SEQUENCE elements become refs, and empty sequences and
				// non-sequence elements are skipped silently; for example, three elements with one
				// of them empty yield two refs.
				if((obj instanceof ASN1Sequence)
					&& ((ASN1Sequence)obj).size() > 0) {
					CrlOcspRef ref = CrlOcspRef.getInstance(obj);
					this.refs.add(ref);
				}
			} catch(IllegalArgumentException e) {
				// A parse failure in one element is rethrown with that element's index, so the bad
				// entry can be located in the input.
				throw new IllegalArgumentException(
						String.format(
							"CompleteRevocationRefs: неприпустимий формат об'єкта з індексом %d: %s",
							index, e.getMessage()),
						e);
			}
		}
	}

	public static CompleteRevocationRefs getInstance(Object o) {
        if ((null == o)||(o instanceof CompleteRevocationRefs))
        	return (CompleteRevocationRefs)o;
        if (o instanceof ASN1Sequence)
            return new CompleteRevocationRefs((ASN1Sequence)o);
        throw new IllegalArgumentException("CompleteRevocationRefs: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
	}
	
	public Collection<? extends CrlOcspRef> getRefs() {
		// Returns the internal list itself, not a copy.
		return this.refs;
	}

	public boolean isEmpty() { return refs.isEmpty(); }

	public X509Attribute toAttribute() {
		return new X509Attribute(
				PKCSObjectIdentifiers.id_aa_ets_revocationRefs, this);
	}
	
	/**
	 * CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef
	 */
	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for(int index=0; index<refs.size(); ++index) {
			CrlOcspRef ref = refs.get(index);
			if(null != ref)
				v.add(refs.get(index));
			else {
				v.add(new DERSequence());
			}
		}
		return new DERSequence(v);
	}

}
