/*
 * Holds a content-type OID and raw bytes, and DER-encodes them as a SEQUENCE of the OID followed
 * by the bytes as an OCTET STRING under explicit tag [0].
 */
package com.lorrivel.ccx509;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

public class ContentInformation {
	
	private final ASN1ObjectIdentifier contentType;
	private final byte[] content;

	public ContentInformation(String contentType, byte[] content){
		this.contentType = new ASN1ObjectIdentifier(contentType);
		// The caller's array is stored by reference, so later changes to it alter getContent and
		// getEncoded.
		this.content = content;
	}
	
	public String getId(){
		return this.contentType.getId();
	}
	
	public byte[] getContent(){
		return this.content;
	}

//	 ContentInfo ::= SEQUENCE {
//		 contentType ContentType,
//	     content [0] EXPLICIT ANY DEFINED BY contentType 
//	 }
//	
//	 ContentType ::= OBJECT IDENTIFIER
    
	private DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add( this.contentType );
		// Null or empty content leaves out the [0] element; for example, an empty array encodes as
		// a SEQUENCE holding only the OID.
		if(null!=content && content.length>0){
			DERTaggedObject tagged = new DERTaggedObject(true, 0, new DEROctetString(this.content));
			v.add(tagged);
		}
		return new DERSequence(v);	
	}
	
	public byte[] getEncoded() {
		DERObject obj = toASN1Object();
		return obj.getDEREncoded();
	}
	
}
