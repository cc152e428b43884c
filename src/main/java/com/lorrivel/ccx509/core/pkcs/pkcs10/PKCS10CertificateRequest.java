/*
 * Parses PKCS#10 certification requests and reads their contents for the rest of the library.
 * getInstance turns an ASN.1 sequence, a DER stream or a byte array into an instance, and the
 * superclass holds the parsed request. Most extension getters go through get_requested_extensions,
 * which finds the pkcs-9 extensionRequest attribute and caches it in requestedExtensions. Other
 * readers use the subject name, public key and signature of the request. The request can also be
 * rendered as text or HTML, and its signature can be checked through the JCA Signature API.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs10;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.CCX509CertificateRequestType;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateHTMLFormatter;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.CertificationRequest;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Also implements CCX509CertificationRequestInfo, so that code elsewhere can read subject, key and
 * extension data the same way for every request type.
 */
public class PKCS10CertificateRequest extends CertificationRequest implements CCX509CertificationRequestInfo {

	/**
	 * Lazily filled by getKeyUsageObj. Once set, later calls return it without parsing again.
	 */
	protected KeyUsage 			keyUsage;
	/**
	 * Lazily filled by get_requested_extensions. It stays null while the request has no usable
	 * extensionRequest value, so those lookups scan the attributes again on every call.
	 */
	protected X509Extensions    requestedExtensions;

	/**
	 * Accepts null (returns null), an existing instance (returned as is), an ASN1Sequence, an
	 * InputStream holding one DER object, or a byte[]. Any other type throws
	 * IllegalArgumentException, and so do parse errors, wrapped with their cause.
	 */
	public static PKCS10CertificateRequest getInstance(Object o) {
		if (null == o)
			return null;

		if (o instanceof PKCS10CertificateRequest)
			return (PKCS10CertificateRequest)o;

		if (o instanceof ASN1Sequence){
			try {
				return new PKCS10CertificateRequest((ASN1Sequence)o);
			} catch (IOException e) {
				throw new IllegalArgumentException("Помилка у форматі запиту на сертифікацію.",e);
			} catch (CCX509Exception e) {
				throw new IllegalArgumentException("Помилка у форматі запиту на сертифікацію.",e);
			}
		}

		if (o instanceof InputStream){
			try {
				// Reads only the first ASN.1 object. Any bytes after it are ignored.
				ASN1InputStream asn1_is = new ASN1InputStream((InputStream)o);
				DERSequence seq = (DERSequence)asn1_is.readObject();
				// Closing the ASN1InputStream also closes the stream the caller passed in.
				asn1_is.close();
				// readObject returns null on an empty stream, so empty input is reported as a bad
				// format.
				if (null == seq)
					throw new IllegalArgumentException("Неприпустимий формат запиту на сертифікацію.");
				try {
					return new PKCS10CertificateRequest(seq);
				} catch (CCX509Exception e) {
					throw new IllegalArgumentException("Помилка у форматі запиту на сертифікацію.",e);
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("Помилка у форматі запиту на сертифікацію.",e);
			}
		}

		if (o instanceof byte[]) {
			// A byte array is wrapped in a stream and goes through the InputStream branch, so both
			// inputs are parsed and reported the same way.
			ByteArrayInputStream is = new ByteArrayInputStream((byte[])o);
			return getInstance(is);
		}

		throw new IllegalArgumentException("PKCS10CertificationRequest: непідтримуваний об'єкт у фабриці: "+o.getClass().getName());

	}


	/**
	 * Parsing of the sequence into request info, signature algorithm and signature is done by the
	 * superclass.
	 */
	public PKCS10CertificateRequest(ASN1Sequence seq) throws IOException, CCX509Exception {
		super(seq);
	}


	/**
	 * Builds a request from parts that already exist. The signature is stored as given and is not
	 * checked here.
	 */
	public PKCS10CertificateRequest(CertificationRequestInfo requestInfo, AlgorithmIdentifier algorithm,
                                    DERBitString signature) {
		super(requestInfo, algorithm, signature);
		return;
	}


	public PKCS10CertificateRequest(KeyType keyType, KeyMediaProvider media_provider, CCX509Certificate cert, KeyIdentifier subjectKeyId, DSTUPublicKey newPubKey, CCX509SecureMediaIO scm_io) throws CCX509Exception {
		X509Extensions extensions = cert.getCertificate().getTBSCert().getExtensions();
		extensions = X509ExtensionsFilter.exclude(extensions, ExtensionFilters.pkcs10FromCertificateExcludedOids);
	}



	/**
	 * Scans the request attributes in order and stops at the first extensionRequest attribute.
	 * Only that attribute's first value is parsed, as X509Extensions. A matching attribute with an
	 * empty value set returns null, even if a later attribute also matches.
	 */
	public X509Extensions get_requested_extensions() {
		if (null != requestedExtensions)
			return requestedExtensions;

		CertificationRequestInfo req_info = getCertificationRequestInfo();
		ASN1Set attributes = req_info.getAttributes();
		Enumeration<?> en = attributes.getObjects();
		while (en.hasMoreElements()){
			Attribute obj = Attribute.getInstance(en.nextElement());
			if (obj.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)){
				ASN1Set attrValues = obj.getAttrValues();
				if (attrValues.size() > 0){
					requestedExtensions =  X509Extensions.getInstance(attrValues.getObjectAt(0));
					return requestedExtensions;
				}
				else
					return null;
			}
		}
		return null;
	}

