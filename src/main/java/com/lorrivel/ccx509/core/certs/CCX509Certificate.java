/*
 * Wraps a parsed DSTUCertificate so it can be used both as a standard java.security
 * X509Certificate and through the library's own certificate info interface. The public getInstance
 * factories parse streams, bytes, JCA certificates or ASN.1 objects into a DSTUCertificate, and
 * the private constructor derives once the key identifiers, issuer-and-serial, hash code,
 * unsupported critical extensions, OCSP and TSA address lists and signature algorithm name. Most
 * accessors delegate to the wrapped certificate, while others interpret subject attributes, QC
 * statements, alternative names, policies and PSD2 data. Costly values (signature check result, QC
 * statements, OtherCertID and ESSCertIDv2 identifiers) are computed on first use and cached in
 * atomic references, a volatile field or a lock-guarded map. Equality and hashing rest on the
 * subject key identifier, with issuer and serial number or the full encoding as fallback.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.Validity;
import com.lorrivel.ccx509.cert.qc.PSD2Info;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.qc.PSD2AuthorizationNumberIdentifierInfoImpl;
import com.lorrivel.ccx509.core.certs.qc.PSD2InfoImpl;
import com.lorrivel.ccx509.core.certs.qc.PSD2QcTypeImpl;
import com.lorrivel.ccx509.core.certs.qc.QcStatement;
import com.lorrivel.ccx509.core.certs.qc.QcStatementsImpl;
import com.lorrivel.ccx509.core.certs.qc.SemanticsIdentifierFactory;
import com.lorrivel.ccx509.core.certs.qc.SemanticsIdentifierInfoImpl;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkix.iitquirks.IssuerSerialWithQuirks;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.OtherCertID;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.DistributionPoint;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;
import ply.bouncycastle.asn1.x509.PolicyInformation;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;
import ply.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import ply.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import ply.bouncycastle.asn1.x509.qualified.MonetaryValue;
import ply.bouncycastle.asn1.x509.qualified.QCStatement;
import ply.bouncycastle.util.Arrays;

/**
 * This class provides X.509 certificate implementation.
 * It uses customized BouncyCastle cryptography API.
 * 
 */
public class CCX509Certificate extends X509Certificate implements CCX509CertificateInfo, X509Extension, DEREncodable {
	
	/**
	 * Checks this certificate's signature using the issuer's public key as reached through
	 * keyMedia. A mismatch between this certificate's issuer key id and the issuer certificate's
	 * subject key id returns false at once and is never cached, so a later call with the right
	 * issuer can still succeed.
	 */
	public boolean verifySignature(KeyMediaProvider keyMedia, CCX509Certificate issuerCert) throws CCX509Exception {
		KeyIdentifier issuerKeyId = issuerCert.getSubjectKeyId();
		if(!this.getIssuerKeyId().equals(issuerKeyId)) {
			if(DebugHelper.debugging())
				DebugHelper.println(String.format("Verifying cert sig: issuer cert keyId differs from the supplied certificate subject keyId: %s, %s", this.getIssuerKeyId(), issuerKeyId));
			return false;
		}
		
		// Only a completed verification fills this cache, and since it holds no issuer reference,
		// any later call that passes the key id check gets the first result back.
		Boolean sigVerificationResult = this.sigVerificationResult.get();
		if(null != sigVerificationResult)
			return sigVerificationResult;
		
		if(DebugHelper.debugging()) {
			DebugHelper.println("Verifying cert sig...");
			DebugHelper.println(X509CertHelper.getCertNamesSerialAndKeyIdText(this));
		}
		
		// The signature covers the DER encoding of the TBS part, so these bytes must be exactly
		// what the issuer signed; re-encoding a changed structure would make a valid signature
		// fail.
		byte[] tbsCertBytes = this.getCertificate().getTBSCert().getDEREncoded();
		
		ASN1ObjectIdentifier sigAlgOid = this.getCertificate().getSignatureAlgOid();
		
		// The key media builds a verifier for the algorithm named in this certificate, bound to
		// the issuer certificate's key, and the TBS bytes have to be fed in before verify is
		// called.
		SignatureProvider sigProv = keyMedia.initVerify(sigAlgOid, issuerCert);
		sigProv.update(tbsCertBytes);
		
		byte[] rawSignatureBytes = this.getCertificate().getSignature();
		boolean sigValid = sigProv.verify(rawSignatureBytes);
		if(DebugHelper.debugging())
			DebugHelper.println("sigValid=" + sigValid);
		// compareAndSet keeps whichever result was stored first when two threads verify at once;
		// both threads compute the same answer for the same issuer, so the race costs time but not
		// correctness.
		this.sigVerificationResult.compareAndSet(null, sigValid);
		return sigValid;
	}
	
	/**
	 * Each factory turns its input into a DSTUCertificate first, so any parsing error comes from
	 * that step and no partly built wrapper is returned.
	 */
	public static CCX509Certificate getInstance(InputStream is) throws CertificateParsingException, IOException {
		DSTUCertificate cert = DSTUCertificate.getInstance(is);
		return new CCX509Certificate(cert);
	}

	public static CCX509Certificate getInstance(byte[] cert_bytes) throws CertificateParsingException {
		DSTUCertificate cert = DSTUCertificate.getInstance(cert_bytes);
		return new CCX509Certificate(cert);
	}

	public static CCX509Certificate getInstance(Certificate certificate) throws CertificateParsingException {
		DSTUCertificate cert = DSTUCertificate.getInstance(certificate);
		return new CCX509Certificate(cert);
	}

	public static CCX509Certificate getInstance(DEREncodable certificate) throws CertificateParsingException {
		DSTUCertificate cert = DSTUCertificate.getInstance(certificate);
		return new CCX509Certificate(cert);
	}

	public static CCX509Certificate getInstance(ASN1Encodable certificate) throws CertificateParsingException {
		DSTUCertificate cert = DSTUCertificate.getInstance(certificate);
		return new CCX509Certificate(cert);
	}

