/*
 * Base class for CMP certificate requests: subclasses supply the request type and the encoded
 * identifiers, while this class adds three option flags and builds the byte layout. getEncoded
 * writes the type code, a zero word, the identifiers and then the three flags, each flag as a
 * 32-bit integer. toASN1Object wraps those bytes as an OCTET STRING inside a ContentInfo. The cap
 * on identifiers per request is fixed at construction to one of two accepted values.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cms.ContentInfo;

/**
 * Запит на отримання сертифікатів у CMP-сервері.
 * 
 * @see IITCMPCertRequest
 *
 */
public abstract class CertRequest extends ASN1Encodable {
	
	/**
	 * Each type carries the numeric code written as the first word of the encoding. getInstance
	 * maps a code back and rejects any other value.
	 */
	public static enum RequestType {
		BY_KEYID(0x0D),
		BY_ISSUERSERIAL(0x0C);
		
		private final int typeId;
		private RequestType(int type) {
			this.typeId = type;
		}
		
		/**
		 * @return the typeId
		 */
		public int getTypeId() {
			return typeId;
		}
		
		public static RequestType getInstance(int requestIdCode) {
			if (requestIdCode == 0x0D) {
				return BY_KEYID;
			}
			if (requestIdCode == 0x0C) {
				return BY_ISSUERSERIAL;
			}
			throw new IllegalArgumentException(
				String.format("Неприпустимий тип запиту: %d", requestIdCode));
		}
	}
	
	/**
	 * Тип вмісту ContentInfo, у який загортається запит.
	 */
	public static final ASN1ObjectIdentifier id_iit_cmp_request = 
			new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
	
	/**
	 * These two are the only caps that CertRequest(int) accepts.
	 */
	public static final int OLD_FORMAT_MAX_CERTS_IN_REQUEST = 3;
	
	public static final int NEW_FORMAT_MAX_CERTS_IN_REQUEST = 4;

	/**
	 * Довжина серіалізованого запиту у старому байтовому форматі.
	 */
	protected static final int OLD_FORMAT_REQUEST_LENGTH = 120;
	
	/**
	 * Довжина серіалізованого запиту у новому байтовому форматі.
	 */
	protected static final int NEW_FORMAT_REQUEST_LENGTH = 152;
	
	/**
	 * Типова максимальна кількість ідентифікаторів, які можна скомпілювати у запит.
	 */
	public static int DEFAULT_MAX_CERTS_IN_REQUEST = NEW_FORMAT_MAX_CERTS_IN_REQUEST;
	
	/**
	 * All three flags default to false and are written as 0 or 1 words at the end of the encoding.
	 */
	private boolean requestCertChain = false;
	private boolean includeExtraCACerts = false;
	private boolean signResponse = false;
	
	/**
	 * Максимальна кількість ідентифікаторів, які можна скомпілювати у запит.
	 * 
	 * В залежності від формату пакету, цей параметр може бути 3 або 4.
	 */
	protected final int maxRequestedKeyIds;
	
	public CertRequest() {
		// Reads the static default when the object is built, so a later change to that default
		// leaves existing requests unchanged.
		maxRequestedKeyIds = DEFAULT_MAX_CERTS_IN_REQUEST;
	}
	
	public CertRequest(int maxCertsInRequest) {
		
		// Any count other than 3 or 4 is rejected, including 0 and negative values.
		if (maxCertsInRequest != OLD_FORMAT_MAX_CERTS_IN_REQUEST && 
				maxCertsInRequest != NEW_FORMAT_MAX_CERTS_IN_REQUEST) {
			
			throw new IllegalArgumentException(
				String.format(
					"Непідтримуване значення кількості сертифікатів у запиті: %d.", 
					maxCertsInRequest));
		}

		maxRequestedKeyIds = maxCertsInRequest;
	}
	
	public void setRequestCertChain(boolean requestCertChain) {
		this.requestCertChain = requestCertChain;
	}
	public boolean getRequestCertChain() {
		return requestCertChain;
	}
	
	public void setIncludeCACerts(boolean includeCACerts) {
		this.includeExtraCACerts = includeCACerts;
	}
	public boolean getIncludeCACerts() {
		return includeExtraCACerts;
	}
	
	public void setSignResponse(boolean signResponse) {
		this.signResponse = signResponse;
	}
	public boolean getSignResponse() {
		return signResponse;
	}

	public abstract int getIdCount();

	protected abstract byte[] getEncodedIds();
	
	public abstract RequestType getRequestType();
	
	@Override
	public byte[] getEncoded() {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// Тип запиту, нульове поле, ідентифікатори, три прапорці.

		try {
			// The field order written here is the order CertRequestFactory reads back, so changing
			// one side breaks decoding.
			int typeId = getRequestType().getTypeId();
			StreamUtils.writeInt32(bos, typeId);
			
			// This zero word is read and discarded when decoding.
			StreamUtils.writeInt32(bos, 0);
			
			byte[] encodedIds = getEncodedIds();
			bos.write(encodedIds);
			
			StreamUtils.writeInt32(bos, requestCertChain ? 1 : 0);
			
			StreamUtils.writeInt32(bos, includeExtraCACerts ? 1 : 0);
			
			StreamUtils.writeInt32(bos, signResponse ? 1 : 0);
		}
		catch (IOException e) {
			throw new CCX509RuntimeException("Помилка кодування запиту до CMP: " + 
					e.getLocalizedMessage(), e);
		}
		
		byte[] bytes = bos.toByteArray();
		
		return bytes;
	}

	@Override
	public DERObject toASN1Object() {
		
		// The ContentInfo uses id_iit_cmp_request as its content type, with the raw getEncoded
		// bytes as the OCTET STRING.
		byte[] contentBytes = getEncoded();
		
		ContentInfo ci = new ContentInfo(
				id_iit_cmp_request, 
				new DEROctetString(contentBytes));
		
		return ci.getDERObject();
	}
}