	/**
	 * Отримати ідентифікатор відкритого ключа.
	 */
	public KeyIdentifier  get_subject_key_id() {
		try {
			X509Extensions extensions = get_requested_extensions();
			if (extensions == null)
				return null;
			X509Extension extension = extensions.getExtension(X509Extension.subjectKeyIdentifier);
			if (extension == null)
				return null;
			SubjectKeyIdentifier skid = SubjectKeyIdentifier.getInstance(extension);
			return new KeyIdentifier(skid.getKeyIdentifier()); 
		}
		catch(IllegalArgumentException e){
			DebugHelper.println("PKCS10CertificationRequest: unable to parse request");
			DebugHelper.println(e);
		}
		catch(ClassCastException e){
			DebugHelper.println("PKCS10CertificationRequest: unable to parse request");
			DebugHelper.println(e);
		}
		return null;
	}


	public CertificationRequestInfo getRequestInfo(){
		return getCertificationRequestInfo();
	}


	/**
	 * Отримання відкритого ключа.
	 */
	public SubjectPublicKeyInfo get_subject_pki(){
		SubjectPublicKeyInfo pki = getRequestInfo().getSubjectPublicKeyInfo();
		return pki;
	}


	/**
	 * Unlike getKeyUsage, a missing keyUsage extension is an error here, and any parse failure is
	 * rethrown as CCX509InvalidFormatException with its cause.
	 */
	public KeyUsage getKeyUsageObj() throws CCX509InvalidFormatException {
		if (keyUsage != null)
			return keyUsage;
		X509Extension extension = null;
		X509Extensions extensions = get_requested_extensions();
		if (null != extensions)
			extension = extensions.getExtension(X509Extension.keyUsage);
		if (null == extension)
			throw new CCX509InvalidFormatException("Помилка у форматі запиту на сертифікацію: відсутнє розширення keyUsage.");
		try {
			keyUsage = new KeyUsage(KeyUsage.getInstance(extension));
		} catch (Exception e) {
			throw new CCX509InvalidFormatException("Помилка у форматі 'keyUsage' запиту на сертифікацію.",e);
		}
		return keyUsage;
	}


	/** 
	 * Метод що повертає тип об'єкту.
	 */
	public int get_type() {
		return 0;
	}


	/**
	 * Повернути тип запиту на сертифікацію.
	 */
	public CCX509CertificateRequestType getType(){
		return CCX509CertificateRequestType.PKCS10;
	}