	/**
	 * The cert field has to be assigned first because getIssuerX500Principal, getSerialNumber and
	 * getCriticalExtensionOIDs below all read it.
	 */
	private CCX509Certificate(DSTUCertificate cert) {
		this.cert = cert;
		
		this.subjectPublicKeyId = cert.getSubjectKeyId();
		this.issuerPublicKeyId = cert.getIssuerKeyId();
		this.issuerAndSerial = new IssuerAndSerial(this.getIssuerX500Principal(), this.getSerialNumber());
		
		// X.509 allows the SKID to be absent, so fall back
		// to the issuer and serial number
		if (null != subjectPublicKeyId)
			this.hashCodeValue = this.subjectPublicKeyId.hashCode();
		else
			this.hashCodeValue = this.issuerAndSerial.hashCode();
		
		// getCriticalExtensionOIDs returns a new mutable set or null, so removing the supported
		// OIDs from it in place is safe. For example, critical keyUsage plus one unknown OID
		// leaves only the unknown OID, and hasUnsupportedCriticalExtension then returns true.
		Set<String> criticalExtensionOIDs = getCriticalExtensionOIDs();
		this.unsupportedCriticalExtensionOIDs = null != criticalExtensionOIDs ? criticalExtensionOIDs : new HashSet<String>();
		this.unsupportedCriticalExtensionOIDs.removeAll(supportedCriticalExtensionOIDs);
		
		// Wrapped as unmodifiable views, so callers of getIssuerOCSPServers and getTSAServers
		// cannot change the lists held here.
		this.ocspServers = Collections.unmodifiableCollection(cert.getIssuerOcspUrls());
		this.timestampServers = Collections.unmodifiableCollection(cert.getTimestampAuthorities());
		
		String algName = null;
		
		// When the OID has no mapping to a JCA name, the dotted OID string is used, so
		// getSigAlgName still returns a non-null value for unknown algorithms.
		try {
			algName = JCEHelper.sigAlgOidToName(cert.getSignatureAlgOid()); 
		} catch (Exception e) {
			algName = cert.getSigAlgOID();
		}
		
		this.sigAlgName = algName;
	}

	private CCX509Certificate(InputStream is) throws CertificateParsingException, IOException {
		this(DSTUCertificate.getInstance(is));
	}

	private CCX509Certificate(byte[] cert_bytes) throws CertificateParsingException {
		this(DSTUCertificate.getInstance(cert_bytes));
	}

