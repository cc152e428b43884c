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
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions.TimestampOption;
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
    
    public enum VerifyWithResultOptions {
        COMPLETE_REV_CHECK,
        SKIP_SIGNATURE_VERIFICATION,
        SKIP_SIG_TIMESTAMP_VERIFICATION, 
        SKIP_DATA_TIMESTAMP_VERIFICATION,
        NO_CACHE_OCSP;
    }
    
    private X509Manager x509Mgr;
    
    protected ASN1ObjectIdentifier encap_content_type;
    protected boolean relaxed_attribute_checking = false;
    
    static public class SigVerificationResult {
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
        
        protected X509AttributeSet authAttributes;
        
        protected final boolean counterSignature; // true if this signer info is created as counter-signature
        
        public SigVerificationResult verifyWithResult(
                SignatureVerifyOptions options, 
                MessageDigestFunction digestFunction,
                Set<? extends VerifyWithResultOptions> verifyOptions
            )
            throws 
                CCX509InvalidSignatureFormatException,
                CCX509CertificateLoadException, 
                CCX509CertificateNotValidException, 
                CCX509TimeStampException, 
                CCX509SignatureException, 
                IOException, 
                CCX509OCSPException,
                IllegalArgumentException,
                CCX509UnsupportedAlgorithmException,
                CCX509InvalidSignatureException
        {
            // Verification is only allowed once the document has been closed.
            SignedDocumentImpl.this.assertClosed(); 
            
            // Baseline-level signatures are verified by a separate routine, so none of the checks
            // below apply to them.
            if (options.isBaselineLevelSig()) {
                return baselineVerifyWithResult(options, digestFunction, verifyOptions);
            }
            
            final String methodName = "verifyWithResult: ";
            
            boolean skipSignatureVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
            boolean skipDataTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
            boolean skipSigTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
            boolean nocacheOcsp = verifyOptions.contains(VerifyWithResultOptions.NO_CACHE_OCSP);

            ValidationRelatedInfo vri = options.getValidationRelatedInfo();
            CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();
            
            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + "verifyOptions: " + options);
            }

            AlgorithmIdentifier digest_alg_id = getDigestAlgorithm();
            
            DigestInfo contentDigestInfo;

            // Signed attributes are mandatory here because the content digest and content type are
            // read from them, and they are what the signature covers.
            if (authAttributes.isEmpty()) {
                throw new CCX509InvalidSignatureFormatException("Відсутні підписані атрибути.");
            }

            // Counter-signatures have no content-type check, since they sign another signer's
            // signature value rather than the encapsulated content.
            if (!counterSignature) {
                ASN1ObjectIdentifier content_type = get_content_type();

                if (!content_type.equals(encap_content_type)) {
                    throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах значення content-type не співпадає"
                            + " з тим, що вказане у SignedData.");
                }
            }

            byte[] messageDigestBytes = get_message_digest();

            // The signing-time attribute is read only when untrusted signing time is allowed and
            // the signature is not PAdES-compatible; otherwise the time stays null and falls back
            // to the current time below.
            Date signing_time = (options.getUseUntrustedSigType() && !options.isPAdESCompatibleSignature()) ? get_signing_time() : null;

            IgnoreUseRequire embeddedCertUsage = options.getEmbeddedCertsUsage();
            CertificationPath certPath = this.getSignerCertPath(embeddedCertUsage, options, vri);

            CCX509Certificate signer_cert = certPath.getUserCert();
            ESSCertIDv2[] cert_id_v2_list = null;

            if (!relaxed_attribute_checking) {
                try {
                    cert_id_v2_list = get_cert_id_v2();
                    // Only the first ESSCertIDv2 is compared, as the one naming the signer; its
                    // hash algorithm is reused to hash the loaded certificate so both hashes are
                    // comparable. An empty list or a missing attribute ends up in the catch below.
                    ESSCertIDv2 signerCertId = cert_id_v2_list[0];
                    ESSCertIDv2 loadedSignerCertId = signer_cert.get_ESSCertIDv2(cryptoConfig, signerCertId.getHashAlgorithm());

                    byte[] signerCertHash = signerCertId.getCertHash();
                    byte[] loadedSignerCertHash = loadedSignerCertId.getCertHash();

                    if (!Arrays.equals(signerCertHash, loadedSignerCertHash)) {
                        throw new CCX509SignatureException("Завантажений сертифікат підписувача не відповідає тому, що вказаний в підписі в ідентифікаторі ESSCertIDv2.");
                    }
                } catch (Exception e) {
                    throw new CCX509SignatureException("Помилка у структурі ідентифікатора сертифіката підписувача ESSCertIDv2: " + e.getLocalizedMessage(), e);
                }
            }

            // Fallback order for the validation time: current time, then signing-time attribute,
            // then the oldest signature timestamp, then an explicit VRI validation time, each
            // later one overriding the earlier.
            if (null == signing_time) {
                signing_time = new Date();
            }
            
            TimestampOption sigTimestampOption = options.getSignatureTimestampOption();
            
            if (sigTimestampOption != TimestampOption.IGNORE) {
                Collection<? extends CCX509Timestamp> tsList = getSignatureTimestamps();

                TimestampImpl oldestTimestamp = null;
                
                if (!tsList.isEmpty()) {
                    
                    SignatureVerifyOptions tsVerifyOptions = CAdESUtils.deriveTimestampVerifyOptions(options);
                    oldestTimestamp = verifyAllSignatureTimestamps(tsList, tsVerifyOptions, skipSigTimestampVerification);
                } else {
                    if (sigTimestampOption == TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT) {
                        throw new CCX509TimeStampException("Електронний підпис не був завірений позначкою часу.");
                    }
                }

                if (null != oldestTimestamp) { // якщо є позначка часу підпису, то...
                    signing_time = oldestTimestamp.getTime(); // ... вважаємо датою підпису час timestamp-у.
                }
            }

            // A validation time fixed in the VRI overrides even a verified signature timestamp.
            if (null != vri && null != vri.getValidationTime()) { // але у випадку, якщо нам наперед відоме бажаний час валідації... 
                signing_time = vri.getValidationTime();  // ... то ми його й використовуємо.
            }     
            
            // Validate the signer's certification path at the signing time.
            CertificateRevocationCheckResult revCheckResult = null;

            if (!options.getSkipCertValidityCheck()) {
                CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
                CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
                CertificationPathValidator certPathValidator = x509Mgr.getCertPathValidator(op);
                CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();
                validatorParams.setCertPathBuilder(pathBuilder);
                
                CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
                boolean revParamsModified = false;
                
                // A full revocation check is forced unless checking is limited to the signer, and
                // COMPLETE_REV_CHECK overrides that limit; the removed options would otherwise
                // relax the check.
                if (!options.getLimitRevocationCheckToSignerOnly() || verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)) {
                    validatorParams.setSkipRevocationCheck(false);
                    
                    revParams.removeOptions(
                        CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
                        CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
                        CertificateRevocationCheckerParameters.Option.SOFT_FAIL
                    );
                    revParamsModified = true;
                }

                if (nocacheOcsp) {
                    revParams.setOption(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
                    revParamsModified = true;
                }

                // Without VRI, OCSP responses embedded in the signature are used; with VRI, only
                // responses from the VRI are used, and embedded ones are not consulted.
                if (null == vri) { // first way, without VRI: take revocation info embedded in the signature
                    if (options.getEmbeddedCertStatusUsage().enabled()) {
                        try {
                            Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = buildRevocationCheckerInfo(options, certPath);
                            revParams.setOcspResponses(ocspResponses);
                            
                            if (options.getLimitRevocationCheckToSignerOnly() && !verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)) {
                                revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
                            }
                            
                            if (options.getEmbeddedCertStatusUsage().required()) {
                                // When embedded status is required, revocation checking must not
                                // go online, so an absent or unusable embedded response cannot be
                                // replaced by a fresh query.
                                revParams.setOption(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY);
                            }
                            revParamsModified = true;
                        } catch (Exception e) {
                            if (DebugHelper.debugging()) {
                            }
                            
                            DebugHelper.println(String.format("%s: %s", methodName, e.getLocalizedMessage()));
                            DebugHelper.println(e);
                            
                            if (options.getEmbeddedCertStatusUsage() == IgnoreUseRequire.REQUIRE) {
                                throw new CCX509InvalidSignatureFormatException("Помилка у форматі вбудованої інформації про статус сертифіката: " + e.getLocalizedMessage(), e);
                            }
                            // ignore otherwise
                        }
                    }
                } else { // second way: grab from VRI
                    OcspResponseAndCertificateMatcher.Thorough matcher = new OcspResponseAndCertificateMatcher.Thorough(vri.getOcspResponses());
                    Map<CCX509Certificate, List<OcspSingleResponseAndParent>> matchMap = matcher.match(certPath);
                    // LinkedHashMap keeps the certificate order of the match result; certificates
                    // with no matched response are left out rather than mapped to an empty list.
                    Map<CCX509Certificate, List<BasicOcspResponse>> ocspRespMap = new LinkedHashMap<>();

                    for (CCX509Certificate cert : matchMap.keySet()) {
                        List<OcspSingleResponseAndParent> respList = matchMap.get(cert);
                        if (null != respList && !respList.isEmpty()) {
                            ArrayList<BasicOcspResponse> basicRespList = new ArrayList<>();
                            for (OcspSingleResponseAndParent osrp : respList) {
                                // The checker takes whole basic responses, so each matched single
                                // response is replaced by the response that contains it; one
                                // parent may appear several times.
                                basicRespList.add(osrp.getParent());
                            }
                            ocspRespMap.put(cert, basicRespList);
                        }
                    }
                    
                    revParams.setOcspResponses(ocspRespMap);
                    if (options.getLimitRevocationCheckToSignerOnly() && !verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)) {
                        revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
                    }
                    
                    if (options.getEmbeddedCertStatusUsage().required()) {
                        revParams.setOption(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY);
                    }
                    revParamsModified = true;

                    // проихсодить "усиление" (пополнение) возможного CertPath внутренними сертификатами VRI. 
                    // это нужно для того, чтобы тот же CertPathBuilder из работы не ушёл, даже если сертификаты есть только в VRI.
                    CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
                    // Adding the VRI certificates to the builder lets the path be built when
                    // intermediate certificates exist only in the VRI.
                    pathBuilderParams.addCertificates(vri.getCertificates());
                    pathBuilder.setParameters(pathBuilderParams);
                }

                if (revParamsModified) {
                    validatorParams.setRevocationCheckerParams(revParams);
                }
                
                certPathValidator.setParameters(validatorParams);
                
                certPathValidator.validate(op, certPath, signing_time);
                revCheckResult = certPathValidator.getRevocationCheckResult();
            } else {
                // Skipping certificate validity still returns a non-null, empty revocation result,
                // so callers need not test for null.
                revCheckResult = CertificateRevocationCheckResult.getEmptyInstance();
            }

            if (!skipSignatureVerification) {
                contentDigestInfo = calculateMessageDigestFunction(digest_alg_id, digestFunction);

                // A digest mismatch returns an invalid result instead of throwing, and skips the
                // data timestamps and the signature check entirely.
                if (!Arrays.equals(contentDigestInfo.getDigest(), messageDigestBytes)) {
                    DebugHelper.println("Геш даних не співпадає з гешем у атрибуті message-digest.");
                    return new SigVerificationResult(false, certPath, revCheckResult);
                }

                if (!skipDataTimestampVerification) {
                    TimestampOption dataTimestampOption = options.getDataTimestampOption();
                    if (dataTimestampOption != TimestampOption.IGNORE) {
                        Collection<? extends TimestampImpl> tsList = getContentTimestamps();

                        if (!tsList.isEmpty()) {
                            
                            SignatureVerifyOptions tsVerifyOptions = CAdESUtils.deriveTimestampVerifyOptions(options);

                            // Every content timestamp must verify and hash the same content
                            // digest; null entries are skipped, and one bad timestamp fails the
                            // whole verification with an exception.
                            for (TimestampImpl ts : tsList) {
                                if (null != ts) {
                                    boolean dataTimestampSigValid = false;

                                    try {
                                        dataTimestampSigValid = ts.verifySignature(tsVerifyOptions);
                                    } catch (Exception e) {
                                        throw new CCX509TimeStampException("Помилка при перевірці електронний підпису позначки часу підписаних даних: " + e.getLocalizedMessage(), e);
                                    }

                                    if (!dataTimestampSigValid) {
                                        throw new CCX509TimeStampException("Недійсний електронний підпис позначки часу підписаних даних.");
                                    }

                                    byte[] tsContentHash = ts.getMessageImprint().getHashedMessage();

                                    // The timestamp imprint is compared only by hash bytes, so it
                                    // assumes the timestamp used the same digest algorithm as the
                                    // signer info.
                                    if (!Arrays.equals(contentDigestInfo.getDigest(), tsContentHash)) {
                                        throw new CCX509TimeStampException("Недійсна позначка часу підписаних даних.");
                                    }
                                }
                            }
                        } else if (dataTimestampOption == TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT) {
                            throw new CCX509TimeStampException("Відсутня позначка часу підписаних даних.");
                        }
                    }
                }
            }
            
            if (!skipSignatureVerification) {
                KeyMediaProvider media_provider = x509Mgr.getKeyMedia();
                ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
                SignatureProvider sign_provider = media_provider.initVerify(sigAlgOid, signer_cert);

                DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
                byte[] signed_attributes_bytes = tagged_authenticated_attributes.getDEREncoded();
                // The DER encoding of an implicit [0] tag starts with 0xA0; the signature covers
                // the attributes as a SET (tag 0x31), so only the first tag byte is replaced and
                // the length and contents stay as encoded.
                signed_attributes_bytes[0] = 0x31; // заменить implicit tagged attributes tag на SET tag
                sign_provider.update(signed_attributes_bytes);

                byte[] signature;

                // For DSTU 4145 the verifier is given the whole DER OCTET STRING including tag and
                // length; other algorithms receive only the raw octets.
                if (JCEHelper.isDSTU4145AlgOid(sigAlgOid)) {
                    signature = getEncryptedDigest().getDEREncoded();

                    // Index 2 is the first byte after a one-byte tag and one-byte length; if it is
                    // an OCTET STRING tag whose length byte equals the remaining length, the value
                    // is taken to be wrapped twice. Example: a 68-byte encoding with signature[2]
                    // = 0x04 and signature[3] = 64 matches this check.
                    if (signature[2] == (byte) 0x04 && signature[3] == signature.length - 4) {
                        DebugHelper.println("'signature' field seems contain signature value enveloped in OCTET STRING - wrong!");
                        if (options.getAllowDoubleEnvelopedSig()) {
                            // Dropping the first two bytes keeps the inner OCTET STRING with its
                            // own tag and length, so the DSTU 4145 verifier still receives a
                            // DER-encoded OCTET STRING, one level deep. Without the option the
                            // value is passed on unchanged and will normally fail verification.
                            byte[] newSignature = new byte[signature.length - 2];
                            System.arraycopy(signature, 2, newSignature, 0, signature.length - 2);
                            signature = newSignature;
                            if (DebugHelper.debugging()) {
                                DebugHelper.println("New signature value: " + DSTUUtils.toHex(signature));
                            }
                        }
                    }
                } else {
                    signature = getEncryptedDigest().getOctets();
                }

                boolean signature_valid = sign_provider.verify(signature);

                return new SigVerificationResult(signature_valid, certPath, revCheckResult);
            } else {
                return new SigVerificationResult(true, certPath, revCheckResult);
            }
        }
        
    }
}