	/**
	 * Повернути запит на сертифікацію у бінарній закодованій формі.
	 */
	public byte[] get_bytes(){
		byte [] bytes;
		bytes = this.toASN1Object().getDEREncoded();
		return bytes;
	}


	/**
	 * Повернути дату створення. 
	 */
	public Date get_date(){
		return null;
	}


	/**
	 * Перетворення об'єкту запиту у рядок.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();

		sb.append("Тип:\t");
		sb.append(getType().toString() + "\n");

		sb.append("Ід.ключа:\t" + get_subject_key_id());

		return sb.toString();
	}


	/**
	 * Raw bytes of the subject key identifier, or null when get_subject_key_id finds none.
	 */
	public byte[] getSubjectKeyID(){
		KeyIdentifier key_id = get_subject_key_id(); 
		if (key_id != null)
			return key_id.getBytes();
		return null;
	}


	/**
	 * Повернути внутрішній об'єкт запиту.
	 */
	public CertificationRequestInfo get_request_info(){
		return getCertificationRequestInfo();
	}


	/**
	 * Відображення тіла запиту у HTML форматі.
	 */
	public String toHTMLBody() {

		CertificationRequestInfo info = getCertificationRequestInfo();

		StringBuffer sb = new StringBuffer();
		
		sb.append("<table class=\"data\" align=\"center\">");

		sb.append("<tr><td colspan=\"2\"><h3>Власник</h3></td></tr>\n");
		X509Name subject = info.getSubject();
		sb.append(CertificateHTMLFormatter.nameToHtml(subject));

		sb.append("<tr><td colspan=\"2\"><h3>Відкритий ключ</h3></td></tr>\n");
		SubjectPublicKeyInfo pki = info.getSubjectPublicKeyInfo();
		sb.append(CertificateHTMLFormatter.dump_SubjectPKI(pki));

		X509Extensions extensions = get_requested_extensions();
		sb.append(CertificateHTMLFormatter.dump_X509Extensions(extensions));

		
		//виведення цифрового підпису
		sb.append("<tr><td colspan=\"2\"><h3>Цифровий підпис</h3></td>\n");
		sb.append("<tr><td>Алгоритм</td><td>");
		ASN1ObjectIdentifier sigOID = getSignatureAlgorithm().getAlgorithm();
		// Uses a readable name when the DSTU OID map knows the signature algorithm. Otherwise it
		// falls back to the dotted OID, for example "1.2.3".
		String alg_name = DSTUObjectIdentifiers.oid_to_name_map.get(sigOID); 
		if (alg_name == null)
			alg_name = sigOID.getId();
		sb.append(alg_name);
	
		sb.append("</td></tr>");
		sb.append("<tr><td>Підпис</td><td class=\"fixed\">");
		sb.append(CertificateHTMLFormatter.dump_bytes(getSignature().getBytes()));
		sb.append("</td></tr>\n");

		sb.append("</table>");
		return sb.toString();
	}
	


	/**
	 * 
	 * Перетворення об'єкту у HTML-рядок.
	 * 
	 */
	public String toHTML(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("<html><body>");
		sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"/>");
		sb.append("</head>\n");
		
		sb.append(CertificateHTMLFormatter.getCSS());
		
		sb.append("<h1>Інформація про запит на сертифікацію.</h1>\n");
		sb.append(toHTMLBody());