	public final DSTUCertificate getCertificate() {
		return cert;
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	/**
	 * A CN found anywhere in the subject is returned at once, even if surname and given name come
	 * earlier. With no CN, the result is built as surname, a space, then given name; for example
	 * surname "S" and given name "G" give "S G". Only one of them gives just that value, and
	 * neither gives an empty string. When an attribute repeats, the last one seen wins.
	 */
	@Override
	public String getCN() {
		X509Name name = this.cert.getSubject();

		String surname = null;
		String givenName = null;
		Vector<DERObjectIdentifier> oids = name.getOIDs();
		Vector<?> values = name.getValues();
		int count = oids.size();
		for (int index = 0; index < count; index++) {
			DERObjectIdentifier oid = oids.get(index);

			if (oid.equals(X509Name.CN)) {
				Object obj = values.elementAt(index);
				return obj.toString();
			}

			if (oid.equals(X509Name.SURNAME))
				surname = values.elementAt(index).toString();
			else if (oid.equals(X509Name.GIVENNAME))
				givenName = values.elementAt(index).toString();
		}

		StringBuffer sb = new StringBuffer();
		if (surname != null)
			sb.append(surname);

		if (givenName != null) {
			if (sb.length() != 0)
				sb.append(" ");
			sb.append(givenName);
		}

		return sb.toString();
	}

	@Override
	public String getSubjectName() {
		return this.cert.getSubjectX500Principal().toString();
	}

	@Override
	public byte[] getSubjectKeyID() {
		// Reads the key id cached at construction, which the constructor allows to be null when
		// the certificate has no SKID.
		return subjectPublicKeyId.getBytes();
	}

	public KeyIdentifier getSubjectKeyId() {
		return subjectPublicKeyId;
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return this.cert.getSubjectPKI();
	}

	/**
	 * A value in the cipher UID extension takes priority. Only when it is absent or not an OCTET
	 * STRING does the method fall back to the TBS subject unique id field.
	 */
	@Override
	public byte[] getSubjectUserID() {
		ASN1Encodable obj = this.cert.getExtensionParsedValue(DSTUObjectIdentifiers.id_cipher_UID);
		if (null != obj && obj instanceof ASN1OctetString) {
			return ((ASN1OctetString) obj).getOctets();
		} else {
			return cert.getSubjectUID();
		}
	}

	public byte[] getIssuerKeyID() {
		return getIssuerKeyId().getBytes();
	}

	public KeyIdentifier getIssuerKeyId() {
		return this.issuerPublicKeyId;
	}

	@Override
	public byte[] getIssuerSubjectKeyID() {
		return getIssuerKeyID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return this.cert.getKeyUsage();
	}

	/**
	 * Returns the string form of the first value of the named subject directory attribute, or null
	 * when the attribute is missing or has no values, so the getters below can use null to mean
	 * "not present".
	 */
	protected String getSubjectDirectoryAttributeString(DERObjectIdentifier oid) {
		ASN1Set values = this.cert.getSubjectDirectoryAttributeValues(oid);
		if (null == values)
			return null;

		if (values.size() == 0)
			return null;

		DEREncodable t = values.getObjectAt(0);
		return t.toString();
	}

	/**
	 * Each string value of the telephone number attribute is collected in encoding order;
	 * non-string values are skipped and duplicates merge. A missing or empty attribute gives the
	 * shared immutable empty set, so callers must not change the result.
	 */
	@Override
	public Set<String> getSubjectTelephoneNumbers() {
		ASN1Set values = this.cert.getSubjectDirectoryAttributeValues(DSTUObjectIdentifiers.id_at_telephoneNumber);
		if (null == values)
			return Collections.emptySet();

		if (values.size() == 0)
			return Collections.emptySet();

		LinkedHashSet<String> telephoneNumbers = new LinkedHashSet<String>();

		Enumeration<?> en = values.getObjects();
		while (en.hasMoreElements()) {
			DEREncodable t = (DEREncodable) en.nextElement();
			if (t instanceof DERString) {
				DERString derStr = (DERString) t;
				telephoneNumbers.add(derStr.getString());
			}
		}

		return telephoneNumbers;
	}

	@Override
	public String getCustomId() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.extUserID);
	}

	/**
	 * This getter and the three below follow one rule: a value in the subject distinguished name
	 * wins, and the subject directory attribute is consulted only when the name has none.
	 */
	@Override
	public String getEDRPOU() {
		String value = X509NameUtils.getNTR(getSubjectX500Principal());
		if (null != value)
			return value;

		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.EDRPOU_Code);
	}

	@Override
	public String getDRFOU() {
		String value = X509NameUtils.getTIN(getSubjectX500Principal());
		if (null != value)
			return value;

		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.DRFOU_Code);
	}

	@Override
	public String getPassport() {
		String value = X509NameUtils.getPassport(getSubjectX500Principal());
		if (null != value)
			return value;

		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.passport);
	}

	@Override
	public String getEDDRUN() {
		String value = X509NameUtils.getPNO(getSubjectX500Principal());
		if (null != value)
			return value;

		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.id_ce_EDDRUN);
	}

	public Collection<String> getTSAServers() {
		return this.timestampServers;
	}

	public Collection<String> getIssuerOCSPServers() {
		return this.ocspServers;
	}

	public Collection<String> getIssuerCertificateUrls() {
		return this.cert.getIssuerCertificateUrls();
	}

	@Override
	public String toString() {
		return X509CertHelper.getCertNamesSerialKeyIdValidityText(this);
	}

	/**
	 * Needed by DEREncodable, which declares no checked exception, so an IOException is turned
	 * into an unchecked CCX509RuntimeException; getEncoded below reports the same failure as the
	 * checked CertificateEncodingException.
	 */
	@Override
	public byte[] getDEREncoded() {
		try {
			return this.cert.getEncoded();
		} catch (IOException e) {
			throw new CCX509RuntimeException(new CertificateEncodingException(e.toString(), e));
		}
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return this.cert.getExtendedKeyUsage();
	}

	public List<? extends ASN1ObjectIdentifier> getExtendedKeyUsageOids() throws CertificateParsingException {
		return this.cert.getExtendedKeyUsageOids();
	}

	public boolean checkExtendedKeyUsage(String keyPurposeOid) {
		return this.cert.checkExtendedKeyUsage(keyPurposeOid);
	}

	@Override
	public boolean isCA() {
		return this.cert.isCA();
	}

	@Override
	public boolean isTemporary() {
		return this.cert.isTemporary();
	}

	/**
	 * Returns the contents of the subjectPublicKey BIT STRING. Some keys are stored as an OCTET
	 * STRING inside it, and in that case the inner octets are returned instead.
	 */
	@Override
	public byte[] getPublicKeyBytes() {
		byte[] key_bytes = this.cert.getTBSCert().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();

		// Unwrap the key if it is encapsulated in an OCTET STRING
		try {
			// Bytes that do not parse as ASN.1 are not an error here: both exceptions are ignored
			// and the raw BIT STRING bytes are returned unchanged.
			ASN1Object encapsed = ASN1Object.fromByteArray(key_bytes);
			if (encapsed instanceof ASN1OctetString)
				key_bytes = ((ASN1OctetString) encapsed).getOctets();
		} catch (IllegalArgumentException e) {
		} catch (IOException e) {
		}

		return key_bytes;
	}

	@Override
	public byte[] getExtension(String oid_string) {
		byte[] extension_value = cert.getExtensionValue(oid_string);
		return extension_value;
	}

	@Override
	public String toHTML() {
		return CertificateHTMLFormatter.toHTML(this);
	}

	/**
	 * The profile extension must be a non-empty sequence whose first element is an OID; any other
	 * shape, or a missing extension, gives null.
	 */
	@Override
	public String get_profile_id() {
		ASN1Encodable ext_value = this.cert.getExtensionParsedValue(DSTUObjectIdentifiers.ext_cipher_profile);

		if (ext_value instanceof ASN1Sequence && ((ASN1Sequence) ext_value).size() > 0) {
			DEREncodable obj = ((ASN1Sequence) ext_value).getObjectAt(0);
			if (obj instanceof ASN1ObjectIdentifier)
				return ((ASN1ObjectIdentifier) obj).getId();
		}

		return null;
	}

	/**
	 * Scans the subject alternative names in order and returns the first rfc822Name (tag 1), or
	 * null when there is none. A decoding failure is logged and also gives null, so callers cannot
	 * tell a bad extension from a missing e-mail.
	 */
	@Override
	public String getEmail() {
		byte[] extVal = getExtension(X509Extensions.SubjectAlternativeName.getId());

		if (null == extVal)
			return null;

		try {
			@SuppressWarnings("rawtypes")
			Enumeration it = DERSequence.getInstance(DSTUCertificate.fromExtensionValue(extVal)).getObjects();

			while (it.hasMoreElements()) {
				GeneralName genName = GeneralName.getInstance(it.nextElement());

				if (genName.getTagNo() == 1) {
					// rfc822Name, encoded as IA5String
					String email = ((DERString) genName.getName()).getString();
					return email;
				}
			}
			return null;
		} catch (IOException e) {
			DebugHelper.println("getEmail(): exception encountered");
			DebugHelper.println(e.toString());
			return null;
		}
	}

	/**
	 * Either compliance statement is enough: the UA-specific one is checked first and the ETSI one
	 * only when it is missing. No QC statements, or a failure to parse them, counts as not
	 * qualified.
	 */
	@Override
	public boolean isQualifiedCert() {
		QcStatementsImpl qcs = this.getQcStatements();

		if (null == qcs)
			return false;

		QcStatement qcUACompliance = qcs.getFirst(DSTUObjectIdentifiers.id_ua_diglow_qcs_QcCompliance);
		if (null == qcUACompliance) {
			QcStatement qcCompliance = qcs.getFirst(QCStatement.id_etsi_qcs_QcCompliance);
			if (null == qcCompliance)
				return false;
		}
		return true;
	}

	@Override
	public boolean isPrivateKeyOnQSCD() {
		QcStatementsImpl qcss = this.getQcStatements();

		if (null == qcss)
			return false;

		QcStatement qcs = qcss.getFirst(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD);

		if (null == qcs)
			return false;
		else
			return true;
	}

	/**
	 * Double-checked lazy parsing: the field is volatile so a value written inside the lock is
	 * seen by threads that read it without the lock.
	 */
	@Override
	public QcStatementsImpl getQcStatements() {
		if(null == qcStatements) {
			synchronized(this) {
				if(null == qcStatements) {
					try {
						X509Extensions extensions = this.getCertificate().getTBSCert().getExtensions();
						
						QcStatementsImpl qcs = QcStatementsImpl.parseFromeExtensions(extensions);
						
						qcStatements = qcs;
					} catch(Exception e) {
						return null;
					}
				}
			}
		}
		
		return qcStatements;
	}

	/**
	 * True only when certificatePolicies holds the reinforced policy OID. A missing extension, a
	 * value that is not a sequence, or a policy entry that cannot be parsed gives false.
	 */
	@Override
	public boolean is_reinforced() {
		ASN1Encodable obj = this.cert.getExtensionParsedValue(ply.bouncycastle.asn1.x509.X509Extension.certificatePolicies);
		if (null == obj)
			return false;

		if (!(obj instanceof ASN1Sequence))
			return false;

		try {
			ASN1Sequence seq_of_policies = (ASN1Sequence) obj;
			Enumeration<?> en = seq_of_policies.getObjects();
			while (en.hasMoreElements()) {
				PolicyInformation policy_info = PolicyInformation.getInstance(en.nextElement());

				if (policy_info.getPolicyIdentifier().equals(DSTUObjectIdentifiers.reinforced_cert_policy_oid))
					return true;
			}

		} catch (IllegalArgumentException e) {
			return false;
		}

		return false;
	}

	/**
	 * Formats the ETSI limit value statement as currency, amount and exponent joined by colons;
	 * for example alphabetic code "EUR", amount 5 and exponent 4 give "EUR:5:4", and a numeric
	 * currency code is used when no alphabetic one is present. If the statement is missing the
	 * result is null, while a malformed one raises CCX509RuntimeException.
	 */
	@Override
	public String get_qc_limit_value() {
		try {
			QcStatementsImpl qcss = this.getQcStatements();

			if (null == qcss)
				return null;

			QcStatement qcStatement = qcss.getFirst(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue);

			if (null == qcStatement)
				return null;

			MonetaryValue value = MonetaryValue.getInstance(qcStatement.getStatementInfo());

			StringBuffer sb = new StringBuffer();
			Iso4217CurrencyCode currency = value.getCurrency();
			if (currency.isAlphabetic())
				sb.append(currency.getAlphabetic());
			else
				sb.append(currency.getNumeric());

			sb.append(':');
			sb.append(value.getAmount());
			sb.append(':');
			sb.append(value.getExponent());

			return sb.toString();
		} catch (Exception e) {
			throw new CCX509RuntimeException("Помилка у форматі QCStatements", e);
		}

	}

	@Override
	public boolean isValidNow() {
		return this.cert.isValidNow();
	}

	@Override
	public void checkValidity() throws CertificateNotYetValidException, CertificateExpiredException {
		checkValidity(new Date());
	}

	/**
	 * Both ends of the period are inclusive: a date equal to notBefore or notAfter passes, because
	 * before and after are strict comparisons.
	 */
	@Override
	public void checkValidity(Date date) throws CertificateNotYetValidException, CertificateExpiredException {
		Date not_before = this.getNotBefore();
		Date not_after = this.getNotAfter();

		if (date.before(not_before))
			throw new CertificateNotYetValidException(String.format("Сертифікат ще не діє на дату %s.",
					X509CertHelper.getCertDateText(date)));

		if (date.after(not_after))
			throw new CertificateExpiredException(String.format(
					"Закінчився термін дії сертифікату на дату %s.", X509CertHelper.getCertDateText(date)));
	}

	/**
	 * Follows the X509Certificate contract: -1 when there is no basicConstraints or the subject is not a CA,
	 * Integer.MAX_VALUE when there is no path length limit, otherwise the limit.
	 */
	@Override
	public int getBasicConstraints() {
		BasicConstraints bc = this.cert.getBasicConstraints();
		if (null == bc || !bc.isCA())
			return -1;

		BigInteger path_length = bc.getPathLenConstraint();

		if (null == path_length)
			return Integer.MAX_VALUE;

		return path_length.intValue();
	}

	/**
	 * Builds the X509Certificate alternative-names shape: one two-item list per name, holding the
	 * Integer tag and then the value. Tags 0, 3, 5 and anything above 8 carry DER-encoded bytes;
	 * the other tags carry a string, taken from the DER string when there is one and otherwise
	 * from GeneralName.toString. A null extension gives null.
	 */
	protected Collection<List<?>> altNames_to_collection(ASN1Encodable obj) throws CertificateParsingException {
		if (null == obj)
			return null;

		try {
			Vector<List<?>> coll = new Vector<List<?>>();

			GeneralNames names = GeneralNames.getInstance(obj);
			GeneralName[] name_list = names.getNames();
			for (int i = 0; i < name_list.length; i++) {
				GeneralName name = name_list[i];
				Vector<Object> list = new Vector<Object>();

				int tagNo = name.getTagNo();
				list.add(tagNo);

				// 0 - otherName
				// 5 - ediPartyName
				// 3 - x400Address
				// >8 - unknown tags
				if (tagNo == 0 || tagNo == 5 || tagNo == 3 || tagNo > 8) {
					byte[] bytes = name.getName().getDERObject().getDEREncoded();
					list.add(bytes);
				} else {
					String str = name.getName() instanceof DERString ? ((DERString) name.getName()).getString() : name.toString();
					list.add(str);
				}

				coll.add(list);
			}

			return coll;
		} catch (IllegalArgumentException e) {
			throw new CertificateParsingException(e);
		}
	}

	@Override
	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
		ASN1Encodable obj = this.cert.getExtensionParsedValue(ply.bouncycastle.asn1.x509.X509Extension.issuerAlternativeName);
		return altNames_to_collection(obj);
	}

	@Override
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
		ASN1Encodable obj = this.cert.getExtensionParsedValue(ply.bouncycastle.asn1.x509.X509Extension.subjectAlternativeName);
		return altNames_to_collection(obj);
	}

	/**
	 * The array length is the bit count minus the pad bits, and bit n is read from byte n/8 with
	 * mask 1 shifted left by n mod 8. For example, one byte 0x05 with 3 pad bits gives five
	 * entries, of which only indexes 0 and 2 are true.
	 */
	@SuppressWarnings("deprecation")
	public static boolean[] bitstring_to_boolean_array(DERBitString bs) {
		if (null == bs)
			return null;

		byte[] bytes = bs.getBytes();
		boolean[] bools = new boolean[bytes.length * 8 - bs.getPadBits()];

		for (int bitNo = 0; bitNo < bools.length; bitNo++) {
			byte b = bytes[bitNo / 8];
			bools[bitNo] = (b & (1 << (bitNo & 7))) != 0;
		}

		return bools;
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		DERBitString bs = this.cert.getTBSCert().getIssuerUniqueId();
		return bitstring_to_boolean_array(bs);
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		DERBitString bs = this.cert.getTBSCert().getSubjectUniqueId();
		return bitstring_to_boolean_array(bs);
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return this.cert.getIssuerX500Principal();
	}

	@Override
	public Principal getIssuerDN() {
		return getIssuerX500Principal();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return this.cert.getSubjectX500Principal();
	}

	@Override
	public Principal getSubjectDN() {
		return getSubjectX500Principal();
	}

	@Override
	public BigInteger getSerialNumber() {
		return this.cert.getSerialNumber();
	}

	@Override
	public String getSigAlgName() {
		return this.sigAlgName;
	}

	@Override
	public String getSigAlgOID() {
		return this.cert.getSigAlgOID();
	}

	public ASN1ObjectIdentifier getSignatueAlgOid() {
		return this.cert.getSignatureAlgOid();
	}

	//TODO: Provide appropriate encoding handling 
	@Override
	public byte[] getSigAlgParams() {
		return null;
	}

	@Override
	public byte[] getSignature() {
		return this.cert.getSignature();
	}

	@Override
	public byte[] getTBSCertificate() {
		return this.cert.getTBSCert().getDEREncoded();
	}

	@Override
	public int getVersion() {
		return this.cert.getVersion();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			return this.cert.getEncoded();
		} catch (IOException e) {
			throw new CertificateEncodingException(e);
		}
	}

	@Override
	public PublicKey getPublicKey() {
		return this.cert.getPublicKey();
	}

	/**
	 * Looks up the JCA name for this certificate's signature OID and verifies the TBS bytes
	 * through the given provider. An unmapped OID becomes NoSuchAlgorithmException, and a
	 * signature that does not match becomes SignatureException, never a false return.
	 */
	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		String sigAlgName = null;
		try {
			sigAlgName = JCEHelper.sigAlgOidToName(this.getSignatueAlgOid());
		} catch (CCX509UnsupportedAlgorithmException e) {
			throw new NoSuchAlgorithmException(e);
		}

		Signature engine = Signature.getInstance(sigAlgName, sigProvider);
		engine.initVerify(key);
		engine.update(this.getTBSCertificate());

		if (false == engine.verify(this.getSignature()))
			throw new SignatureException("Недійсний цифровий підпис сертифіката.");
	}

	/**
	 * Leaves the check to the wrapped certificate with the default provider setup; as above, a
	 * signature that does not match raises SignatureException.
	 */
	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		if (false == this.cert.verifySign(key))
			throw new SignatureException("Недійсний цифровий підпис сертифіката.");
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return this.unsupportedCriticalExtensionOIDs.isEmpty() == false;
	}

	public Set<String> getUnsupportedCriticalExtensionOIDs() {
		return Collections.unmodifiableSet(this.unsupportedCriticalExtensionOIDs);
	}

	/**
	 * Returns a new mutable set on each call, or null when the certificate has no extensions at
	 * all. The constructor depends on both behaviours.
	 */
	@Override
	public Set<String> getCriticalExtensionOIDs() {
		X509Extensions exts = this.cert.getTBSCert().getExtensions();
		if (null == exts)
			return null;

		ASN1ObjectIdentifier[] oids = exts.getCriticalExtensionOIDs();
		Set<String> set = new HashSet<String>();

		for (int index = 0; index < oids.length; index++) {
			set.add(oids[index].getId());
		}

		return set;
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		X509Extensions exts = this.cert.getTBSCert().getExtensions();
		if (null == exts)
			return null;

		ASN1ObjectIdentifier[] oids = exts.getNonCriticalExtensionOIDs();
		Set<String> set = new HashSet<String>();

		for (int index = 0; index < oids.length; index++) {
			set.add(oids[index].getId());
		}

		return set;
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return this.cert.getExtensionValue(oid);
	}

	@Override
	public BigInteger get_subject_serial_number() {
		return this.cert.getSerialNumber();
	}

	/**
	 * The first call fixes the hash algorithm through cryptoConfig and caches the result, so later
	 * calls return that value whatever configuration they pass. The whole DER encoding of the
	 * certificate is hashed and combined with the issuer and serial.
	 */
	public OtherCertID get_other_cert_id(CryptoConfig cryptoConfig) throws CertificateEncodingException {
		OtherCertID otherCertId = other_cert_id.get();
		if (otherCertId == null) {
			try {
				Hash digest = cryptoConfig.getHasherForESSCertIDv2(this);
				byte[] certificate_bytes = this.getEncoded();
				digest.update(certificate_bytes);
				byte digestValue[] = digest.doFinal();
				AlgorithmIdentifier digestAlgId = digest.getAlgId();
				otherCertId = new OtherCertID(digestAlgId, digestValue, get_IssuerSerial());
				other_cert_id.compareAndSet(null, otherCertId);
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CertificateEncodingException(e);
			}
		}

		return otherCertId;
	}
	
	/**
	 * Keeps two cache slots, 0 without quirks and 1 with them. A cached entry is reused only when
	 * its hash algorithm equals hashAlgId; otherwise a fresh one is computed and returned.
	 * compareAndSet only fills an empty slot, so a slot already holding another algorithm keeps
	 * it, and the new id is rebuilt on each such call.
	 */
	public OtherCertIdWithQuirks getOtherCertIdWithQuirks(AlgorithmIdentifier hashAlgId, boolean quirks) throws CertificateEncodingException, CCX509UnsupportedAlgorithmException {
		int index = quirks ? 1:0; 
		OtherCertIdWithQuirks certId = otherCertIdWithQuirks.get(index);
		if (null == certId || !certId.getAlgorithmHash().equals(hashAlgId)) {
			try {
				Hash digest = DigestFactory.getInstance(hashAlgId);
				byte[] certificate_bytes = this.getEncoded();
				digest.update(certificate_bytes);
				byte digestValue[] = digest.doFinal();
				AlgorithmIdentifier digestAlgId = digest.getAlgId();
				certId = new OtherCertIdWithQuirks(digestAlgId, digestValue, new IssuerSerialWithQuirks(quirks, get_IssuerSerial()));
				otherCertIdWithQuirks.compareAndSet(index, null, certId);
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм гешування для OtherCertID: %s.", hashAlgId.getAlgorithm()), e);
			}
		}

		return certId;
		
	}

	/**
	 * Uses the same two slots as the overload above but returns any cached entry without checking
	 * its algorithm, so whichever overload fills a slot first decides what this one returns.
	 */
	public OtherCertIdWithQuirks getOtherCertIdWithQuirks(CryptoConfig cryptoConfig, boolean quirks) throws CertificateEncodingException {
		int index = quirks ? 1:0; 
		OtherCertIdWithQuirks certId = otherCertIdWithQuirks.get(index);
		if (null == certId) {
			try {
				Hash digest = cryptoConfig.getHasherForESSCertIDv2(this);
				byte[] certificate_bytes = this.getEncoded();
				digest.update(certificate_bytes);
				byte digestValue[] = digest.doFinal();
				AlgorithmIdentifier digestAlgId = digest.getAlgId();
				certId = new OtherCertIdWithQuirks(digestAlgId, digestValue, new IssuerSerialWithQuirks(quirks, get_IssuerSerial()));
				otherCertIdWithQuirks.compareAndSet(index, null, certId);
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CertificateEncodingException(e);
			}
		}

		return certId;
	}

	/**
	 * Builds a new IssuerSerial on every call, with the issuer name wrapped as a directoryName
	 * GeneralName; the OtherCertID and ESSCertIDv2 builders embed it.
	 */
	public IssuerSerial get_IssuerSerial() {
		return new IssuerSerial(new GeneralNames(new GeneralName(this.getCertificate().getIssuer())),
				new DERInteger(this.get_subject_serial_number()));
	}

	public IssuerAndSerial getIssuerAndSerial() {
		return issuerAndSerial;
	}

	/**
	 * Caches the first result, and with it the hash algorithm chosen by cryptoConfig on that call.
	 * It also records the result in the per-algorithm map, so later lookups by that algorithm
	 * reuse it instead of hashing the certificate again.
	 */
	public ESSCertIDv2 get_ESSCertIDv2(CryptoConfig cryptoConfig) throws CCX509UnsupportedAlgorithmException {
		ESSCertIDv2 essCertId = ess_cert_id.get();
		if (null == essCertId) {
			Hash digest = cryptoConfig.getHasherForESSCertIDv2(this);
			byte[] certBytes = this.getDEREncoded();
			digest.update(certBytes);
			byte[] digestValue = digest.doFinal();
			AlgorithmIdentifier digestAlgId = digest.getAlgId();
			essCertId = new ESSCertIDv2(digestAlgId, digestValue, this.get_IssuerSerial());
			// compareAndSet keeps the first value if two threads race, but each thread returns the
			// value it computed itself; both have the same content.
			ess_cert_id.compareAndSet(null, essCertId);
			essCertIDv2MapLock.writeLock().lock();
			try {
				essCertIDv2Map.putIfAbsent(digestAlgId, essCertId);
			} finally {
				essCertIDv2MapLock.writeLock().unlock();
			}
		}

		return essCertId;
	}

	/**
	 * Looks in the per-algorithm map under the read lock and hashes outside any lock when nothing
	 * is found. Two threads can then both compute; putIfAbsent keeps the first in the map, while
	 * each caller gets back its own equal copy.
	 */
	public ESSCertIDv2 get_ESSCertIDv2(CryptoConfig cryptoConfig, AlgorithmIdentifier digestAlgId) throws CertificateEncodingException, CCX509UnsupportedAlgorithmException {
		essCertIDv2MapLock.readLock().lock();
		try {
			ESSCertIDv2 essCertIDv2 = essCertIDv2Map.get(digestAlgId);
			if (null != essCertIDv2)
				return essCertIDv2;
		} finally {
			essCertIDv2MapLock.readLock().unlock();
		}

		Hash digest = DigestFactory.getInstance(digestAlgId);
		byte[] certBytes = this.getDEREncoded();
		digest.update(certBytes);
		byte[] digestValue = digest.doFinal();
		ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(digestAlgId, digestValue, this.get_IssuerSerial());
		essCertIDv2MapLock.writeLock().lock();
		try {
			essCertIDv2Map.putIfAbsent(digestAlgId, essCertIDv2);
		} finally {
			essCertIDv2MapLock.writeLock().unlock();
		}

		return essCertIDv2;
	}

	/**
	 * The read lock is released before the write lock is taken, because a ReentrantReadWriteLock
	 * cannot upgrade a held read lock and trying would deadlock.
	 */
	public ESSCertIDv2 get_ESSCertIDv2(AlgorithmIdentifier digestAlgId) throws CCX509UnsupportedAlgorithmException {
		ESSCertIDv2 essCertIDv2 = null;

		essCertIDv2MapLock.readLock().lock();
		try {
			essCertIDv2 = essCertIDv2Map.get(digestAlgId);
		} finally {
			essCertIDv2MapLock.readLock().unlock();
		}
		if (null != essCertIDv2)
			return essCertIDv2;

		essCertIDv2MapLock.writeLock().lock();
		try {
			// Checked again under the write lock because another thread may have stored the entry
			// between the two locks; this way each algorithm is hashed at most once by this
			// method.
			essCertIDv2 = essCertIDv2Map.get(digestAlgId);
			if (null != essCertIDv2)
				return essCertIDv2;

			Hash digest = DigestFactory.getInstance(digestAlgId);
			byte[] certBytes = this.getDEREncoded();
			digest.update(certBytes);
			byte[] digestValue = digest.doFinal();
			essCertIDv2 = new ESSCertIDv2(digestAlgId, digestValue, this.get_IssuerSerial());
			essCertIDv2Map.put(digestAlgId, essCertIDv2);
			return essCertIDv2;
		} finally {
			essCertIDv2MapLock.writeLock().unlock();
		}
	}

	public IssuerAndSerialNumber get_issuer_and_serial_number() {
		return new IssuerAndSerialNumber(this.cert.getIssuer(), this.cert.getSerial());
	}

	@Override
	public CertificateIdentifierInfo getCertificateId() {
		return new CertificateIdentifier(get_issuer_and_serial_number(), this.getSubjectKeyId());
	}

	/**
	 * A tagged SignerIdentifier carries a subject key identifier, compared byte for byte with this
	 * certificate's SKID. An untagged one carries issuer and serial number, compared with this
	 * certificate's values. A value of an unexpected type gives false.
	 */
	public boolean equals_to(SignerIdentifier sid) {
		DEREncodable sid_obj = sid.getId();
		if (sid.isTagged()) {
			if (false == (sid_obj instanceof ASN1OctetString))
				return false;

			ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;

			if (Arrays.areEqual(getSubjectKeyID(), skid_ostr.getOctets()))
				return true;

			return false;
		} else {
			try {
				IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
				if (false == issuer_and_serial.equals(this.get_issuer_and_serial_number()))
					return false;

				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
	}

	/**
	 * Two CCX509Certificates are equal when their subject key ids match, after a quick hash check;
	 * without a subject key id, their encodings are compared.
	 * This class can also equal a bare KeyIdentifier or a DSTUCertificate, which is not symmetric.
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o)
			return false;

		if (o instanceof CCX509Certificate) {
			CCX509Certificate right = (CCX509Certificate) o;

			// The hash code is fixed at construction from the SKID, or from issuer and serial when
			// there is none, so a difference here rules out equality before any deeper comparison.
			if (this.hashCode() != right.hashCode())
				return false;

			if (null == this.getSubjectKeyId())
				return Arrays.areEqual(this.getDEREncoded(), right.getDEREncoded());

			if (this.getSubjectKeyId().equals(right.getSubjectKeyId()))
				return true;

			return false;
		}

		if (o instanceof KeyIdentifier) {
			if (this.getSubjectKeyId().equals(o))
				return true;

			return false;
		}

		if (o instanceof DSTUCertificate) {
			DSTUCertificate right = (DSTUCertificate) o;

			if (this.getSubjectKeyId().equals(right.getSubjectKeyId()))
				return true;

			return false;
		}

		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return hashCodeValue;
	}

	/**
	 * Either key usage, digital signature or non-repudiation, counts as able to sign.
	 */
	@Override
	public boolean canSign() {
		return this.cert.canSign() || this.cert.canNonRepudiation();
	}

	@Override
	public boolean canNonRepudiation() {
		return this.cert.canNonRepudiation();
	}

	/**
	 * Encryption here means key agreement that is not limited to deciphering, and decryption below
	 * means key agreement that is not limited to enciphering.
	 */
	@Override
	public boolean canEncrypt() {
		// key usage bit 8 is decipherOnly
		return this.cert.canKeyAgreement() && !this.cert.checkKeyUsage(8);
	}

	@Override
	public boolean canDecrypt() {
		// key usage bit 7 is encipherOnly
		return this.cert.canKeyAgreement() && !this.cert.checkKeyUsage(7);
	}

	@Override
	public boolean canKeyAgreement() {
		return this.cert.canKeyAgreement();
	}

	@Override
	public boolean isRoot() {
		return this.getCertificate().isSelfSigned();
	}

	@Override
	public DERObject getDERObject() {
		return this.cert.getDERObject();
	}

	@Override
	public boolean isForDigitalStamping() {
		return this.cert.checkExtendedKeyUsage(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp);
	}

	@Override
	public Validity getValidity() {
		return new Validity(getNotBefore(), getNotAfter());
	}

	/**
	 * Returns the name for the first extended key usage OID that has a media name mapping. If
	 * there is no match, no extension, or the extension cannot be parsed, the result is null.
	 */
	@Override
	public String getIITStylePrivateKeyMediaName() {
		try {
			List<? extends ASN1ObjectIdentifier> extendedKeyUsages = this.getExtendedKeyUsageOids();
			for(ASN1ObjectIdentifier extendedKeyUsage: extendedKeyUsages) {
				String name = IITExtendedKeyUsage.iitMediaOidToText(extendedKeyUsage);
				if(null != name)
					return name;
			}
		} catch (CertificateParsingException e) {
		}
		
		return null;
	}

	@Override
	public X509Certificate getX509Certificate() {
		return this;
	}
	
	/**
	 * A length is read only when the DH parameters extension names RSA and has parameters; it is
	 * then taken as an INTEGER, and negative values are clamped to 0. Any other algorithm, or RSA
	 * without parameters, gives 0. Parameters that are not an INTEGER cause an exception that is
	 * reported as CertificateParsingException.
	 */
	public int getStartCertRequestedAgreementKeyLength() throws CertificateParsingException {
		int keyBitLength = 0;
		try {
			AlgorithmIdentifier algId = getStartCertRequestAgreementKeyAlgId();
			if(algId.getAlgorithm().equals(CryptoOids.id_rsaEncryption)) {
				DEREncodable derParams = algId.getParameters();
				if(null != derParams) {
					keyBitLength = ((DERInteger)derParams).getValue().intValue();
					if(keyBitLength < 0)
						keyBitLength = 0;
				}
			}
			return keyBitLength;
		} catch (Exception e) {
			throw new CertificateParsingException("Помилка у розширенні сертифіката id_ext_cipher_DHParameters: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Returns null when the DH parameters extension is missing; a value that does not decode as an
	 * AlgorithmIdentifier becomes CertificateParsingException.
	 */
	public AlgorithmIdentifier getStartCertRequestAgreementKeyAlgId() throws CertificateParsingException {
		try {
			ASN1Encodable enc = this.getCertificate().getExtensionParsedValue(DSTUObjectIdentifiers.id_ext_cipher_DHParameters);
			if(null == enc)
				return null;
			AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(enc);
			return algId;
		} catch (Exception e) {
			throw new CertificateParsingException("Помилка у розширенні сертифіката id_ext_cipher_DHParameters: " + e.getLocalizedMessage(), e);
		}
	}

	public List<DistributionPoint> getCrlDistributionPointList() {
		X509Extensions extensions = this.getCertificate().getTBSCert().getExtensions();
		return X509ExtensionsHelper.getDistributionPointList(extensions, ply.bouncycastle.asn1.x509.X509Extension.cRLDistributionPoints);
	}

	/**
	 * Reduces the CRL distribution points to URIs through the helper, which decides which entries
	 * give an address.
	 */
	public Collection<URI> getCrlUrlList() {
		List<DistributionPoint> dpList = getCrlDistributionPointList();
		Collection<URI> crlUriList = X509ExtensionsHelper.simpleParseCrlDistributionPoints(dpList);
		return crlUriList;
	}

	/**
	 * Each PSD2 QC type is paired with the first authorization-number identifier from the
	 * subject's organizationIdentifier that has the same NCA id, so each type gives at most one
	 * entry. Types with no matching identifier are dropped, and any parsing failure becomes
	 * CertificateParsingException.
	 */
	@Override
	public List<? extends PSD2Info> getPSD2Info() throws CertificateParsingException {
		List<PSD2Info> psd2InfoList = new ArrayList<PSD2Info>();
		try {
			X500Principal subject = this.getSubjectX500Principal();
			List<? extends SemanticsIdentifierInfoImpl> smIdList = SemanticsIdentifierFactory
					.getInstance(subject, X509NameUtils.organizationIdentifier);
			X509Extensions extensions = this.getCertificate().getTBSCert().getExtensions();
			List<PSD2QcTypeImpl> psd2TypeList = PSD2QcTypeImpl.parseFromExtensions(extensions);
			for (PSD2QcTypeImpl psd2Type : psd2TypeList) {
				String ncaId = psd2Type.getNcaId();
				for (SemanticsIdentifierInfoImpl semIdInfo : smIdList) {
					if (semIdInfo instanceof PSD2AuthorizationNumberIdentifierInfoImpl) {
						PSD2AuthorizationNumberIdentifierInfoImpl authNumberInfo = (PSD2AuthorizationNumberIdentifierInfoImpl) semIdInfo;
						if (authNumberInfo.getNcaId().equals(ncaId)) {
							PSD2InfoImpl psd2Info = new PSD2InfoImpl(authNumberInfo, psd2Type);
							psd2InfoList.add(psd2Info);
							break;
						}
					}
				}
			}
			return psd2InfoList;
		}catch(Exception e) {
			throw new CertificateParsingException(e);
		}
	}

	@Override
	public String getSignatureAlgOid() {
		ASN1ObjectIdentifier sigAlgOid = this.getSignatueAlgOid();
		return sigAlgOid.getId();
	}

	private DSTUCertificate cert;

	/**
	 * Lazily filled cache for get_other_cert_id; it is transient like the other caches here, so it
	 * is never serialized.
	 */
	private transient AtomicReference<OtherCertID> other_cert_id = new AtomicReference<OtherCertID>();
	/**
	 * Two slots indexed by the quirks flag: 0 for the plain form, 1 for the quirks form.
	 */
	private transient AtomicReferenceArray<OtherCertIdWithQuirks> otherCertIdWithQuirks = new AtomicReferenceArray<OtherCertIdWithQuirks>(2);
	private transient AtomicReference<ESSCertIDv2> ess_cert_id = new AtomicReference<ESSCertIDv2>();
	/**
	 * Per-hash-algorithm ESSCertIDv2 cache; it is a plain HashMap, so every access has to hold
	 * essCertIDv2MapLock.
	 */
	private transient Map<AlgorithmIdentifier, ESSCertIDv2> essCertIDv2Map = new HashMap<AlgorithmIdentifier, ESSCertIDv2>();
	private final transient ReentrantReadWriteLock essCertIDv2MapLock = new ReentrantReadWriteLock();

	/**
	 * Computed once in the constructor so hashCode stays stable and cheap, and equals uses it as a
	 * fast rejection.
	 */
	private final transient int hashCodeValue;

	private final transient KeyIdentifier subjectPublicKeyId;

	private final transient KeyIdentifier issuerPublicKeyId;

	private final transient IssuerAndSerial issuerAndSerial;

	/**
	 * Holds the first completed result of verifySignature; it stays null until a verification
	 * runs.
	 */
	private transient AtomicReference<Boolean> sigVerificationResult = new AtomicReference<Boolean>();
	
	private final String sigAlgName;

	/**
	 * Critical extension OIDs found in this certificate that are not in
	 * supportedCriticalExtensionOIDs; an empty set means every critical extension is understood.
	 */
	protected final Set<String> unsupportedCriticalExtensionOIDs;
		
	private final Collection<String> timestampServers;
	private final Collection<String> ocspServers;
	
	/**
	 * Volatile because getQcStatements reads it without a lock as part of its double-checked
	 * initialization.
	 */
	private transient volatile QcStatementsImpl qcStatements;

	/**
	 * The critical extensions this class treats as understood; any other critical OID ends up in
	 * unsupportedCriticalExtensionOIDs when a certificate is constructed.
	 */
	private static final HashSet<String> supportedCriticalExtensionOIDs = new HashSet<String>();
	static {
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.authorityKeyIdentifier.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.subjectKeyIdentifier.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.keyUsage.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.extendedKeyUsage.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.subjectAlternativeName.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.issuerAlternativeName.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.basicConstraints.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.cRLDistributionPoints.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.freshestCRL.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.certificatePolicies.getId());
		supportedCriticalExtensionOIDs.add(ply.bouncycastle.asn1.x509.X509Extension.qCStatements.getId());
	}

}
