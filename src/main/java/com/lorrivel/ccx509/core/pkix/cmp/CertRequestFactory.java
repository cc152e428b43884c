/*
 * Creates CMP certificate requests from key identifiers, from an issuer name plus serial number,
 * or by decoding a serialized request. Decoding first unwraps a ContentInfo whose type must equal
 * IITCMPCertRequest.id_iit_cmp_request and whose content must be an OCTET STRING. It then reads
 * the type word, a zero word, the type-specific identifiers and three flag words, in the order
 * CertRequest.getEncoded writes them. getEncoded(CertRequest) performs the reverse wrapping.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CertRequestFactory {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private CertRequestFactory() {
	}
	
	public static CertRequestWithKeyId getInstance(KeyIdentifier keyId) {
		return new CertRequestWithKeyId(keyId);
	}
	
	public static CertRequestWithKeyId getInstance(
			Collection<KeyIdentifier> keyIdList) {
		return new CertRequestWithKeyId(keyIdList);
	}
	
	public static CertRequest getInstance(byte[] encoded) 
			throws CCX509InvalidFormatException, IOException {
		
		ByteArrayInputStream bos = new ByteArrayInputStream(encoded);
		return CertRequestFactory.getInstance(bos);
	}
	
	public static CertRequest getInstance(InputStream is) throws IOException, CCX509InvalidFormatException {

		ByteArrayInputStream bis = null;
		int contentLength = 0;
		
		// Парсимо ТІЛЬКИ обгортку ContentInfo, інше - далі:
		
		try {
			ContentInfo contentInfo = null;
			
			// try-with-resources closes the ASN1InputStream right after the single object is read.
			try (ASN1InputStream ais = new ASN1InputStream(is)) {
				
				DERObject o = ais.readObject();
				contentInfo = ContentInfo.getInstance(o);
			}

			// 1. Перевірка формату request:
			
			if (!contentInfo.getContentType().equals(IITCMPCertRequest.id_iit_cmp_request)) {
				throw new CCX509InvalidFormatException(
					String.format("Помилка у форматі запиту CMP: непідтримуваний тип ContentInfo %s.", 
						contentInfo.getContentType()));
			}
			
			if (!(contentInfo.getContent() instanceof ASN1OctetString)) {
				throw new CCX509InvalidFormatException(
					String.format("Помилка у форматі запиту CMP: непідтримуваний тип даних content %s.", 
							contentInfo.getContent().getClass().getName()));
			}
			
			ASN1OctetString os = (ASN1OctetString) contentInfo.getContent();
			byte[] contentBytes = os.getOctets();
			contentLength = contentBytes.length;
			
			bis = new ByteArrayInputStream(contentBytes);
		}
		catch (Exception e) {
			throw new CCX509InvalidFormatException(
					String.format("Помилка у форматі запиту CMP: %s.", e.getLocalizedMessage()), e);
		}

		CertRequest request;
		// Reads from here on are outside that catch, so errors from StreamUtils on a truncated
		// body are not rewrapped by this method.
		int typeId = StreamUtils.readInt32(bis);
		// нульове поле
		StreamUtils.readInt32(bis);
		
		if (typeId == CertRequest.RequestType.BY_KEYID.getTypeId()) {
			
			Collection<KeyIdentifier> keyIdList = 
					CertRequestWithKeyId.parse(bis, contentLength);
			
			request = new CertRequestWithKeyId(keyIdList);
			
		} else if (typeId == CertRequest.RequestType.BY_ISSUERSERIAL.getTypeId()) {
			
			Collection<IssuerHashAndSerial> keyIdList = 
					CertRequestWithIssuerHashSerial.parse(bis);
			
			request = new CertRequestWithIssuerHashSerial(keyIdList);
			
		} else {
			throw new CCX509InvalidFormatException(
					String.format(
						"Помилка у форматі запиту CMP: непідтримуваний тип ідентифікатора: %d.", typeId));
		}
		
		// state: 3 x 4 bytes:
		int value = StreamUtils.readInt32(bis);
		boolean bChain = value != 0;
		
		value = StreamUtils.readInt32(bis);
		boolean bIncludeAll = value != 0;
		
		value = StreamUtils.readInt32(bis);
		boolean bSignResponse = value != 0;
		
		// The flags are set after construction, because the subclass constructors called above
		// take only identifiers.
		request.setRequestCertChain(bChain);
		request.setIncludeCACerts(bIncludeAll);
		request.setSignResponse(bSignResponse);
		
		return request;
	}
	
	public static CertRequestWithIssuerHashSerial getInstance(
				AlgorithmIdentifier digestAlgId, 
				X500Principal issuerName, 
				BigInteger serial) 
						throws CCX509UnsupportedAlgorithmException {
		
		Objects.requireNonNull(issuerName);
		Objects.requireNonNull(serial);
		
		// A null algorithm falls back to G34311AlgorithmIdentifier, so callers may omit it.
		if (null == digestAlgId) {
			digestAlgId = new G34311AlgorithmIdentifier();
		}
		
		Hash hasher = DigestFactory.getInstance(digestAlgId);
		// Only the encoded issuer name is hashed. The serial number is stored as is alongside the
		// hash.
		hasher.update(issuerName.getEncoded());
		
		byte[] issuerNameHash = hasher.doFinal();
		
		IssuerHashAndSerial issuerHashAndSerial = 
				new IssuerHashAndSerial(issuerNameHash, serial);
		
		return new CertRequestWithIssuerHashSerial(issuerHashAndSerial);
	}
	
	public static byte[] getEncoded(CertRequest request) {

		byte[] contentBytes = request.getEncoded();
		
		ContentInfo ci = new ContentInfo(
				IITCMPCertRequest.id_iit_cmp_request, 
				new DEROctetString(contentBytes));
		
		// Uses the same content type and OCTET STRING wrapping that getInstance(InputStream)
		// checks, so the output passes its ContentInfo checks.
		return ci.getDEREncoded();
	}

}