		//завершення документу
		sb.append("</body></html>");
		return sb.toString();
	}



	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		SubjectPublicKeyInfo subjPki = get_subject_pki(); 
		return subjPki;
	}


	protected X509Name getSubject() {
		return getCertificationRequestInfo().getSubject();
	}


	/**
	 * Maps an attribute name to its OID through X509Name.DefaultLookUp after lowercasing it, so
	 * "CN" and "cn" both find the common-name OID. A name the table does not know gives null.
	 */
	public String getSubjectComponent(String component_name) {
		DERObjectIdentifier oid = (DERObjectIdentifier) X509Name.DefaultLookUp.get(component_name.toLowerCase());
		if (oid == null)
			return null;
		return getSubjectComponent(oid);
	}


	public String[] getSubjectComponents(String component_name) {
		DERObjectIdentifier oid = (DERObjectIdentifier) X509Name.DefaultLookUp.get(component_name.toLowerCase());
		if (oid == null)
			return null;
		return getSubjectComponents(oid);
	}


	/**
	 * Returns only the first value of the attribute in the subject, or null when the OID is null
	 * or absent.
	 */
	public String getSubjectComponent(DERObjectIdentifier oid) {
		final X509Name subject = this.getSubject();
		if (oid == null)
			return null;
		Vector<?> values = subject.getValues(oid);
		if (values == null || values.size() == 0)
			return null;
		return values.elementAt(0).toString();
	}


	@SuppressWarnings("unchecked")
	public String[] getSubjectComponents(DERObjectIdentifier oid) {
		final X509Name subject = this.getSubject();
		if (oid == null)
			return null;
		Vector values = subject.getValues(oid);
		if (values == null || values.size() == 0)
			return null;
		Vector<String> components = new Vector<String>();
		Enumeration en_values = values.elements();
		while (en_values.hasMoreElements()) {
			components.add(en_values.nextElement().toString());
		}
		String[] component_strings = new String[components.size()];
		return components.toArray(component_strings);
	}


	@Override
	public String getSubjectName() {
		return getSubject().toString();
	}


	@Override
	public Principal getSubjectDN() {
		try {
			return new X500Principal(getSubject().getEncoded());
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}


	@Override
	public X500Principal getSubjectX500Principal() {
		return X509NameUtils.toX500Principal(getSubject());
	}


	@Override
	public String getCN() {
		String cn = getSubjectComponent(X509Name.CN); 
		if (null != cn)
			return cn;
		else {
			String surname = getSubjectComponent(X509Name.SURNAME);
			String givenName = getSubjectComponent(X509Name.GIVENNAME);
			StringBuilder sb = new StringBuilder();
			if (surname != null)
				sb.append(surname);
			if (givenName != null)
				sb.append(givenName);
			return sb.toString();
		}
	}


	@Override
	public byte[] getExtension(String oid_str) {
		X509Extensions extensions = get_requested_extensions();
		if (null == extensions)
			return null;
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(oid_str);
		X509Extension extension = extensions.getExtension(oid);
		if (null == extension)
			return null;
		return extension.getValue().getOctets();
	}

	/**
	 * Parse failures give null, the same result as a missing extension.
	 */
	protected SubjectDirectoryAttributes getSubjectDirectoryAttributes() {
		X509Extensions exts = get_requested_extensions();
		if (exts == null)
			return null;
		X509Extension ext = exts.getExtension(X509Extension.subjectDirectoryAttributes);
		if (ext == null)
			return null;
		try {
			ASN1Encodable o = ext.getParsedValue();
			SubjectDirectoryAttributes attrs = SubjectDirectoryAttributes.getInstance(o);
			return attrs;
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Returns the value set of the first directory attribute whose type equals oid, or null.
	 */
	protected ASN1Set getSubjectDirectoryAttributeValues(DERObjectIdentifier oid) {
		SubjectDirectoryAttributes attrs = getSubjectDirectoryAttributes();
		if (null == attrs)
			return null;
		Vector<ply.bouncycastle.asn1.x509.Attribute> v = attrs.getAttributes();
		Enumeration<ply.bouncycastle.asn1.x509.Attribute> en = v.elements();
		while (en.hasMoreElements()) {
			ply.bouncycastle.asn1.x509.Attribute attr = en.nextElement();
			if (attr.getAttrType().equals(oid)) {
				ASN1Set values = attr.getAttrValues();
				return values;
			}
		}
		return null;
	}
	

	/**
	 * Takes the string form of the first value only. Further values of the same attribute are
	 * ignored.
	 */
	protected String getSubjectDirectoryAttributeString(DERObjectIdentifier oid) {
		ASN1Set values = getSubjectDirectoryAttributeValues(oid);
		if (null == values || values.size() == 0)
			return null;
		DEREncodable t = values.getObjectAt(0);
		return t.toString();
	}


	/**
	 * Параметр користувача CustomId.
	 */
	@Override
	public String getCustomId() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.extUserID);
	}


	@Override
	public String getEDRPOU() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.EDRPOU_Code);
	}


	@Override
	public String getDRFOU() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.DRFOU_Code);
	}


	@Override
	public String getPassport() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.passport);
	}


	@Override
	public String getEDDRUN() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.id_ce_EDDRUN);
	}
	
	/**
	 * Walks the subjectAlternativeName GeneralNames in order and returns the first rfc822Name.
	 * Every failure, including a value that is not a string, is logged and gives null.
	 */
	public String getEmail() {
		X509Extensions extensions = get_requested_extensions();
		if (null == extensions)
			return null;
		X509Extension ext = extensions.getExtension(X509Extension.subjectAlternativeName);
		if (null == ext)
			return null;
		
		try {
			ASN1Encodable obj = ext.getParsedValue();
			Enumeration<?> it = DERSequence.getInstance(obj).getObjects();
			while (it.hasMoreElements()) {
				GeneralName genName = GeneralName.getInstance(it.nextElement());
				if (genName.getTagNo() == GeneralName.rfc822Name) {
					String email =  ((DERString)genName.getName()).getString();
					return email;
				}
			}
			return null;
		}
		catch(Throwable e) {
			DebugHelper.println("CertificationRequestInfo.getEmail: "+e);
			DebugHelper.println(e);
			return null;
		}
	}
	

	@Override
	public byte[] getPublicKeyBytes() {
		byte[] encapsed_bytes = this.getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		try {
			ASN1Object o = ASN1Object.fromByteArray(encapsed_bytes);
			return ((ASN1OctetString)o).getOctets();
		} catch(Throwable e) {
			DebugHelper.println("CertificationRequestInfo.getPublicKeyBytes: "+e);
			DebugHelper.println(e);
			return null;
		}
	}


	@Override
	public String get_profile_id() {
		X509Extensions extensions = get_requested_extensions();
		if (null == extensions)
			return null;
		X509Extension extension = extensions.getExtension(DSTUObjectIdentifiers.ext_cipher_profile);
		if (extension == null)
			return null;
		try {
			ASN1Encodable ext_value = extension.getParsedValue();
			if (! (ext_value instanceof ASN1Sequence))
				return null;
			if (((ASN1Sequence)ext_value).size() > 0) {
				DEREncodable obj = ((ASN1Sequence)ext_value).getObjectAt(0);
				if (! (obj instanceof ASN1ObjectIdentifier))
					return null;
				return ((ASN1ObjectIdentifier)obj).getId();
			}
			return null;
		} catch(IllegalArgumentException e) {
			return null;
		}
	}


	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		List<String> list = new ArrayList<String>();
		X509Extensions extensions = get_requested_extensions();
		X509Extension extKeyUsage = null;
		if (extensions != null)
			extKeyUsage = extensions.getExtension(X509Extension.extendedKeyUsage);
		if (extKeyUsage != null) {
			try {
				ASN1Encodable o = extKeyUsage.getParsedValue();
				if (o instanceof ASN1Sequence) {
					ASN1Sequence seq = (ASN1Sequence)o;
					for (int i = 0; i < seq.size(); i++)
						list.add(((DERObjectIdentifier)seq.getObjectAt(i)).getId());
				}
			}
			catch(IllegalArgumentException e){
				throw new CertificateParsingException("Помилка розбору 'extended key usage'.",e);
			}
		}
		return Collections.unmodifiableList(list);
	}


	@Override
	public boolean[] getKeyUsage() {
		X509Extensions extensions = get_requested_extensions();
		if (null == extensions)
			return new boolean[0];
		X509Extension ext = extensions.getExtension(X509Extension.keyUsage);

		if (ext != null) {
			ASN1Encodable o;
			try {
				o = ext.getParsedValue();
			}
			catch(IllegalArgumentException e) {
				return new boolean[0];
			}

			if (!(o instanceof DERBitString))
				return new boolean[0];
			DERBitString bits = (DERBitString)o;
			byte[] bytes = bits.getBytes();
			// Counts the meaningful bits. For example, one byte with 1 pad bit gives 1*8-1 = 7
			// bits.
			int length = (bytes.length * 8) - bits.getPadBits();

			// The array has at least 9 entries, so indexes 0 to 8 of the standard KeyUsage bits
			// can be read even when trailing zero bits were dropped from the encoding.
			boolean[] keyUsage = new boolean[(length < 9) ? 9 : length];
			for (int i = 0; i != length; i++)
				keyUsage[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
			return keyUsage;
		}
		return new boolean[0];
	}


	/**
	 * Отримати тип ключа запиту.
	 */
	@Override
	public KeyType getKeyType() {
		// Signature bits are checked before keyAgreement. A request with both digitalSignature and
		// keyAgreement is therefore SIGNATURE, and a request with neither gives null.
		boolean[] keyUsages = getKeyUsage();
		if (null != keyUsages) {
			// біти: 0 - digitalSignature, 1 - nonRepudiation, 4 - keyAgreement
			if (0 < keyUsages.length && keyUsages[0])
				return KeyType.SIGNATURE;
			else if (1 < keyUsages.length && keyUsages[1])
				return KeyType.SIGNATURE;
			else if (4 < keyUsages.length && keyUsages[4])
				return KeyType.KEY_AGREEMENT;
		}
		return null;
	}


	/**
	 * Отримування номеру(-ів) телефонів із запиту.
	 */
	@Override
	public Set<String> getSubjectTelephoneNumbers() {
		//Telephone Number
		ASN1Set valuesSet = getSubjectDirectoryAttributeValues(DSTUObjectIdentifiers.id_at_telephoneNumber);
		// When there are no phone attributes the result is an immutable empty set. Otherwise it is
		// a new set that the caller may change.
		if (null == valuesSet || valuesSet.size() == 0)
			return Collections.emptySet();
		
		// LinkedHashSet keeps the encoded order and drops duplicate numbers. Values that are not
		// ASN.1 strings are skipped.
		LinkedHashSet<String> values = new LinkedHashSet<String>();
		Enumeration<?> en = valuesSet.getObjects();
		while (en.hasMoreElements()) {
			DEREncodable o = (DEREncodable)en.nextElement();
			if (o instanceof DERString) {
				DERString derStr = (DERString)o;
				String value = derStr.getString();
				values.add(value);
			}
		}
		return values;
	}
	
	
	/**
	 * Верифікація цифрового підпису.
	 */
	public boolean verifySignature() {
		CertificationRequestInfo reqInfo = getRequestInfo();
		SubjectPublicKeyInfo spki = reqInfo.getSubjectPublicKeyInfo();
		AlgorithmIdentifier sigAlgId = getSignatureAlgorithm();
		byte[] sigBytes = getSignature().getBytes();

		try {
			PublicKey pubKey = JCEHelper.spkiToPublicKey(spki);
			// The algorithm is looked up by its dotted OID string, so a registered JCA provider
			// must map that OID to a Signature implementation.
			Signature sigEngine = Signature.getInstance(sigAlgId.getAlgorithm().getId());
			sigEngine.initVerify(pubKey);

			byte[] tbsBytes = this.reqInfo.getDEREncoded();
			sigEngine.update(tbsBytes);
			boolean sigValid = sigEngine.verify(sigBytes);
			return sigValid;
			
		} catch(Exception e) {
			if (DebugHelper.debugging()) {
				DebugHelper.println("PKCS10CertificateRequest:verify: error verifying signature: "+e.getLocalizedMessage());
				DebugHelper.println(e);
			}
			return false;
		}
	}


}
