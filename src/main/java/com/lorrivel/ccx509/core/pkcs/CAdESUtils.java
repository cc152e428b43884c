/*
 * Stateless CAdES verification helpers: deriving verify options for timestamp tokens, pooling
 * candidate certificates from a signer info, its document's OCSP responses and, recursively, its
 * timestamps, checking an ESSCertIDv2 hash against a certificate, pulling timestamp tokens out of
 * an attribute set, and building a signer's certification path. The methods share no state;
 * getSignatureTimeStamps delegates to getTimeStamps, and collectCertificates calls itself for each
 * timestamp's signer info.
 */
package com.lorrivel.ccx509.core.pkcs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.pkcs7.RevocationInfoChoice;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * CAdES internal util methods.
 *
 */
public class CAdESUtils {
	/**
	 * Both timestamp options are IGNORE, so verifying a timestamp token never in turn verifies
	 * timestamps. Embedded certificates are always used and the untrusted signing time is always
	 * off, while the remaining flags are copied from the signature's options.
	 */
	public static SignatureVerifyOptions deriveTimestampVerifyOptions(SignatureVerifyOptions sigVerifyOptions) {
		SignatureVerifyOptions tsVerifyOptions = SignatureVerifyOptions.getBuilder()
				.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
				.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
				.setEmbeddedCertsUsage(IgnoreUseRequire.USE)
				.setLimitRevocationCheckToSignerOnly(sigVerifyOptions.getLimitRevocationCheckToSignerOnly())
				.setSkipValidityCheck(sigVerifyOptions.getSkipCertValidityCheck())
				.setUseUntrustedSigTime(false)
				.setValidationRelatedInfo(sigVerifyOptions.getValidationRelatedInfo())
				.setVerifyOffline(sigVerifyOptions.getVerifyOfflineMode())
				.setAllowDoubleEnvelopedSig(sigVerifyOptions.getAllowDoubleEnvelopedSig())
				.build();

		return tsVerifyOptions;
	}

	/**
	 * Collects certificates from all sources except for Complete/Refs Certificate
	 * Values.
	 *
	 * @param signerInfo                the signer info to collect certificates from
	 * @param includeNonBaselineSources whether to include embedded CA certificates
	 *                                  and complete revocation values
	 * @return the collected certificates
	 */
	public static Set<CCX509Certificate> collectCertificates(SignedDocumentImpl.SignerInfo signerInfo,
			boolean includeNonBaselineSources) {
		// A set, so a certificate reached through several sources is kept once, as far as
		// CCX509Certificate's equals and hashCode treat the copies as equal.
		Set<CCX509Certificate> allCerts = new HashSet<>();
		SignedDocumentImpl sdoc = signerInfo.getSdoc();

		// certs from cms signed document
		allCerts.addAll(sdoc.getEmbeddedSignerCertificates());

		if (includeNonBaselineSources) {
			// embedded CA certs of the signer info
			allCerts.addAll(signerInfo.get_embedded_ca_certificates());
		}

		// certs from embedded OCSP responses
		if (null != sdoc.getEmbeddedRevocationInfo()) {
			List<? extends RevocationInfoChoice> revInfoList = sdoc.getEmbeddedRevocationInfo().getRevInfo();
			// Only OCSP entries add certificates; any other revocation info choice in the list is
			// passed over.
			revInfoList.forEach(revInfo -> {
				if (revInfo.isOcspResponse()) {
					allCerts.addAll(revInfo.getOcspResponse().getCertificates());
				}
			});
		}

		// certs from OCSP responses in the complete revocation values
		if (includeNonBaselineSources) {
			// An invalid complete-revocation-values attribute is swallowed, so certificates from
			// all other sources are still returned.
			try {
				RevocationValues revValues = signerInfo.getCompleteRevocationValues();
				if (null != revValues) {
					Collection<? extends BasicOcspResponse> ocspResponses = revValues.getOcspVals();
					ocspResponses.forEach(ocspResponse -> allCerts.addAll(ocspResponse.getCertificates()));
				}
			} catch (CCX509InvalidSignatureFormatException e) {
				// unusable revocation values are skipped
			}
		}

		// certs from timestamps
		List<TimestampImpl> timeStamps = new ArrayList<>(signerInfo.getSignatureTimestamps());
		timeStamps.addAll(signerInfo.getContentTimestamps());

		// Each timestamp's own signer info is searched with includeNonBaselineSources forced to
		// true, whatever the caller passed, and the recursion also reaches timestamps nested
		// inside those tokens.
		timeStamps.forEach(ts -> allCerts.addAll(collectCertificates(ts.getSignerInfo(), true)));

		return allCerts;
	}

