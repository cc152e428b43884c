/*
 * Decodes a time-stamp server response and keeps its parts for later reads. Every input route ends
 * in init, which stores the DER bytes and the status. Only for status 0 or 1 does it go on to
 * extract the SignedData token, its TSTInfo, the first SignerInfo and, if present, the first
 * certificate. For any other status those fields stay null, so the accessors that read tstInfo or
 * signerInfo may only be called on a granted response.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.text.ParseException;
import java.util.Date;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.cms.SignerInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.tsp.TSTInfo;

/**
 * 
 * Клас CCX509TimeStampResponse відображає відповідь сервера позначок часу,
 * визначену як структура <code>TimeStampResp</code> в RFC-3161.
 * <p>
 * <pre> <code>
 * TimeStampResp ::= SEQUENCE {
 * status PKIStatusInfo,
 * timeStampToken TimeStampToken OPTIONAL }
 * </code> </pre>
 * </p> <p> Поле status обов'язкове і містить статус відповіді сервера
 * позначок часу. Поле <code>timeStampToken</code> не обов'язкове і містить
 * позначку часу як повідомлення CMS SignedData з вкладеною структурою TSTInfo.
 * </p>
 */
public class CCX509TimeStampResponse {

	 /**
	  * DER encoding of the whole response sequence; init sets it before the status check, so it
	  * exists even for rejected responses.
	  */
	 byte[] encoded;				
	 /**
	  * Null unless the status is 0 or 1; getNonce, getSigningDate, getHash and similar accessors
	  * dereference it directly.
	  */
	 private TSTInfo tstInfo;			
	 private SignedData signedData;		

	 private PKIStatusInfo statusInfo;		
	 /**
	  * Stays null when the token carries no certificates; otherwise it holds the first entry of
	  * the certificate set, whichever certificate that is.
	  */
	 private CCX509Certificate certificate;	
	 private SignerInfo signerInfo;		
	    
