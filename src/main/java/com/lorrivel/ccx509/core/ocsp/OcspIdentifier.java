/*
 * Pairs an OCSP responder identifier with the time a response was produced, encoded as SEQUENCE {
 * responderId, producedAt GeneralizedTime }. Both values are required: the direct constructor
 * rejects null, and the parsing constructor requires exactly two elements. The getInstance factory
 * accepts an existing instance, a parsed sequence, an ASN1InputStream, any InputStream or a byte
 * array, and reads a single DER object in the stream cases. Equality and hashing cover both
 * fields.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Содержит информацию об источнике OCSP-ответа:<br/> 
 * <ul>
 * 	<li>responderId - идентификатор OCSP-сервиса;</li>
 * 	<li>producedAt - время создания ответа (GeneralizedTime).</li>
 * </ul> 
 */
public class OcspIdentifier extends ASN1Encodable {

	private final OcspResponderID responderId;
	private final Date producedAt;
	
	public OcspIdentifier(OcspResponderID responderId, Date producedAt) {
		if(responderId == null)
			throw new NullPointerException("OcspIdentifier: responderId не може бути null.");
		if(producedAt == null)
			throw new NullPointerException("OcspIdentifier: producedAt не може бути null.");
		this.responderId = responderId;
		this.producedAt = producedAt;
	}
	
	public OcspIdentifier(ASN1Sequence seq) {
		// Exactly two elements are required, so a sequence with an extra or a missing field is
		// rejected before any element is parsed.
		if(seq.size() != 2) {
			throw new IllegalArgumentException("OcspIdentifier: неприпустима довжина послідовності: " + seq.size());
		}
		try {
			this.responderId = OcspResponderID.getInstance(seq.getObjectAt(0));
			this.producedAt = DERGeneralizedTime.getInstance(seq.getObjectAt(1)).getDate();
		} catch (IllegalArgumentException | ParseException e) {
			throw new IllegalArgumentException("OcspIdentifier: помилка у форматі: " + e.getLocalizedMessage(), e);
		}
	}
	
	public static OcspIdentifier getInstance(Object o) {
        if ((null == o)||(o instanceof OcspIdentifier))
        	return (OcspIdentifier)o;
        if ((o instanceof ASN1Sequence))
            return new OcspIdentifier((ASN1Sequence)o);
        // Checked before the generic InputStream case because an ASN1InputStream is also an
        // InputStream; here only one object is read and the caller's stream stays open.
        if (o instanceof ASN1InputStream) {
        	try {
        		ASN1InputStream ais = (ASN1InputStream)o;
	        	DERObject der = ais.readObject();
	        	if(!(der instanceof ASN1Sequence)) {
	        		throw new IllegalArgumentException("Помилка у форматі OcspIdentifier: непідтримуваний об'єкт у послідовності: " + der.getClass().getName());
	        	}
	            return new OcspIdentifier((ASN1Sequence)der);
        	} catch(IOException e) {
        		throw new IllegalArgumentException("Помилка у форматі OcspIdentifier: " + e.getLocalizedMessage(), e);
        	}
        }
        if( (o instanceof InputStream) ) {
        	// Try-with-resources closes the wrapper, which also closes the caller's stream, so
        	// that stream cannot be read further after this call.
        	try (ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
	        	DERObject der = ais.readObject();
	        	if(!(der instanceof ASN1Sequence)) {
	        		throw new IllegalArgumentException("Помилка у форматі OcspIdentifier: непідтримуваний об'єкт у послідовності: " + der.getClass().getName());
	        	}
	            return new OcspIdentifier((ASN1Sequence)der);
        	} catch(IOException e) {
        		throw new IllegalArgumentException("Помилка у форматі OcspIdentifier: " + e.getLocalizedMessage(), e);
        	}        	
        }
        if( o instanceof byte[] ) {
        	// Goes through the InputStream branch, where closing a ByteArrayInputStream has no
        	// effect on the array.
        	return getInstance(new ByteArrayInputStream((byte[])o));
        }
        throw new IllegalArgumentException("OcspIdentifier: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
	}

	public OcspResponderID getResponderId() {
		return this.responderId;
	}
	
	public Date getProducedAt() {
		return this.producedAt;
	}

	@Override
	public int hashCode() {
		return 31*responderId.hashCode() + producedAt.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		// Requires the exact same class, so an instance of a subclass never equals an
		// OcspIdentifier.
		if( (null == o) || (o.getClass() != this.getClass()) )
			return false;
		OcspIdentifier right = (OcspIdentifier)o;
		if(!responderId.equals(right.responderId))
			return false;
		if(!producedAt.equals(right.producedAt))
			return false;
		return true;
	}
	
	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(responderId);
		// The date is written as GeneralizedTime, matching what the parsing constructor reads
		// back.
		v.add(new DERGeneralizedTime(producedAt));
		return new DERSequence(v);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("responderId: '");
		sb.append(responderId);
		sb.append("' ");
		sb.append("producedAt: ");
		sb.append(X509CertHelper.getCertDateText(producedAt));
		return sb.toString();
	}
	
}
