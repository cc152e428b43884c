package ply.bouncycastle.asn1.dstu;

import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.tsp.TimeStampReq;
import ply.bouncycastle.cms.CMSSignedData;

public class DSTUTSRequest  {
	TimeStampReq req;
	CMSSignedData cms;
	
	/**
	 * Every failure is turned into IllegalArgumentException that keeps only the message.
	 */
	public DSTUTSRequest(InputStream is){
		
		
		try{
		
		ASN1InputStream ais= new ASN1InputStream(is);
		
		ASN1Sequence seq=(ASN1Sequence) ais.readObject();
		
		// The second element is parsed as signed data.
		ASN1Sequence seq2=(ASN1Sequence)seq.getObjectAt(1);
		
		
		byte [] data=seq2.getDEREncoded();
		
		// розбір підписаних даних; помилка формату перериває конструювання
		new DSTUPKCS7SignedData(data);
		
		// The stream has already been read by ASN1InputStream, so the signed data is built
		// from the bytes extracted above.
		cms=new CMSSignedData(data);
		
		
		
		req=TimeStampReq.getInstance(seq);
		
		
		
		
		}catch(Exception e){
			throw new IllegalArgumentException (e.getMessage());
		}
	}
	
	
}