	 /**
	  * Null input returns null and an existing instance is returned as is; every format error is
	  * rethrown as an unchecked IllegalArgumentException, unlike the public constructor, which
	  * throws the checked format exception.
	  */
	 static public CCX509TimeStampResponse getInstance(Object obj) {
	     if (null == obj) return null;
	     if (obj instanceof CCX509TimeStampResponse) return (CCX509TimeStampResponse)obj;
	     if (obj instanceof ASN1Sequence) {
	         try {
	             return new CCX509TimeStampResponse((ASN1Sequence)obj);
	         } catch (CCX509InvalidTimeStampFormatException e) {
	             throw new IllegalArgumentException(e);
	         }
	     }
	     // Only the first ASN.1 object is read and anything after it is ignored; the
	     // ASN1InputStream is closed in the finally even when reading fails.
	     if (obj instanceof InputStream) {
	         try {
	             ASN1InputStream ais = new ASN1InputStream((InputStream)obj);
	             ASN1Sequence seq;
	             try {
	                 DERObject dobj = ais.readObject();
	                 seq = ASN1Sequence.getInstance(dobj);
	             } finally {
	                 ais.close();
	             }
	             // Input with no object at all yields no sequence; it is reported as an
	             // IOException and then wrapped like any other read failure.
	             if (null == seq) throw new IOException("EOF");
	             return new CCX509TimeStampResponse(seq);
	         } 
	         catch (IOException e) {
	             throw new IllegalArgumentException("Неприпустимий формат позначки часу.", e);
	         } 
	         catch (CCX509InvalidTimeStampFormatException e) {
	             throw new IllegalArgumentException(e);
	         }
	     }
	     // Same decoding path as the stream branch, reading from the array.
	     if (obj instanceof byte[]) {
	         try {
	             ASN1InputStream ais = new ASN1InputStream((byte[])obj);
	             ASN1Sequence seq;
	             try {
	                 DERObject dobj = ais.readObject();
	                 seq = ASN1Sequence.getInstance(dobj);
	             } finally {
	                 ais.close();
	             }
	             if (null == seq) throw new IOException("EOF");
	             return new CCX509TimeStampResponse(seq);
	         } 
	         catch (IOException e) {
	             throw new IllegalArgumentException("Неприпустимий формат позначки часу.", e);
	         } 
	         catch (CCX509InvalidTimeStampFormatException e) {
	             throw new IllegalArgumentException(e);
	         }
	     }
	     // Any other argument type, for example a String, is rejected with its class name in the
	     // message.
	     throw new IllegalArgumentException("CCX509TimeStampResponse: непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
	 }
	
	 protected void init(ASN1Sequence obj) throws CCX509InvalidTimeStampFormatException {
		 try {
			if (obj.size() < 1) {
			    throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат відповіді сервера позначок часу.");
			}
			// The encoding is captured first, so getEncoded works whatever status follows.
			encoded = obj.getDEREncoded();
			   
			// Позначка часу присутня лише для статусів granted (0) та grantedWithMods (1)
			statusInfo = PKIStatusInfo.getInstance(obj.getObjectAt(0));
			// Any other status, e.g. 2, ends parsing with only the status set; this is not treated
			// as an error.
			if (!statusInfo.getStatus().equals(BigInteger.ZERO)		&&
				!statusInfo.getStatus().equals(BigInteger.ONE))
					return;
	            
			  // A granted status without a second element is malformed, because the token is
			  // required in that case.
			  if (obj.size() < 2) {
			    throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу.");
			  }
	            
			  ContentInfo content_info = ContentInfo.getInstance( obj.getObjectAt(1) );
	            
	            // The token must be CMS signed data; any other content type is rejected here,
	            // before SignedData parsing.
	            if (!content_info.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
	    		  throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу.");
	            }
	            
	            signedData = SignedData.getInstance( content_info.getContent() );

	            // Перевірка вкладеного вмісту позначки часу
	            
	            ContentInfo encap_content_info = signedData.getEncapContentInfo();
	            // The encapsulated content must be identified as TSTInfo, otherwise the message
	            // includes the OID found.
	            if (!encap_content_info.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
	                throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу: " + encap_content_info.getContentType());
	            }

	            DEREncodable encap_content = encap_content_info.getContent();
	            if (encap_content == null) {
	                throw new CCX509InvalidTimeStampFormatException("У позначці часу відсутня TSTInfo.");
	            }
	            tstInfo = TSTInfo.getInstance(encap_content);

	            ASN1Set signerInfos = signedData.getSignerInfos();
	            // A token with an empty signer set is rejected; only the first SignerInfo is kept
	            // and any others are ignored.
	            if (signerInfos.size() < 1) {
	                throw new CCX509InvalidTimeStampFormatException("Позначка часу не була підписана цифровим підписом.");
	            }
	            signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
	            
	            // Search for certificate
	            
	            ASN1Set certificates = signedData.getCertificates();
	            // The certificate set is optional, so its absence is not an error; a first entry
	            // that fails to parse is.
	            if (certificates != null && certificates.size() > 0) {
	                DEREncodable o = certificates.getObjectAt(0);
	                try {
	                    certificate = CCX509Certificate.getInstance(o);
	                } catch (CertificateParsingException e) {
	                    throw new CCX509InvalidTimeStampFormatException("Неприпустий формат сертифіката сервера у позначці часу.", e);
	                }
	            }

	            return;

	        } 
	        catch (ClassCastException cce) {
	            // The library getInstance calls signal an unexpected ASN.1 structure with these
	            // runtime exceptions; both are turned into the checked format exception.
	            throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу.", cce);
	        } 
	        catch (IllegalArgumentException iae) {
	            throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу.", iae);
	        }
	 }
	 
	 CCX509TimeStampResponse(ASN1Sequence obj) throws CCX509InvalidTimeStampFormatException {
		 init(obj);
	 }

	 /**
	  * The first object read must be a DERSequence; other object types escape as
	  * ClassCastException, which this constructor does not catch.
	  */
	 public CCX509TimeStampResponse(InputStream obj) throws CCX509InvalidTimeStampFormatException {
		 try {
			 ASN1InputStream dis = new ASN1InputStream(obj);
			 DERSequence sequence;
			 try {
				 sequence = (DERSequence) dis.readObject();
			 } 
			 finally {
				 dis.close();
			 }

			 // An empty stream yields no object and is reported as a format error.
			 if (sequence == null) {
				 throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу.");
			 }

			 init(sequence);
		  } 
		  catch (IOException e) {
			  throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу.", e);
		  }
	 }

	    
	 protected MessageImprint getMessageImprint() {
		 return tstInfo.getMessageImprint();
	 }

	    
	 protected CCX509Certificate getCertificate() {return certificate;}

	
	 SignerIdentifier getSID() {
		 return signerInfo.getSID();
	 }

	    
	 /**
	  * The nonce is optional in TSTInfo, so null means the server included none.
	  */
	 public BigInteger getNonce() {
		 DERInteger nonce = tstInfo.getNonce();
		 if (null == nonce) return null;
		 return nonce.getValue();
	 }

	    
	 /**
	  * A genTime that cannot be parsed returns null rather than throwing.
	  */
	 public Date getSigningDate() {
		 try {
			 return tstInfo.getGenTime().getDate();
		 } 
		 catch (ParseException e) {
			return null;	
		 }
	 }
	    
	 /**
	  * A tagged signer identifier is the subjectKeyIdentifier choice, whose octets are returned;
	  * the untagged issuer-and-serial form gives null.
	  */
	 public byte[] getSubjectKeyID() {
		 if (signerInfo.getSID().isTagged()) {
			 ASN1OctetString ostr = (ASN1OctetString) signerInfo.getSID().getId();
			 return ostr.getOctets();
		 }
		 else 
			 return null;
         }
	 
	 public byte[] getEncoded() { return encoded; }

	 public int getStatus() { return statusInfo.getStatus().intValue();	}
	    
	 /**
	  * Returns 0 when failInfo is absent, which callers cannot tell apart from a present bit
	  * string whose value is 0.
	  */
	 public int getFailureInfo() {
		 DERBitString fail_info = statusInfo.getFailInfo();
		 if (null != fail_info) return fail_info.intValue();
		 return 0;
	 }

	    
	 public PKIStatusInfo getPKIStatusInfo() {return statusInfo;}
	    
	 public byte[] getHash() {
		 MessageImprint mi = tstInfo.getMessageImprint();
		 return mi.getHashedMessage();
       	 }
	    
	 /**
	  * Returns the same hashed-message bytes as getHash.
	  */
	 public byte[] getDataHashBytes() {
		 MessageImprint mi = tstInfo.getMessageImprint();
		 return mi.getHashedMessage();
	 }

	    
	 SignedData get_signed_data() {
		 return signedData;
	 }

	    
	 SignerInfo get_signer_info() {
		 return signerInfo;
	 }

	    
	 /**
	  * The bytes are produced by re-encoding the parsed SignedData inside a new ContentInfo, not
	  * cut out of encoded.
	  */
	 public byte[] getTimestampTokenBytes() {
		 return getTimestampTokenContentInfo().getDEREncoded();
	 }

	    
	 /**
	  * Builds a fresh signed-data ContentInfo around the stored SignedData on each call.
	  */
	 ContentInfo getTimestampTokenContentInfo() {
		 ContentInfo ci = new ContentInfo(	PKCSObjectIdentifiers.signedData, 
								signedData);
		 return ci;
	 }

	    
	 public TSTInfo getTSTInfo() {
		 return tstInfo;
	 }	    
	 }
