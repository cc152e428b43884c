/*
 * Static helpers over the library's certificate type. They load certificates and certificate lists
 * from streams or DER bytes and pick the digest algorithm that goes with a certificate's key under
 * the default crypto policy. They also build a CRL entry for a certificate being revoked and turn
 * signature algorithm OIDs and X.500 names into text. Methods taking CCX509CertificateInfo cast it
 * to CCX509Certificate, so other implementations fail with ClassCastException.
 */
package com.lorrivel.ccx509.utils;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public final class CertificateHelper {

	public static CCX509CertificateInfo loadCert(InputStream is) throws CertificateParsingException, IOException {
		CCX509Certificate cert = CCX509Certificate.getInstance(is);
		return cert;
	}

	public static CCX509CertificateInfo loadCert(byte[] derEncoded) throws CertificateParsingException {
		CCX509Certificate cert = CCX509Certificate.getInstance(derEncoded);
		return cert;
	}

	/**
	 * certListType selects the list format, and CertificateListFactory does the parsing.
	 */
	public static Collection<? extends CCX509CertificateInfo> loadCertList(InputStream is, CertificateListType certListType) throws CertificateParsingException, IOException {
		Collection<? extends CCX509CertificateInfo> certList = CertificateListFactory.getInstance(is, certListType);
		return certList;
	}

	/**
	 * Возвращает алгоритм хеширования, используемый при подписи ключом
	 * данного сертификата.
	 *
	 * @param certInfo Сертификат.
	 * @return Идентификатор алгоритма хеширования.
	 */
	public static final AlgorithmIdentifier getSigningDigestAlgForCert(CCX509CertificateInfo certInfo) throws CCX509UnsupportedAlgorithmException {
		CCX509Certificate cert = (CCX509Certificate) certInfo;
		CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
		// The signature algorithm is looked up from the key certificate in the default policy's
		// crypto config.
		ASN1ObjectIdentifier sigAlgOid = cryptoConfig.getSigAlgOidFromKeyCert(cert, true);

		CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
		// The descriptor of that signature algorithm supplies the paired digest. Only the digest
		// OID goes into the result, with no parameters.
		return new AlgorithmIdentifier(sigAlgDesc.getDigestAlgDesc().getOid());
	}

	/**
	 * The entry holds the serial number, revocation time and extensions, in that order. The
	 * revocation time is the moment of the call, while invalidityDate travels only inside an
	 * extension, so the two may differ.
	 */
	public static TBSCertList.CRLEntry createCrlEntry(CCX509CertificateInfo certInfoToRevoke, CRLReason reason, Date invalidityDate) {
		Objects.requireNonNull(reason);
		Objects.requireNonNull(invalidityDate);
		CCX509Certificate certToRevoke = (CCX509Certificate) Objects.requireNonNull(certInfoToRevoke);
		final X509Extensions certToRevokeExtensions = certToRevoke.getCertificate().getTBSCert().getExtensions();

		// Creating CRL entry extensions and the entry itself
		DERInteger certSerial = new DERInteger(certToRevoke.getSerialNumber());
		// LinkedHashMap keeps insertion order, so the extensions come out as reasonCode,
		// invalidityDate, subjectKeyIdentifier and then subjectAlternativeName.
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> crlEntryExtensionsMap = new LinkedHashMap<>();
		// Reason and date are wrapped in octet strings as extension values and marked
		// non-critical.
		crlEntryExtensionsMap.put(X509Extension.reasonCode, new X509Extension(false, new DEROctetString(reason)));
		crlEntryExtensionsMap.put(X509Extension.invalidityDate, new X509Extension(false, new DEROctetString(new DERGeneralizedTime(invalidityDate))));
		// The subject key identifier extension is copied from the revoked certificate as it
		// stands.
		crlEntryExtensionsMap.put(X509Extension.subjectKeyIdentifier,
				certToRevokeExtensions.getExtension(X509Extension.subjectKeyIdentifier));
		// subjectAlternativeName is added only when the certificate carries one.
		X509Extension ext = certToRevokeExtensions.getExtension(X509Extension.subjectAlternativeName);
		if (null != ext) {
			crlEntryExtensionsMap.put(X509Extension.subjectAlternativeName, ext);
		}
		X509Extensions crlEntryExtensions = X509ExtensionsHelper.generateExtensions(crlEntryExtensionsMap);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certSerial);
		v.add(new Time(new Date()));
		v.add(crlEntryExtensions);
		ASN1Sequence crlEntrySeq = new DERSequence(v);
		TBSCertList.CRLEntry entry = new TBSCertList.CRLEntry(crlEntrySeq);
		return entry;
	}

	/**
	 * преобразует имя из X500Principal в строку.
	 *
	 * @param name Имя.
	 * @return Строка.
	 * @see X509NameUtils#nameToString(X500Principal)
	 */
	public static String nameToRFC2223String(X500Principal name) {
		return X509NameUtils.nameToString(name);
	}

	/**
	 * Возвращает название алгоритма подписи по его OID. Если алгоритм с таким
	 * OID неизвестен, возвращает OID в виде строки.
	 *
	 * @param sigAlgOidStr OID алгоритма подписи
	 * @return Название алгоритма подписи.
	 */
	public static final String getSignatureAlgName(String sigAlgOidStr) {
		// A malformed OID string makes the ASN1ObjectIdentifier constructor throw
		// IllegalArgumentException before any lookup.
		ASN1ObjectIdentifier sigAlgOid = new ASN1ObjectIdentifier(sigAlgOidStr);
		// This lookup yields null for an OID with no descriptor instead of failing. The input
		// string is then returned exactly as passed.
		CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(sigAlgOid);
		if (null == sigAlgDesc) {
			return sigAlgOidStr;
		}
		return sigAlgDesc.getSigAlgName();
	}

}
