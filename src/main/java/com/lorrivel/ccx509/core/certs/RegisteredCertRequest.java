/*
 * Wraps a registered certificate request: a CMS ContentInfo carrying SignedData whose encapsulated
 * content is itself a ContentInfo holding a PKCS#10 request. Each constructor unwraps both layers,
 * keeping the SignedData for re-encoding and the parsed PKCS#10 request, to which every subject,
 * key and extension accessor delegates unchanged. getInstance is the entry point: it passes
 * existing instances through, sends ASN.1 objects and streams (byte arrays included) to the
 * matching constructor, and turns format errors into IllegalArgumentException. toASN1Object
 * rebuilds the outer ContentInfo, while get_bytes returns only the SignedData.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateRequestType;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Зареєстрований запит на сертифікат. Має формат PKCS#7, у складі
 * якого знаходиться запит на сертифікат PKCS#10.
 * 
 */
public class RegisteredCertRequest implements CCX509CertificationRequestInfo {

	/**
	 * Parsed inner request; every constructor sets it, and all subject and key accessors read from
	 * it.
	 */
	private PKCS10CertificateRequest pkcs10;

	/**
	 * Outer SignedData, kept so the request can be encoded again.
	 */
	private SignedData regReq;

	/**
	 * Повертає інформацію про відкритий ключ об'єкту, для якого сформовано
	 * даний запит.
	 * 
	 */
	public SubjectPublicKeyInfo get_subject_pki() {
		return pkcs10.get_subject_pki();
	}

	public CertificationRequestInfo get_request_info() {
		return pkcs10.getRequestInfo();
	}

	public DERObject toASN1Object() {

		// Builds the ContentInfo layout by hand: the signedData identifier followed by the
		// SignedData under context tag [0], matching what the constructors unwrap.
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(PKCSObjectIdentifiers.signedData);

		v.add(new DERTaggedObject(0, regReq));

		return new DERSequence(v);
	}

	/**
	 * Повертає DER-кодоване представлення запиту.
	 * 
	 */
	public byte[] getDEREncoded() {
		// The encoding is the full ContentInfo, unlike get_bytes, which returns only the inner
		// SignedData.
		DERObject o = toASN1Object();
		return o.getDEREncoded();
	}