	/**
	 * Checks if an ESSCertIDv2 instance matches a given certificate.
	 *
	 * @param essCertIDv2
	 * @param cert
	 * @return true if certIDv2 matches the given certificate, false otherwise or
	 *         if its digest algorithm is not supported.
	 */
	public static final boolean matches(ESSCertIDv2 essCertIDv2, CCX509Certificate cert) {
		// Compare the certificate digest
		try {
			// The digest algorithm comes from the ESSCertIDv2 itself; an unsupported one yields
			// false rather than an exception.
			Hash digest = DigestFactory.getInstance(essCertIDv2.getHashAlgorithm());
			digest.update(cert.getDEREncoded());
			byte[] digestValue = digest.doFinal();
			// The hash covers the whole DER encoding of the certificate and must match byte for
			// byte; only the hash is compared here.
			if (!Arrays.equals(digestValue, essCertIDv2.getCertHash())) {
				return false;
			}
			return true;
		} catch (CCX509UnsupportedAlgorithmException e) {
			return false;
		}
	}

	public static List<TimestampImpl> getTimeStamps(X509Manager x509Mgr, X509AttributeSet attrSet,
			ASN1ObjectIdentifier attrOid) {
		// With no matching attribute the immutable Collections.emptyList() is returned, while the
		// other path returns a new ArrayList, so callers must not rely on adding to the result.
		List<X509Attribute> attrList = attrSet.getAll(attrOid);
		if (attrList.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<TimestampImpl> tsList = new ArrayList<>();
		for (X509Attribute attr : attrList) {
			// One attribute can carry several values, and each is parsed as its own timestamp
			// token.
			Iterator<DEREncodable> it = attr.iterator();
			while (it.hasNext()) {
				DEREncodable o = it.next();
				try {
					TimestampImpl ts = TimestampImpl.getInstance(x509Mgr, o);
					tsList.add(ts);
				} catch (IllegalArgumentException e) {
					if (DebugHelper.debugging()) {
						DebugHelper.println(String.format("Error parsing timestamp in attribute OID=%s.", attrOid.getId()));
						DebugHelper.println(e);
					}
				}
			}
		}

		return tsList;

	}

	public static List<TimestampImpl> getSignatureTimeStamps(X509Manager x509Mgr, X509AttributeSet attrSet) {
		return getTimeStamps(x509Mgr, attrSet, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
	}

	/**
	 * Instance method: selects the signer certificate by sid and asks the manager's path builder
	 * to chain it through the certificates in certList; builder exceptions reach the caller.
	 */
	public CertificationPath buildCertPath(X509Manager x509Mgr, SignatureLevel sigLevel, CertificateIdentifier sid,
			Collection<? extends CCX509Certificate> certList,
			Collection<? extends RevocationInfoChoice> revInfoList)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
		CertificateSelector selector = new CertificateSelector();
		try {
			selector.setSignerIdentifier(sid);
		} catch (IllegalArgumentException e) {
			// A malformed signer identifier is reported as a signature format problem instead of
			// an IllegalArgumentException.
			throw new CCX509InvalidSignatureFormatException(e.getMessage(), e);
		}
		CertificationPathBuilder builder = x509Mgr.getCertPathBuilder();
		CertificationPathBuilderParameters builderParams = builder.getParameters();

		// Use supplied certificates for path building
		builderParams.setCertificates(certList);

		// Only LEVEL_B_LTA forces offline mode; for other levels the offline setting stays as the
		// builder's parameters already had it.
		if (sigLevel == SignatureLevel.LEVEL_B_LTA) {
			builderParams.enableOfflineMode(true);
		}
		builder.setParameters(builderParams);

		CertificationPath certPath = builder.buildPath(selector);

		return certPath;
	}
}
