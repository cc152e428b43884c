/*
 * Wraps a certificate request, either PKCS#10 or a RegisteredCertRequest, in an ASN.1 SEQUENCE of
 * a version INTEGER, an optional Time and an explicitly tagged OCTET STRING holding the request's
 * DER bytes, and serves the request's subject, key and requested extensions through
 * CCX509CertificationRequestInfo. Instances come either from parsing that SEQUENCE (getInstance or
 * the sequence constructor) or from an already built request object, and toASN1Object writes the
 * same layout back. The stored bytes are decoded lazily: the first accessor that needs them fills
 * the p10 or pkcs7 cache, and get_p10 gives a PKCS#10 view for both request kinds, which the
 * subject, key and attribute getters read. Requested extensions are gathered from extensionRequest
 * attributes and kept in requested_extensions once built, and the extension-based getters read
 * from there.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509CertificateRequestType;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CertificateHTMLFormatter;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Principal;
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
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

public class CertificateRequestContainer extends ASN1Encodable implements CCX509CertificationRequestInfo {

    protected int version;
    protected Time gen_date;
    protected final CCX509CertificateRequestType requestType;
    /**
     * DER encoding of the wrapped request, exactly the content of the tagged OCTET STRING;
     * get_bytes hands out copies, and the lazy decoders parse those copies.
     */
    protected byte[] request_bytes;
    
    /**
     * Decoding caches, null until first use; the constructors never fill them, so they are always
     * derived from request_bytes on demand.
     */
    protected PKCS10CertificateRequest p10 = null;
    protected RegisteredCertRequest pkcs7 = null;
    protected X509Extensions requested_extensions = null;
    
    /**
     * Context-specific tag numbers that select the request kind, used both when parsing and when
     * encoding; get_type returns the same numbers.
     */
    public static final int PKCS10_REQUEST = 0;
    public static final int PKCS7_REQUEST = 1;


    /**
     * Null and existing instances pass through unchanged, an ASN1Sequence goes to the constructor,
     * and a byte[] must hold one DER object that is a SEQUENCE; any other argument type falls
     * through to the final throw.
     */
    public static CertificateRequestContainer getInstance(Object o) throws CCX509InvalidFormatException {
        if (null == o || o instanceof CertificateRequestContainer) {
            return (CertificateRequestContainer) o;
        }

        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) o;
            return new CertificateRequestContainer(seq);
        }

        if (o instanceof byte[]) {
            try {
                ByteArrayInputStream bIs = new ByteArrayInputStream((byte[]) o);
                ASN1InputStream aIn = new ASN1InputStream(bIs);
                ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
                aIn.close();
                // readObject yields null on empty input, so this turns that case into an
                // IOException and it is reported as an invalid format like any read error.
                if (null == seq) {
                    throw new IOException("EOF");
                }

                return new CertificateRequestContainer(seq);
            } catch (IOException e) {
                throw new CCX509InvalidFormatException("неприпустимий формат контейнеру із запитом на сертифікацію.", e);
            } catch (ClassCastException e) {
                throw new CCX509InvalidFormatException("неприпустимий формат контейнеру із запитом на сертифікацію.", e);
            }
        }

        throw new CCX509InvalidFormatException("непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
    }

    /**
     * Expects 2 or 3 elements: version, optional Time, tagged request. Anything that fails inside
     * the try, including the unknown-tag exception thrown below, is caught and rethrown wrapped in
     * a new CCX509InvalidFormatException.
     */
    public CertificateRequestContainer(ASN1Sequence seq) throws CCX509InvalidFormatException {
        final int seqSize = seq.size();
        if (seqSize < 2 || seqSize > 3) {
            throw new CCX509InvalidFormatException("Неприпустимий розмір SEQUENCE контейнера із запитом на сертифікацію: " + seqSize);
        }

        try {
            int index = 0;
            this.version = DERInteger.getInstance(seq.getObjectAt(index++)).getValue().intValue();
            // the generation date is present only in a three-element sequence
            if (2 == seqSize-index) {
                this.gen_date = Time.getInstance(seq.getObjectAt(index++));
            } else {
                this.gen_date = null;
            }
            // A third element that is not tagged fails this cast and ends in the catch below as a
            // format error.
            ASN1TaggedObject tagged = (ASN1TaggedObject) seq.getObjectAt(index++);
            final int tagNo = tagged.getTagNo();
            switch (tagNo) {
                case PKCS10_REQUEST: {
                    this.requestType = CCX509CertificateRequestType.PKCS10;
                    break;
                }
                case PKCS7_REQUEST: {
                    this.requestType = CCX509CertificateRequestType.PKCS7;
                    break;
                }
                default:
                    throw new CCX509InvalidFormatException("Неприпустимий формат контейнера із запитом на сертифікацію: тип запроса " + tagNo);
            }

            // Explicit tagging (true) means the OCTET STRING sits inside the tag, which matches
            // how toASN1Object builds it.
            ASN1OctetString os = ASN1OctetString.getInstance(tagged, true);
            this.request_bytes = os.getOctets();
        } catch (Exception e) {
            throw new CCX509InvalidFormatException("Неприпустимий формат контейнера із запитом на сертифікацію.", e);
        }
    }

    /**
     * Version is always 0 here; a null date leaves gen_date null so the encoding has only two
     * elements.
     */
    public CertificateRequestContainer(RegisteredCertRequest request, Date gen_date) {
        this.version = 0;
        this.gen_date = (null == gen_date)? null: new Time(new DERGeneralizedTime(gen_date));
        this.requestType = CCX509CertificateRequestType.PKCS7;
        this.request_bytes = request.getDEREncoded();
    }
    
    /**
     * Same as the constructor above but marks the bytes as PKCS#10.
     */
    public CertificateRequestContainer(PKCS10CertificateRequest request, Date gen_date) {
        this.version = 0;
        this.gen_date = (null == gen_date)? null: new Time(new DERGeneralizedTime(gen_date));
        this.requestType = CCX509CertificateRequestType.PKCS10;
        this.request_bytes = request.getDEREncoded();
    }
    
    @Override
	public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(this.version));
        if (null != this.gen_date) {
            v.add(this.gen_date);
        }
        
        final int tagNo;
        switch (this.requestType) {
			case PKCS10:
				tagNo = PKCS10_REQUEST;
				break;
			case PKCS7:
				tagNo = PKCS7_REQUEST;
				break;
			default:
				throw new IllegalStateException();
        }
        DERTaggedObject tagged = new DERTaggedObject(true, tagNo, new DEROctetString(this.request_bytes));
        v.add(tagged);
        
        return new DERSequence(v);
    }
    
    @Override
    public int get_type() {
        switch (this.requestType) {
			case PKCS10:
				return 0;
			case PKCS7:
				return 1;
			default:
				throw new IllegalStateException();
        }
    }
    
    @Override
	public CCX509CertificateRequestType getType() {
    	return requestType;
    }

    @Override
	public byte[] get_bytes() {
        byte[] bytes = new byte[this.request_bytes.length];
        System.arraycopy(this.request_bytes, 0, bytes, 0, this.request_bytes.length);
        return bytes;
    }

    @Override
	public Date get_date() {
        if (null == this.gen_date) {
            return null;
        }
        
        return this.gen_date.getDate();
    }
    
    @Override
	public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Тип:\t" + this.requestType + "\n");
        sb.append("Дата:\t" + (this.gen_date == null? "не вказана": this.gen_date.getDate()) + "\n");
        sb.append("Ід.ключа:\t" + getSubjectKeyId());
        sb.append("\nТип ключа:\t" + getKeyType());
        String algName;
        try {
        	// If the OID has no known name the lookup throws and the dotted OID string is shown
        	// instead.
        	algName = JCEHelper.keyAlgOidToKeyAlgName(getSubjectPublicKeyInfo().getAlgorithmId().getAlgorithm());
        } catch (Exception e) {
        	algName = getSubjectPublicKeyInfo().getAlgorithmId().getAlgorithm().getId();
        }
        sb.append("\nАлгоритм:\t" + algName);
        
        return sb.toString();
    }

    /**
     * Decodes the request by its kind, caches the decoded object and asks it for the key
     * identifier; any failure is logged and gives null.
     */
    public KeyIdentifier getSubjectKeyId() {
        try {
            if (getType() == CCX509CertificateRequestType.PKCS10) {
                if (null == p10) {
                    p10 = PKCS10CertificateRequest.getInstance(get_bytes());
                }
                KeyIdentifier subject_key_id = p10.get_subject_key_id();
                return subject_key_id;

            } else{
                if (null == pkcs7) {
                    pkcs7 = RegisteredCertRequest.getInstance(get_bytes());
                }
                return pkcs7.getSubjectKeyId();
            }
        } catch (Exception e) {
            DebugHelper.println(e);
            return null;
        }
    }
    
    @Override
	public byte[] getSubjectKeyID() {
        KeyIdentifier key_id = getSubjectKeyId();
        if (key_id != null) {
            return key_id.getBytes();
        }

        return null;
    }

    /**
     * For PKCS#7 this returns the registered request's own request info, not the one from get_p10;
     * decoding failures are logged and give null.
     */
    public CertificationRequestInfo get_request_info() {

        try {
            if (getType() == CCX509CertificateRequestType.PKCS10) {
                if (null == p10) {
                    p10 = PKCS10CertificateRequest.getInstance(get_bytes());
                }
                return p10.getCertificationRequestInfo();

            } else {
                if (null == pkcs7) {
                    pkcs7 = RegisteredCertRequest.getInstance(get_bytes());
                }
                return pkcs7.get_request_info();
            }
        } catch (Exception e) {
            DebugHelper.println(e);
            return null;
        }

    }
    
    @Override
	public String toHTML() {
        try {
            if (null == p10) {
                if (getType() == CCX509CertificateRequestType.PKCS10) {
                    p10 = PKCS10CertificateRequest.getInstance(get_bytes());
                } else {
	                if (null == pkcs7) {
	                    pkcs7 = RegisteredCertRequest.getInstance(get_bytes());
	                }
	                p10 = pkcs7.get_p10();
                }
            }
        } catch (Exception e) {
            DebugHelper.println(e);
            return null;
        }

        CertificationRequestInfo info = p10.getCertificationRequestInfo();


        StringBuffer sb = new StringBuffer();
        sb.append("<html><body>");
        sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"/>");
        sb.append("</head>\n");
        sb.append(CertificateHTMLFormatter.getCSS());
        sb.append("<h1>Інформація про запит на сертифікацію.</h1>\n");

        sb.append("<table class=\"data\" align=\"center\">");

        sb.append("<tr><td colspan=\"2\"><h3>Власник</h3></td></tr>\n");
        X509Name subject = info.getSubject();
        sb.append(CertificateHTMLFormatter.nameToHtml(subject));

        sb.append("<tr><td colspan=\"2\"><h3>Відкритий ключ</h3></td></tr>\n");
        SubjectPublicKeyInfo pki = info.getSubjectPublicKeyInfo();
        sb.append(CertificateHTMLFormatter.dump_SubjectPKI(pki));

       // Extensions come from the PKCS#10 object itself here, not from get_requested_extensions.
       X509Extensions extensions = p10.get_requested_extensions();
        sb.append(CertificateHTMLFormatter.dump_X509Extensions(extensions));

        sb.append("<tr><td colspan=\"2\"><h3>Цифровий підпис</h3></td>\n");

        sb.append("<tr><td>Алгоритм</td><td>");
        ASN1ObjectIdentifier sigOID = p10.getSignatureAlgorithm().getAlgorithm();
        String alg_name;
        try {
        	alg_name = JCEHelper.sigAlgOidToName(sigOID);
        } catch (Exception e) {
        	alg_name= sigOID.getId();
        }
        // The name falls back to the dotted OID both when the lookup throws and when it returns
        // null.
        if (null == alg_name) {
        	alg_name= sigOID.getId();
        }
        sb.append(alg_name);
        sb.append("</td></tr>");

        sb.append("<tr><td>Підпис</td><td class=\"fixed\">");
        sb.append(CertificateHTMLFormatter.dump_bytes(p10.getSignature().getBytes()));
        sb.append("</td></tr>\n");

        sb.append("</table>");
        sb.append("</body></html>");
        return sb.toString();
    }


    /**
     * Unlike the other decoding accessors, a decoding failure here is rethrown as
     * CCX509RuntimeException, so every getter built on get_p10 throws instead of returning null
     * for a malformed request.
     */
    protected PKCS10CertificateRequest get_p10() {
        if (null == p10) {
            try {
                if (getType() == CCX509CertificateRequestType.PKCS10) {
                    p10 = PKCS10CertificateRequest.getInstance(get_bytes());
                } else {
                    if (null == pkcs7) {
                        pkcs7 = RegisteredCertRequest.getInstance(get_bytes());
                    }
                    p10 = pkcs7.get_p10();
                }
            } catch (Exception e) {
                DebugHelper.println(e);
                throw new CCX509RuntimeException("Помилка у запроcі на сертифікацію. " + e, e);
            }
        }

        return p10;
    }

    @Override
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        PKCS10CertificateRequest req = get_p10();
        if (null == req) {
            return null;
        }
        
        SubjectPublicKeyInfo subjPki = req.get_subject_pki();
        return subjPki;
    }

    protected X509Name getSubject() {
        PKCS10CertificateRequest p10 = get_p10();
        return p10.getCertificationRequestInfo().getSubject();
    }

    /**
     * The name is matched case-insensitively against X509Name.DefaultLookUp, so "CN" and "cn" both
     * work; an unknown name gives null.
     */
    public String getSubjectComponent(String component_name) {
        DERObjectIdentifier oid = (DERObjectIdentifier) X509Name.DefaultLookUp.get(component_name.toLowerCase());
        if (null == oid) {
            return null;
        }

        return getSubjectComponent(oid);
    }
    
    public String[] getSubjectComponents(String component_name) {
        DERObjectIdentifier oid = (DERObjectIdentifier) X509Name.DefaultLookUp.get(component_name.toLowerCase());
        if (null == oid) {
            return null;
        }

        return getSubjectComponents(oid);
    }

    /**
     * Returns only the first value for the OID, as a string, or null when the subject has none.
     */
    public String getSubjectComponent(DERObjectIdentifier oid) {
        X509Name subject = getSubject();
        if (oid == null) {
            return null;
        }

        Vector<?> values = subject.getValues(oid);
        if (values == null || values.size() == 0) {
            return null;
        }

        return values.elementAt(0).toString();

    }
    
    /**
     * Returns every value for the OID in subject order, or null rather than an empty array when
     * there are none.
     */
    public String[] getSubjectComponents(DERObjectIdentifier oid) {
        X509Name subject = getSubject();
        if (oid == null) {
            return null;
        }

        Vector<?> values = subject.getValues(oid);
        if (values == null || values.size() == 0) {
            return null;
        }
        
        Vector<String> components = new Vector<String>();
        Enumeration<?> en_values = values.elements();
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
        if (null != cn) {
            return cn;
        }
        
        String surname = getSubjectComponent(X509Name.SURNAME);
        String givenName = getSubjectComponent(X509Name.GIVENNAME);
        StringBuilder sb = new StringBuilder();
        if (surname != null) {
        	sb.append(surname);
        }
        if (givenName != null) {
        	sb.append(givenName);
        }
        return sb.toString();
    }

    /**
     * Collects every request attribute of the given type in set order; entries that cannot be
     * parsed as an Attribute are skipped silently, and the result is never null.
     */
    protected Vector<Attribute> getAttributes(DERObjectIdentifier oid) {
        Vector<Attribute> attrs = new Vector<Attribute>();
        CertificationRequestInfo p10 = get_p10().getCertificationRequestInfo();
        ASN1Set all_attrs = p10.getAttributes();
        if (null == all_attrs) {
            return attrs;
        }

        Enumeration<?> en = all_attrs.getObjects();
        while (en.hasMoreElements()) {
            try {
                Attribute attribute = Attribute.getInstance(en.nextElement());
                if (attribute.getAttrType().equals(oid)) {
                    attrs.add(attribute);
                }
            } catch (Exception e) {
            }
        }

        return attrs;
    }


    /**
     * Merges the extensions from every value of every extensionRequest attribute into one
     * generator. The try wraps the inner loop, so a value that fails to parse drops the rest of
     * that attribute's values and moves to the next attribute. When no such attribute exists null
     * is returned and not cached, so the scan repeats on each call.
     */
    protected X509Extensions get_requested_extensions() {
        if (null != requested_extensions) {
            return requested_extensions;
        }

        X509ExtensionsGenerator gen = new X509ExtensionsGenerator();
        Vector<Attribute> attrs = getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        if (null == attrs || attrs.size() == 0) {
            return null;
        }

        Enumeration<Attribute> en_attrs = attrs.elements();
        while (en_attrs.hasMoreElements()) {
            Attribute attribute = en_attrs.nextElement();
            ASN1Set attr_values = attribute.getAttrValues();
            Enumeration<?> en_attr_values = attr_values.getObjects();
            try {
                while (en_attr_values.hasMoreElements()) {
                    X509Extensions exts = X509Extensions.getInstance(en_attr_values.nextElement());
                    ASN1ObjectIdentifier[] oids = exts.getExtensionOIDs();
                    for (int i = 0; i < oids.length; ++i) {
                        X509Extension ext = exts.getExtension(oids[i]);
                        gen.addExtension(oids[i], ext.isCritical(), ext.getParsedValue());
                    }
                }
            } catch (Exception e) {
                continue;
            }
        }

        requested_extensions = gen.generate();
        return requested_extensions;
    }

    @Override
	public byte[] getExtension(String oid_str) {
        X509Extensions extensions = get_requested_extensions();
        if (null == extensions) {
            return null;
        }
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(oid_str);

        X509Extension extension = extensions.getExtension(oid);
        if (null == extension) {
            return null;
        }

        return extension.getValue().getOctets();
    }

    /**
     * Reads the subjectDirectoryAttributes extension from the requested extensions; a missing
     * extension or a value that fails to parse gives null.
     */
    protected SubjectDirectoryAttributes getSubjectDirectoryAttributes() {
        X509Extensions exts = get_requested_extensions();
        if (null == exts) {
            return null;
        }
        X509Extension ext = exts.getExtension(X509Extension.subjectDirectoryAttributes);
        if (null == ext) {
            return null;
        }

        try {
            ASN1Encodable o = ext.getParsedValue();
            SubjectDirectoryAttributes attrs = SubjectDirectoryAttributes.getInstance(o);

            return attrs;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the first attribute with a matching type is used; its whole value set is returned.
     */
    protected ASN1Set getSubjectDirectoryAttributeValues(DERObjectIdentifier oid) {
        SubjectDirectoryAttributes attrs = getSubjectDirectoryAttributes();
        if (null == attrs) {
            return null;
        }

        Vector<Attribute> v = attrs.getAttributes();
        Enumeration<Attribute> en = v.elements();
        while (en.hasMoreElements()) {
            Attribute attr = en.nextElement();
            if (attr.getAttrType().equals(oid)) {
                ASN1Set values = attr.getAttrValues();
                return values;
            }
        }

        return null;
    }

    /**
     * Takes the first value of the matching attribute and returns its toString, or null when the
     * attribute or its values are missing.
     */
    protected String getSubjectDirectoryAttributeString(DERObjectIdentifier oid) {
        ASN1Set values = getSubjectDirectoryAttributeValues(oid);
        if (null == values || values.size() == 0) {
            return null;
        }

        DEREncodable t = values.getObjectAt(0);
        return t.toString();
    }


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

    @Override
	public String getEmail() {
        X509Extensions extensions = get_requested_extensions();
        if (null == extensions) {
        	return null;
        }

        X509Extension ext = extensions.getExtension(X509Extension.subjectAlternativeName);
        if (null == ext)
        {
				return null;
		}

		try {
		    ASN1Encodable obj = ext.getParsedValue();

		    Enumeration<?> it = DERSequence.getInstance(obj).getObjects();
		    while (it.hasMoreElements()) {
		        GeneralName genName = GeneralName.getInstance(it.nextElement());
		        if (genName.getTagNo() == GeneralName.rfc822Name) {
		            String email = ((DERString) genName.getName()).getString();
		            return email;
		        }
		    }
		} catch (Throwable e) {
		    DebugHelper.println("CertificationRequestInfo.getEmail: " + e);
		    DebugHelper.println(e);
		    return null;
		}

		return null;
    }

    @Override
	public byte[] getPublicKeyBytes() {
        byte[] encapsed_bytes = get_p10().getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        try {
            ASN1Object o = ASN1Object.fromByteArray(encapsed_bytes);
            return ((ASN1OctetString) o).getOctets();
        } catch (Throwable e) {
            DebugHelper.println("CertificationRequestInfo.getPublicKeyBytes: " + e);
            DebugHelper.println(e);
            return null;
        }
    }


    @Override
	public String get_profile_id() {
        final X509Extensions extensions = get_requested_extensions();
        if (null == extensions) {
        	return null;
        }

        final X509Extension extension = extensions.getExtension(DSTUObjectIdentifiers.ext_cipher_profile);
        if (extension == null) {
            return null;
        }

        try {
            ASN1Encodable ext_value = extension.getParsedValue();
            if (!(ext_value instanceof ASN1Sequence)) {
                return null;
            }

            ASN1Sequence seq = (ASN1Sequence) ext_value;
            if (seq.size() <= 0) {
                return null;
            }

            DEREncodable obj = seq.getObjectAt(0);
            if (!(obj instanceof ASN1ObjectIdentifier)) {
                return null;
            }

            return ((ASN1ObjectIdentifier) obj).getId();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		final List<String> list = new ArrayList<String>();
		final X509Extensions extensions = get_requested_extensions();
		X509Extension extKeyUsage = null;

		if (extensions != null) {
			extKeyUsage = extensions.getExtension(X509Extension.extendedKeyUsage);
		}

		if (extKeyUsage != null) {
			try {
				final ASN1Encodable o = extKeyUsage.getParsedValue();

				if (o instanceof ASN1Sequence) {
					final ASN1Sequence seq = (ASN1Sequence) o;

					for (int i = 0; i < seq.size(); i++) {
						list.add(((DERObjectIdentifier) seq.getObjectAt(i)).getId());
					}
				}
			} catch (final IllegalArgumentException e) {
				throw new CertificateParsingException("Помилка розбору 'extended key usage'.", e);
			}
		}

		return Collections.unmodifiableList(list);
	}

    @Override
	public boolean[] getKeyUsage() {
		final X509Extensions extensions = get_requested_extensions();
		if (null == extensions) {
			return new boolean[0];
		}

		final X509Extension ext = extensions.getExtension(X509Extension.keyUsage);
		if (ext != null) {
			final ASN1Encodable o;
			try {
				o = ext.getParsedValue();
			} catch (final IllegalArgumentException e) {
				return new boolean[0];
			}

			if (!(o instanceof DERBitString)) {
				return new boolean[0];
			}

			final DERBitString bits = (DERBitString) o;
			final byte[] bytes = bits.getBytes();
			// Counts the bits actually present: one byte 0x06 with 1 pad bit gives 8 - 1 = 7 bits.
			final int length = (bytes.length * 8) - bits.getPadBits();
			final boolean[] keyUsage = new boolean[(length < 9) ? 9 : length];

			for (int i = 0; i != length; i++) {
				// Bits are read most significant first: for byte 0x06, i = 5 tests 0x80 >>> 5 =
				// 0x04 and i = 6 tests 0x02, both set, so indices 5 and 6 are true.
				keyUsage[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
			}

			return keyUsage;
		}

		return new boolean[0];
	}

    @Override
	public KeyType getKeyType() {
		final boolean[] keyUsages = getKeyUsage();
		// bit 0: digitalSignature
		if (0 < keyUsages.length) {
			if (keyUsages[0]) {
				return KeyType.SIGNATURE;
			}
		}
		// bit 1: nonRepudiation
		if (1 < keyUsages.length) {
			if (keyUsages[1]) {
				return KeyType.SIGNATURE;
			}
		}
		// bit 4: keyAgreement
		if (4 < keyUsages.length) {
			if (keyUsages[4]) {
				return KeyType.KEY_AGREEMENT;
			}
		}

		return null;
	}

    @Override
	public Set<String> getSubjectTelephoneNumbers() {
		final ASN1Set valuesSet = getSubjectDirectoryAttributeValues(DSTUObjectIdentifiers.id_at_telephoneNumber);
		if ((null == valuesSet) || (valuesSet.size() == 0)) {
			return Collections.emptySet();
		}

		final Set<String> values = new LinkedHashSet<>();
		final Enumeration<?> en = valuesSet.getObjects();
		while (en.hasMoreElements()) {
			final DEREncodable o = (DEREncodable) en.nextElement();
			if (o instanceof DERString) {
				final DERString derStr = (DERString) o;
				final String value = derStr.getString();
				values.add(value);
			}
		}

		return values;
	}
}
