/*
 * Parses a time-stamp response sequence: a PKIStatusInfo, then an optional token that is a
 * signed-data structure. From the token it extracts the TSTInfo. It drills through the signed
 * content to the encapsulated content, takes its tagged eContent octet string and reads that as
 * TSTInfo. Any failure along the way becomes IllegalArgumentException. toASN1Object rebuilds the
 * sequence from the stored status and the raw token.
 */
package ply.bouncycastle.asn1.dstu;

import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.tsp.TSTInfo;

public class DSTUTSResponse  extends ASN1Encodable {
	

	
	private  DSTUPKCS7SignedData signedData ;
	
	/**
	 * The token is kept as received so that toASN1Object can re-emit it unchanged.
	 */
	private  ASN1Sequence token;
	
	
	/**
	 * Stays null when the response carries no token.
	 */
	private  TSTInfo tstInfo;
	
	
	public DSTUTSResponse(ASN1Sequence seq) {
		
		
		try{
		
		Enumeration e=seq.getObjects();
		
		pkiStatusInfo=PKIStatusInfo.getInstance(e.nextElement());
		
		
		if(e.hasMoreElements()){
			
			ASN1Sequence seq1 = (ASN1Sequence)e.nextElement();
			
			
			token=seq1;
			
			// The token is DER re-encoded because DSTUPKCS7SignedData parses from bytes.
			byte[] data=seq1.getDEREncoded();
		
			signedData=new DSTUPKCS7SignedData(data);
	
			
			 ASN1Sequence seq2= (ASN1Sequence)signedData.getContentInfo().getContent();
			// In the CMS SignedData sequence, index 2 is encapContentInfo, and its element 1 is
			// the [0]-tagged eContent holding TSTInfo.
			ASN1Sequence seq3=(ASN1Sequence)seq2.getObjectAt(2);
			
			
			 DERTaggedObject o=(DERTaggedObject)seq3.getObjectAt(1);
			 
			 DEROctetString os=(DEROctetString)o.getObject(); 
			
			tstInfo=TSTInfo.getInstance(os);
			
			
		}
		
		
		
		
		}catch(Exception e){
		// Every error, including failed casts and missing elements, is reported as
		// IllegalArgumentException with the original exception in the message.
		throw new IllegalArgumentException("DSTUTSResponse ошибка разбора метки времени: " + e);
		}
	}
	
	public static DSTUTSResponse getInstance(Object o) {
		if (o == null || o instanceof DSTUTSResponse) {
			return (DSTUTSResponse) o;
		}

		if (o instanceof ASN1Sequence) {
			return new DSTUTSResponse((ASN1Sequence) o);
		}

		throw new IllegalArgumentException("unknown object in 'DSTUTSResponse' factory : "
				+ o.getClass().getName() + ".");
	}

	/**
	 * Set first in the constructor even though it is declared here.
	 */
	private PKIStatusInfo pkiStatusInfo;

	

	/**
	 * The status is encoded, followed by the token when one is present.
	 */
	public DERObject toASN1Object() {
		
		
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(pkiStatusInfo);

		if (token != null) {
			v.add(token);
		}

		return new DERSequence(v);
	}
	

}