	/**
	 * Повертає екземпляр цього класу. Якщо параметр o - вже екземпляр цього
	 * класу, він повертається напряму. Якщо o - об'єкт DEREncodable,
	 * InputStream або масив байтів, виконується його розбір як DER-кодованого
	 * представлення.
	 * 
	 * @param o
	 * @return екземпляр класу або null, якщо o дорівнює null
	 */
	public static RegisteredCertRequest getInstance(Object o) {

		// A null argument yields null rather than an exception.
		if (null == o) {
			return null;
		}

		if (o instanceof RegisteredCertRequest) {
			return (RegisteredCertRequest) o;
		}

		// A CCX509Exception from the constructor is rethrown unchecked, so the factory only ever
		// fails with IllegalArgumentException.
		if (o instanceof DEREncodable) {
			try {
				return new RegisteredCertRequest((DEREncodable) o);
			} catch (CCX509Exception e) {
				throw new IllegalArgumentException(
						"Помилка у форматі зареєстрованого запиту на сертифікат.", e);
			}
		}

		if (o instanceof InputStream) {
			try {
				return new RegisteredCertRequest((InputStream) o);
			} catch (IOException e) {
				throw new IllegalArgumentException(
						"Помилка у форматі зареєстрованого запиту на сертифікат.", e);
			} catch (CCX509Exception e) {
				throw new IllegalArgumentException(
						"Помилка у форматі зареєстрованого запиту на сертифікат.", e);
			}
		}

		if (o instanceof byte[]) {
			try {
				// A byte array is wrapped in a stream and parsed by the stream constructor, not by
				// the byte[] constructor.
				InputStream is = new ByteArrayInputStream((byte[]) o);
				return new RegisteredCertRequest(is);
			} catch (IOException | CCX509Exception e) {
				throw new IllegalArgumentException(
						"Помилка у форматі зареєстрованого запиту на сертифікат.", e);
			}
		}

		// Any other type is rejected, with its class name in the message.
		throw new IllegalArgumentException(
				"RegisteredCertRequest: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());

	}

	protected RegisteredCertRequest(InputStream is) throws IOException, CCX509InvalidFormatException {

		try {

			// Only the first ASN.1 object is read from the stream; any bytes after it are ignored.
			ASN1InputStream dis = new ASN1InputStream(is);

			ContentInfo content_info = ContentInfo.getInstance(dis.readObject());

			dis.close();

			// A null here means no ContentInfo was obtained, for example from empty input.
			if (null == content_info) {
				throw new CCX509InvalidFormatException(
						"Неприпустимий формат зареєстрованого запиту на сертифікацію.");
			}

			regReq = SignedData.getInstance(content_info.getContent());

			// The SignedData's encapsulated content must itself be a ContentInfo; its content is
			// re-encoded to DER and parsed as PKCS#10.
			content_info = ContentInfo.getInstance(regReq.getEncapContentInfo().getContent());

			pkcs10 = PKCS10CertificateRequest.getInstance(content_info.getContent().getDERObject()
					.getDEREncoded());

		} catch (ClassCastException | IllegalArgumentException e) {
			// Cast and argument errors from the ASN.1 parsers mean the structure did not match and
			// become a format error; an IOException while reading is passed on unchanged by this
			// constructor.
			throw new CCX509InvalidFormatException(
					"Неприпустимий формат зареєстрованого запиту на сертифікацію.", e);
		}

	}

	protected RegisteredCertRequest(DEREncodable obj) throws CCX509InvalidFormatException {

		try {

			// Same unwrapping as the stream constructor, but it starts from an already parsed
			// object, so nothing is read and no IOException can occur.
			ContentInfo content_info = ContentInfo.getInstance(obj);

			if (null == content_info) {
				throw new CCX509InvalidFormatException(
						"Неприпустимий формат зареєстрованого запиту запиту на сертифікацію.");
			}

			regReq = SignedData.getInstance(content_info.getContent());

			content_info = ContentInfo.getInstance(regReq.getEncapContentInfo().getContent());

			pkcs10 = PKCS10CertificateRequest.getInstance(content_info.getContent().getDERObject()
					.getDEREncoded());

		} catch (ClassCastException | IllegalArgumentException e) {
			throw new CCX509InvalidFormatException(
					"Неприпустимий формат зареєстрованого запиту запиту на сертифікацію.", e);
		}

	}

	/**
	 * Конструктор.
	 * 
	 * @param data
	 *            - вміст запиту на сертифікат у вигляді DER-кодованого масиву
	 *            байтів.
	 * @throws CCX509InvalidFormatException
	 */
	protected RegisteredCertRequest(byte[] data) throws CCX509InvalidFormatException {

		// Same unwrapping again; here an IOException while reading is folded into the format error
		// as well. getInstance does not call this constructor.
		try {

			ByteArrayInputStream is = new ByteArrayInputStream(data);

			ASN1InputStream dis = new ASN1InputStream(is);

			ContentInfo content_info = ContentInfo.getInstance(dis.readObject());

			dis.close();

			if (null == content_info) {
				throw new CCX509InvalidFormatException(
						"Неприпустимий формат зареєстрованого запиту на сертифікацію.");
			}

			regReq = SignedData.getInstance(content_info.getContent());

			content_info = ContentInfo.getInstance(regReq.getEncapContentInfo().getContent());

			pkcs10 = PKCS10CertificateRequest.getInstance(content_info.getContent().getDERObject()
					.getDEREncoded());

		} catch (IOException | ClassCastException | IllegalArgumentException e) {
			throw new CCX509InvalidFormatException(
					"Неприпустимий формат зареєстрованого запиту на сертифікацію.", e);
		}

	}

	public KeyIdentifier getSubjectKeyId() {
		return pkcs10.get_subject_key_id();
	}

	public PKCS10CertificateRequest get_p10() {
		return pkcs10;
	}

	/**
	 * Повертає ідентифікатор ключа суб'єкта запиту
	 */
	@Override
	public byte[] getSubjectKeyID() {
		return pkcs10.getSubjectKeyID();
	}

	/**
	 * Повертає внутрішній ідентифікатор запиту
	 */
	@Override
	public String getCustomId() {
		return pkcs10.getCustomId();
	}

	/**
	 * Повертає ім'я суб'єкта запиту
	 * 
	 */
	@Override
	public Principal getSubjectDN() {
		return pkcs10.getSubjectDN();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return pkcs10.getSubjectX500Principal();
	}

	@Override
	public String getSubjectName() {
		return pkcs10.getSubjectName();
	}

	@Override
	public String getCN() {
		return pkcs10.getCN();
	}

	@Override
	public String getEDRPOU() {
		return pkcs10.getEDRPOU();
	}

	@Override
	public String getDRFOU() {
		return pkcs10.getDRFOU();
	}

	@Override
	public String getEDDRUN() {
		return pkcs10.getEDDRUN();
	}

	@Override
	public String getPassport() {
		return pkcs10.getPassport();
	}

	@Override
	public Set<String> getSubjectTelephoneNumbers() {
		return pkcs10.getSubjectTelephoneNumbers();
	}

	@Override
	public byte[] getPublicKeyBytes() {
		return pkcs10.getPublicKeyBytes();
	}

	@Override
	public byte[] getExtension(String oid) {
		return pkcs10.getExtension(oid);
	}

	@Override
	public String getEmail() {
		return pkcs10.getEmail();
	}

	@Override
	public String get_profile_id() {
		return pkcs10.get_profile_id();
	}

	@Override
	public boolean[] getKeyUsage() {
		return pkcs10.getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return pkcs10.getExtendedKeyUsage();
	}

	@Override
	public byte[] get_bytes() {
		// Only the SignedData is encoded here, without the ContentInfo wrapper that getDEREncoded
		// adds.
		return regReq.getDEREncoded();
	}

	@Override
	public int get_type() {
		return 1;
	}

	@Override
	public CCX509CertificateRequestType getType() {
		// The request is always reported as PKCS7, whatever the inner PKCS#10 contains.
		return CCX509CertificateRequestType.PKCS7;
	}

	@Override
	public KeyType getKeyType() {
		return pkcs10.getKeyType();
	}

	@Override
	public Date get_date() {
		// No date is kept for this request, so callers always get null.
		return null;
	}

	@Override
	public String toHTML() {
		// The page header and style come from here and CertificateHTMLFormatter; the request
		// details come from the PKCS#10 body.
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body>");
		sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"/>");
		sb.append("</head>\n");
		sb.append(CertificateHTMLFormatter.getCSS());
		sb.append("<h1>Інформація про запит на сертифікацію.</h1>\n");
		sb.append(pkcs10.toHTMLBody());
		sb.append("</body></html>");
		return sb.toString();
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("Тип:\t");
		sb.append("PKCS#7" + "\n");

		// The key identifier text is whatever KeyIdentifier's toString produces.
		sb.append("Ід.ключа:\t" + getSubjectKeyId());

		return sb.toString();
	}

	@Override
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		// Unlike get_subject_pki, this goes through the interface method of the PKCS#10 request.
		return pkcs10.getSubjectPublicKeyInfo();
	}

}
