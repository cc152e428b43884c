package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.OcspResponseAndCertificateMatcher;
import com.lorrivel.ccx509.core.ocsp.OcspSingleResponseAndParent;
import com.lorrivel.ccx509.core.pkcs.CAdESUtils;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument {

	/**
	 * Flags that narrow or widen baselineVerifyWithResult; the SKIP flags turn off individual
	 * checks.
	 */
	public enum VerifyWithResultOptions {
		/**
		 * Forces revocation checking of the whole certification path even when
		 * the options limit the check to the signer certificate only.
		 */
		COMPLETE_REV_CHECK,
		SKIP_SIGNATURE_VERIFICATION,
		SKIP_SIG_TIMESTAMP_VERIFICATION,
		SKIP_DATA_TIMESTAMP_VERIFICATION,
		NO_CACHE_OCSP
	};

	private X509Manager			x509Mgr;

	protected boolean			relaxed_attribute_checking	= false;
	protected ASN1ObjectIdentifier		encap_content_type;

	public static class SigVerificationResult {
		private final boolean sigValid;
		private final CertificationPath certPath;
		private final CertificateRevocationCheckResult revocationCheckResult;
		
		public SigVerificationResult(boolean sigValid, CertificationPath certPath, CertificateRevocationCheckResult revocationCheckResult) {
			this.sigValid = sigValid;
			this.certPath = certPath;
			this.revocationCheckResult = revocationCheckResult;
		}
		
		public CertificationPath getCertPath() {
			return certPath;
		}
		public CertificateRevocationCheckResult getRevocationCheckResult() {
			return revocationCheckResult;
		}
		public boolean isSigValid() {
			return sigValid;
		}
		public boolean getSigValid() {
			return sigValid;
		}
	}

	public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {
		protected X509AttributeSet	authAttributes;
		protected X509AttributeSet	unauthAttributes;
		protected final boolean		counterSignature;

		public SigVerificationResult baselineVerifyWithResult(
					SignatureVerifyOptions options, MessageDigestFunction digestFunction,
					Set<? extends VerifyWithResultOptions> verifyOptions)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, 
			CCX509TimeStampException, CCX509SignatureException, IOException, CCX509OCSPException, IllegalArgumentException, 
			CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
			
			SignedDocumentImpl.this.assertClosed();
			final String methodName = "verifyWithResult: ";
			final String illegArgText = "Тип електронного підпису не може бути вказаним в параметрах підпису для рівня BASELINE.";
			// For BASELINE levels the level alone decides the signature type, so an explicit type
			// is rejected.
			if (options.getSigType() != null)
				throw new IllegalArgumentException(illegArgText);

			boolean skipSignatureVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
			boolean skipDataTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			boolean skipSigTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
			boolean nocacheOcsp = verifyOptions.contains(VerifyWithResultOptions.NO_CACHE_OCSP);
			
			ValidationRelatedInfo vri = options.getValidationRelatedInfo();
			// Archive-level (B-LTA) signatures always use offline mode, since their certificates
			// and status data come from archive timestamps.
			boolean offlineMode = options.getVerifyOfflineMode() ? true :
				options.getSigLevel() == SignatureLevel.LEVEL_B_LTA;
			
			CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();

			if (DebugHelper.debugging())
				DebugHelper.println(methodName + "verifyOptions: " + options);
			
			//Extract data from embedded signature
			AlgorithmIdentifier digest_alg_id = getDigestAlgorithm();

			//4.Check authenticatedAttributes
			if (authAttributes.isEmpty())
				throw new CCX509InvalidSignatureFormatException("Відсутні підписані атрибути.");
			
			// Countersignatures have no content-type check, because they sign another signer's
			// signature and not the encapsulated content.
			if(!counterSignature) {
				//5.Check the value of the content-type attribute
				ASN1ObjectIdentifier content_type = get_content_type();
				if (!content_type.equals(SignedDocumentImpl.this.encap_content_type)) {
					throw new CCX509InvalidSignatureFormatException(
						"У підписаних атрибутах значення content-type не співпадає з тим, що вказане у SignedData.");
				}
			}

			//6.Check signedData content
			byte[] messageDigestBytes = get_message_digest();
			Date signing_time = null;
			// The signing-time attribute is read only for untrusted signature types that are not
			// PAdES-compatible; otherwise the current time is used as the default below.
			if (options.getUseUntrustedSigType() && !options.isPAdESCompatibleSignature())
				signing_time = get_signing_time();

			// Collect certificates and revocation info used for verification
			HashSet<CCX509Certificate> effectiveCertList = new HashSet<>(SignedDocumentImpl.this.getEmbeddedSignerCertificates());
			
			HashSet<RevocationInfoChoice> effectiveRevInfoChoices = 
				new HashSet<>(SignedDocumentImpl.this.getEmbeddedRevocationInfo().getRevInfo());
			
			X509AttributeSet effectiveUnsignedAttrs = unauthAttributes;
			Date effectiveValidationTime = new Date();
			
			// At B-LTA level the certificates, revocation data, unsigned attributes and validation
			// time come only from what the archive timestamps cover, so these replace the embedded
			// sets. The validation time becomes the archive timestamp time, not now.
			if (options.getSigLevel() == SignatureLevel.LEVEL_B_LTA) {
				ATSValidationResult atsValidationResult = ArchiveTimeStampHelper.verifyArchiveTimeStamps(this);
				effectiveCertList = new HashSet<>(atsValidationResult.getValidatedCerts());
				effectiveRevInfoChoices = new HashSet<>(atsValidationResult.getValidatedRevInfo());
				effectiveUnsignedAttrs = atsValidationResult.getValidatedUnsignedAttributes();
				effectiveValidationTime = atsValidationResult.getATS().getTime();
			} else {
				// The sets already start with the embedded data, so the addAll calls below add
				// nothing new; these blocks only enforce the REQUIRE checks.
				if (options.getEmbeddedCertsUsage() != IgnoreUseRequire.IGNORE) {
					Collection<? extends CCX509Certificate> embeddedCerts = SignedDocumentImpl.this.getEmbeddedSignerCertificates();
					if (embeddedCerts.isEmpty() && options.getEmbeddedCertsUsage() == IgnoreUseRequire.REQUIRE)
						throw new CCX509InvalidSignatureFormatException("Відсутні вбудовані сертифікати.");
					effectiveCertList.addAll(embeddedCerts);
				}
				
				if (options.getEmbeddedCertStatusUsage() != IgnoreUseRequire.IGNORE) {
					RevocationInfoChoices embeddedRevInfo = SignedDocumentImpl.this.getEmbeddedRevocationInfo();
					// REQUIRE is met only by embedded OCSP responses; embedded revocation info of
					// any other kind does not count.
					if (options.getEmbeddedCertStatusUsage() == IgnoreUseRequire.REQUIRE &&
						embeddedRevInfo.getOcspResponses().isEmpty())
						throw new CCX509InvalidSignatureFormatException("Відсутня вбудована інформація про статус сертифікатів.");
					effectiveRevInfoChoices.addAll(embeddedRevInfo.getRevInfo());
				}
				
				if (null != vri && null != vri.getValidationTime())
					effectiveValidationTime = vri.getValidationTime();
			}
			
			//8. Check Signer Certificate
			IgnoreUseRequire embeddedCertUsage = options.getEmbeddedCertsUsage();
			CertificationPath certPath = getSignerCertPath(embeddedCertUsage, options, vri);
			CCX509Certificate signer_cert = certPath.getUserCert();
			
			// Only the first ESSCertIDv2 entry is compared with the loaded signer certificate. Any
			// failure here, including a missing attribute, an empty array or a hash mismatch,
			// becomes a CCX509SignatureException, because the catch also wraps the mismatch
			// exception thrown inside the try.
			if (!SignedDocumentImpl.this.relaxed_attribute_checking){
				ESSCertIDv2[] cert_id_v2_list = null;
				try {
					cert_id_v2_list = get_cert_id_v2();
					ESSCertIDv2 signerCertId = cert_id_v2_list[0];
					ESSCertIDv2 loadedSignerCertId = signer_cert.get_ESSCertIDv2(cryptoConfig, signerCertId.getHashAlgorithm());

					byte[] signerCertHash = signerCertId.getCertHash();
					byte[] loadedSignerCertHash = loadedSignerCertId.getCertHash();

					if (!Arrays.equals(signerCertHash, loadedSignerCertHash))
						throw new CCX509SignatureException("Завантажений сертифікат підписувача не відповідає тому, що вказаний в підписі в ідентифікаторі ESSCertIDv2.");
				} catch(Exception e) {
					throw new CCX509SignatureException("Помилка у структурі ідентифікатора сертифіката підписувача ESSCertIDv2: " + e.getLocalizedMessage(), e);
				}
			}

			// Default signing time when none was taken from the signature
			if (null == signing_time)
				signing_time = new Date();

			SignatureVerifyOptions.TimestampOption sigTimestampOption = options.getSignatureTimestampOption();
			if (sigTimestampOption != SignatureVerifyOptions.TimestampOption.IGNORE) {
				Collection<? extends CCX509Timestamp> tsList  = CAdESUtils.getSignatureTimeStamps(
						SignedDocumentImpl.this.x509Mgr, effectiveUnsignedAttrs);
				TimestampImpl oldestTimestamp = null;
				if (!tsList.isEmpty()) {
					List<BasicOcspResponse> ocspResponses = RevocationInfoChoices.filterOcspResponses(effectiveRevInfoChoices);
					// Timestamps are checked against the same certificate pool, OCSP responses and
					// validation time as the signer, in the same offline mode.
					ValidationRelatedInfo tsVri = new ValidationRelatedInfo(effectiveCertList, ocspResponses, effectiveValidationTime);
					SignatureVerifyOptions tsVerifyOptions = 
							CAdESUtils.deriveTimestampVerifyOptions(options);
					tsVerifyOptions = 
						SignatureVerifyOptions.getBuilder().
						set(tsVerifyOptions).
						setVerifyOffline(offlineMode).
						setValidationRelatedInfo(tsVri).
						build();
					// When signature timestamps are present, the oldest one sets the signing time
					// and overrides both the attribute value and the current-time default.
					oldestTimestamp = verifyAllSignatureTimestamps(tsList, tsVerifyOptions, skipSigTimestampVerification);
				} else if (sigTimestampOption == SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
					throw new CCX509TimeStampException("Електронний підпис " +
							"не був завірений позначкою часу."); //$NON-NLS-1$
				
				if (null != oldestTimestamp)
					signing_time = oldestTimestamp.getTime();
			}
			//verify certificate chain
			CertificateRevocationCheckResult revCheckResult = null;
			if (!options.getSkipCertValidityCheck()) {
				CertificationPathBuilder pathBuilder = SignedDocumentImpl.this.x509Mgr.getCertPathBuilder();
				CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
				CertificationPathValidator certPathValidator = SignedDocumentImpl.this.x509Mgr.getCertPathValidator(op);
				CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();

				validatorParams.setCertPathBuilder(pathBuilder);
				CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
				boolean revParamsModified = false;
				// A full-path check clears PREFER_CRLS, ONLY_END_ENTITY and SOFT_FAIL, so
				// revocation failures anywhere in the path are hard errors. COMPLETE_REV_CHECK
				// forces this even when the options ask for a signer-only check.
				if (!options.getLimitRevocationCheckToSignerOnly() ||
					verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)) {
					validatorParams.setSkipRevocationCheck(false);
					revParams.removeOptions(
						CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
						CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
						CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
					revParamsModified = true;
				}
				if (nocacheOcsp) {
					revParams.setOption(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
					revParamsModified = true;
				}
				List<BasicOcspResponse> ocspResponses = RevocationInfoChoices.filterOcspResponses(effectiveRevInfoChoices);
				OcspResponseAndCertificateMatcher.Thorough matcher = new OcspResponseAndCertificateMatcher.Thorough(ocspResponses);
				// Each certificate in the path gets the full OCSP responses whose single responses
				// matched it. Certificates with no match are left out of the map, and the
				// LinkedHashMap keeps the matcher's order.
				Map<CCX509Certificate, List<OcspSingleResponseAndParent>> matchMap = matcher.match(certPath);
				Map<CCX509Certificate, List<BasicOcspResponse>> ocspRespMap = new LinkedHashMap<>();
				for (CCX509Certificate cert : matchMap.keySet()) {
					List<OcspSingleResponseAndParent> respList = matchMap.get(cert);
					if (null != respList && !respList.isEmpty()) {
						ArrayList<BasicOcspResponse> basicRespList = new ArrayList<>();
						respList.forEach(osrp -> basicRespList.add(osrp.getParent()));
						ocspRespMap.put(cert, basicRespList);
					}
				}
				revParams.setOcspResponses(ocspRespMap);
				if (options.getLimitRevocationCheckToSignerOnly() &&
					!verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK))
					revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
				// When embedded status data is required, no online revocation lookup is allowed.
				if (options.getEmbeddedCertStatusUsage().required())
					revParams.setOption(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY);
				// The options set above always change revParams, so they are always written back
				// and the later check always passes.
				revParamsModified = true;

				CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
				pathBuilderParams.addCertificates(effectiveCertList);

				pathBuilder.setParameters(pathBuilderParams);

				if (revParamsModified)
					validatorParams.setRevocationCheckerParams(revParams);

				certPathValidator.setParameters(validatorParams);
				// The path is validated at the effective validation time, which is the archive
				// timestamp time for B-LTA, the VRI time if one is given, or otherwise now.
				certPathValidator.validate(op, certPath, effectiveValidationTime);
				revCheckResult = certPathValidator.getRevocationCheckResult();
			} else {
				// When validity checking is skipped, callers still get a non-null, empty
				// revocation result.
				revCheckResult = CertificateRevocationCheckResult.getEmptyInstance();
			}

			//10.Message Digest Verification
			DigestInfo contentDigestInfo = null;
			// Skipping signature verification also skips the digest and data-timestamp checks, and
			// the result then reports the signature as valid.
			if (!skipSignatureVerification) {
				contentDigestInfo = SignedDocumentImpl.calculateMessageDigestFunction(digest_alg_id, digestFunction);

				if (!Arrays.equals(contentDigestInfo.getDigest(), messageDigestBytes)){
					DebugHelper.println("Хеш даних не співпадає з хешем у атрибуті message-digest.");
					// A digest mismatch returns an invalid result instead of throwing, so the path
					// and revocation result are still returned.
					return new SigVerificationResult(false, certPath, revCheckResult);
				}
				
				//11. Check data timestamps if any
				if (!skipDataTimestampVerification) {
					SignatureVerifyOptions.TimestampOption dataTimestampOption = options.getDataTimestampOption();
					if (dataTimestampOption != SignatureVerifyOptions.TimestampOption.IGNORE) {
						Collection<? extends TimestampImpl> tsList = getContentTimestamps();
						if (!tsList.isEmpty()) {
							List<BasicOcspResponse> ocspResponses = RevocationInfoChoices.filterOcspResponses(effectiveRevInfoChoices);
							ValidationRelatedInfo tsVri = new ValidationRelatedInfo(effectiveCertList, ocspResponses, effectiveValidationTime);
							SignatureVerifyOptions tsVerifyOptions =
								CAdESUtils.deriveTimestampVerifyOptions(options);
							tsVerifyOptions = 
								SignatureVerifyOptions.
								getBuilder().
								set(tsVerifyOptions).
								setVerifyOffline(offlineMode).
								setValidationRelatedInfo(tsVri).
								build();
							for (Iterator<? extends TimestampImpl> it = tsList.iterator(); it.hasNext();) {
								TimestampImpl ts = it.next();
								// Null entries in the timestamp list are skipped. Every other data
								// timestamp must have a valid signature and an imprint equal to
								// the computed content digest.
								if (null != ts) {
									boolean dataTimestampSigValid = false;
									try {
										dataTimestampSigValid = ts.verifySignature(tsVerifyOptions);
									} catch (Exception e) {
										throw new CCX509TimeStampException("Помилка при перевірці електронний підпису позначки часу підписаних даних: " + e.getLocalizedMessage(), e);
									}

									if(!dataTimestampSigValid) {
										throw new CCX509TimeStampException("Недійсний електронний підпис позначки часу підписаних даних.");
									}
									byte[] tsContentHash = ts.getMessageImprint().getHashedMessage();
									// The imprint is compared only with the digest made by the
									// signer's digest algorithm, so a timestamp hashed with a
									// different algorithm fails this check.
									if(!Arrays.equals(contentDigestInfo.getDigest(), tsContentHash)) {
										throw new CCX509TimeStampException("Недійсна позначка часу підписаних даних.");
									}
								}
							}
						} else if (dataTimestampOption == SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
							throw new CCX509TimeStampException("Відсутня позначка часу підписаних даних.");
					}
				}
			}

			//12. Verify signed attributes signature
			if (!skipSignatureVerification) {
				KeyMediaProvider media_provider = SignedDocumentImpl.this.x509Mgr.getKeyMedia();
				ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
				SignatureProvider sign_provider = media_provider.initVerify(sigAlgOid, signer_cert);
				//Feed DER-encoded signed attributes to the verifier
				DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
				byte[] signed_attributes_bytes = tagged_authenticated_attributes.getDEREncoded();
				// Replace the implicit [0] tag with the universal SET tag (0x31)
				signed_attributes_bytes[0] = 49;
				sign_provider.update(signed_attributes_bytes);

				byte[] signature;
				
				// DSTU 4145 verifiers take the full DER encoding of the signature field, other
				// algorithms take the raw octets.
				if (JCEHelper.isDSTU4145AlgOid(sigAlgOid)) {
					signature = getEncryptedDigest().getDEREncoded();
					// The encoded signature starts with a tag byte and a length byte; when the
					// third byte is an OCTET STRING tag and the fourth equals the remaining
					// length, the value was wrapped twice. Example: a 68-byte encoding with
					// signature[2] == 0x04 and signature[3] == 64 holds a nested 64-byte OCTET
					// STRING.
					if (signature[2] == 0x04 && signature[3] == signature.length - 4) {
						DebugHelper.println("'signature' field seems contain signature value enveloped in OCTET STRING - wrong!");
						if (options.getAllowDoubleEnvelopedSig()) {
							// Dropping the first two bytes keeps the inner OCTET STRING with its
							// own tag and length, so the DSTU 4145 verifier still gets a
							// DER-encoded value; this only happens when the options allow
							// double-enveloped signatures.
							byte[] newSignature = new byte[signature.length - 2];
							System.arraycopy(signature, 2, newSignature, 0, signature.length - 2);
							signature = newSignature;
							if (DebugHelper.debugging()) {
								DebugHelper.println("New signature value: " + DSTUUtils.toHex(signature));
							}
						}
					}
				} else
					signature = getEncryptedDigest().getOctets();
				
				boolean signature_valid = sign_provider.verify(signature);
				return new SigVerificationResult(signature_valid, certPath, revCheckResult);
			} else
				return new SigVerificationResult(true, certPath, revCheckResult);
		}
	}
}
