/*
 * Decides which CAdES baseline level (B-B, B-T, B-LT or B-LTA) one signer of a signed document
 * reaches, and writes a reason message for each failed requirement. getBaselineLevel runs the four
 * profile checks in order and stops at the first one that fails. The B-LT check first looks for
 * forbidden unsigned attributes. It then builds offline certification paths for the signer and for
 * every timestamp signer, and requires matched OCSP responses along those paths. Each check reads
 * the signer info, its parent signed document and the optional validation related info, and only
 * adds messages to the report collection it is given.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.OcspResponseAndCertificateMatcher;
import com.lorrivel.ccx509.core.ocsp.OcspSingleResponseAndParent;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.CAdESUtils;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * An instance serves one signer of one document; the profile methods may be called on their own,
 * but getBaselineLevel is what enforces the B, T, LT, LTA order.
 */
public class CAdESSignatureLevelChecker {

  /**
   * Chooses whether a missing signing time fails the B-B check; only PADES tolerates its absence.
   */
  private final SignatureForm                signatureForm;
  private final SignedDocumentImpl.SignerInfo signerInfo;
  /**
   * May be null; when present, its certificates and OCSP responses are added to the embedded ones
   * for path building and revocation matching.
   */
  private final ValidationRelatedInfo        vri;

  /**
   * Filled by checkBaselineBRequirements. It stays with the instance and is not cleared between
   * calls, and it is copied to the caller's collection only when the check fails.
   */
  private final ArrayList<String> reasons = new ArrayList<String>();

  public CAdESSignatureLevelChecker(SignatureForm signatureForm,
                                    SignedDocumentImpl.SignerInfo signerInfo,
                                    ValidationRelatedInfo vri) {
    // Both the form and the signer info are mandatory and throw NullPointerException on null; vri
    // is deliberately left nullable.
    this.signatureForm = Objects.requireNonNull(signatureForm);
    this.signerInfo = Objects.requireNonNull(signerInfo);
    this.vri = vri;
  }

  /**
   * Checks each B-B rule separately rather than stopping at the first failure, so one call reports
   * every missing element.
   */
  protected boolean checkBaselineBRequirements(Collection<String> reasonList) {
    // Starts true, and each failed rule sets it to false. Any exception in the body also makes it
    // false, but then nothing is copied to reasonList, so the caller gets no message for that
    // case.
    boolean result = true;
    try {
      SignedDocumentImpl sdoc = signerInfo.getSdoc();
      // Перевірка наявності сертифікатів підписувачів
      if (sdoc.getEmbeddedSignerCertificates().isEmpty()) {
        reasons.add("Відсутні сертифікати підписувачів.");
        result = false;
      }

      // Content type
      // requirement: MUST be present and MUST be id-data

      ASN1ObjectIdentifier contentType = signerInfo.get_content_type();
      if (contentType == null) {
        reasons.add("Відсутній ідентифікатор тип даних.");
        result = false;
      }
      else if (!PKCSObjectIdentifiers.data.equals(contentType)) {
        reasons
               .add(String
                      .format("Тип підписаних даних повинен бути id-data, але вказано %s.",
                              contentType.getId()));
        result = false;
      }

      // Message digest
      // requirement: MUST be present

      if (signerInfo.get_message_digest() == null) {
        reasons.add("Відсутній атрибут з гешем даних.");
        result = false;
      }

      // Signing certificate
      // requirement: exactly one ESSCertIDv2 MUST be present

      ESSCertIDv2[] certIds = signerInfo.get_cert_id_v2();
      if (certIds == null) {
        reasons
               .add("Відсутній ідентифікатор сертифіката пілписувача ESSCertIDv2.");
        result = false;
      }
      else {
        // Both zero and several ESSCertIDv2 values fail. For example, an array of length 2 gives
        // the message with count 2.
        if (certIds.length != 1) {
          reasons
                 .add(String
                        .format("Кількість ідентифікаторів сертифікатів підписувачів ESSCertIdv2 не дорівнює 1: %d",
                                certIds.length));
          result = false;
        }
      }

      // Signing Time
      // requirement: MAY be absent only in case of PAdES

      Date signingTime = signerInfo.get_signing_time();
      // With signatureForm PADES a null signing time passes. Any other form with a null time
      // fails.
      if (null == signingTime && signatureForm != SignatureForm.PADES) {
        reasons.add("Відсутній час цифрового підпису.");
        result = false;
      }

      // The signer certificate MUST be among the embedded certificates

      if (certIds != null && certIds.length > 0) {
        CCX509Certificate signerCert = signerInfo
                                                 .getEmbeddedSignerCertificate();
        if (null == signerCert) {
          reasons
                 .add("Відсутній сертифікат підписувача "
                              + "серед сертифікатів підписувачів.");
          result = false;
        }
      }

      // Messages reach the caller only on failure; a passing check leaves reasonList untouched.
      if (!result && reasonList != null) {
        reasonList.addAll(reasons);
      }
    }
    catch (Exception e) {
      result = false;
    }
    return result;
  }

  public boolean hasBaselineBProfile(Collection<String> report) {
    if (!checkBaselineBRequirements(report)) {
      return false;
    }

    return true;
  }

  /**
   * Requires at least one signature timestamp, and no timestamp time may be later than the signer
   * certificate's notAfter. If the certificate expires at time E and one timestamp carries E plus
   * one second, the result is false while the other timestamps are still checked.
   */
  public boolean hasBaselineTProfile(Collection<String> reasonList) {
    boolean result = true;
    Collection<? extends CCX509Timestamp> sigTimeStamps = signerInfo.getSignatureTimestamps();
    if (sigTimeStamps != null && !sigTimeStamps.isEmpty()) {
      // The embedded signer certificate is dereferenced without a null check. In getBaselineLevel
      // this runs only after the B-B check has passed, and that check looks up this certificate.
      CCX509Certificate signerCert = signerInfo.getEmbeddedSignerCertificate();
      for(CCX509Timestamp timeStamp : sigTimeStamps) {
        // before() is strict, so a timestamp whose time equals notAfter still passes.
        if (signerCert.getNotAfter().before(timeStamp.getTime())) {
          if (reasonList != null) {
            reasonList.add(String.format("Позначка часу цифрового підпису видана після закінчення строку дії сертифіката підписувача."));
          }
          result = false;
        }
      }
    }
    else {
      if (reasonList != null) {
        reasonList.add("Відсутня позначка часу цифрового підпису.");
      }
      result = false;
    }
    return result;
  }

  /**
   * Needs non-empty revocation info in the document's crls. The forbidden unsigned attributes
   * certValues, certificateRefs, revocationValues, revocationRefs and certCRLTimestamp must all be
   * absent. Then the certificate and OCSP coverage check must pass. Any exception is turned into a
   * single structure-error message and false.
   */
  public boolean hasBaselineLTProfile(Collection<String> report) {
    boolean result = true;
    try {
      SignedDocumentImpl sdoc = signerInfo.getSdoc();

      // Перевіром наявності інофрмації про сертифікати з OCSP або CRL, повинен бути
      // хоч один атрибут.
      RevocationInfoChoices revInfoChoices = sdoc.crls;
      // A document without a crls structure and one with an empty revocation list fail in the same
      // way.
      if (null == revInfoChoices || revInfoChoices.getRevInfo().isEmpty()) {
        if (null != report) {
          report.add("Відсутня інформація про статус сертифікатів");
        }
        result = false;
      }

      // CertificateValues
      // requirement: MUST NOT be present

      if (signerInfo.unauthAttributes
                            .containsAttribute(PKCSObjectIdentifiers.id_aa_ets_certValues)) {
        if (null != report) {
          report.add("Атрибут id_aa_ets_certValues не повинен бути присутнім "
                             + "для підписа рівня B-LT.");
        }
        result = false;
      }

      // Complete Certificate Refs attribute
      // requirement: MUST NOT be present

      if (signerInfo.unauthAttributes
                            .containsAttribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs)) {
        if (null != report) {
          report.add("Атрибут id_aa_ets_certificateRefs не повинен бути присутнім "
                             + "для підписа рівня B-LT.");
        }
        result = false;
      }

      // Revocation Values and Revocation Refs attributes
      // requirement: MUST NOT be present

      if (signerInfo.unauthAttributes
                            .containsAttribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues)) {
        if (null != report) {
          report.add("Атрибут id_aa_ets_revocationValues не повинен бути присутнім "
                             + "для підписа рівня B-LT.");
        }
        result = false;
      }

      if (signerInfo.unauthAttributes
                            .containsAttribute(PKCSObjectIdentifiers.id_aa_ets_revocationRefs)) {
        if (null != report) {
          report.add("Атрибут id_aa_ets_revocationRefs не повинен бути присутнім "
                             + "для підписа рівня B-LT.");
        }
        result = false;
      }

      if (signerInfo.unauthAttributes
                            .containsAttribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues)) {
        if (null != report) {
          report.add("Атрибут id_aa_ets_revocationValues не повинен бути присутнім "
                             + "для підписа рівня B-LT.");
        }
        result = false;
      }

      if (signerInfo.unauthAttributes
                            .containsAttribute(PKCSObjectIdentifiers.id_aa_ets_revocationRefs)) {
        if (null != report) {
          report.add("Атрибут id_aa_ets_revocationRefs не повинен бути присутнім "
                             + "для підписа рівня B-LT.");
        }
        result = false;
      }

      if (signerInfo.unauthAttributes
                            .containsAttribute(PKCSObjectIdentifiers.id_aa_ets_certCRLTimestamp)) {
        if (null != report) {
          report.add("Атрибут id_aa_ets_certCRLTimestamp не повинен бути присутнім "
                             + "для підписа рівня B-LT.");
        }
        result = false;
      }

      // The costly path building and OCSP matching run only when every attribute rule above has
      // passed. Their messages are therefore never mixed with attribute errors.
      if (true == result) {
        result = hasAllRequiredCertificatesAndStatusInfo(report);
      }

      return result;
    }
    catch (Exception e) {
      if (report != null) {
        report.add(String.format("Помилка в структурі цифрового підпису: %s",
                                 e.getLocalizedMessage()));
      }
      return false;
    }
  }

  /**
   * One or more archive timestamps v3 are enough; their content is not checked here.
   */
  public boolean hasBaselineLTAProfile(Collection<String> report) {
    boolean result = true;
    try {
      // Необходимо наличие хотя бы одного или нескольких атрибутов id_aa_ets_archiveTimestampV3.

      List<? extends CCX509Timestamp> archiveTimeStamps = signerInfo.getArchiveTimeStampsV3();
      if (archiveTimeStamps.isEmpty()) {
        if (report != null) {
          report.add("Відсутні архівні позначки часу.");
        }
        result = false;
      }
      return result;
    }
    catch (Exception e) {
      // Any exception from reading the archive timestamps is reported as a structure error and
      // gives false.
      if (report != null) {
        report.add(String.format("Помилка в структурі цифрового підпису: %s",
                                 e.getLocalizedMessage()));
      }
      return false;
    }
  }

  /**
   * Returns true for an empty collection, because the loop never finds a certificate that is not
   * self-signed.
   */
  public static boolean allCertificatesAreSelfSigned(Collection<? extends CCX509Certificate> certList)
  {
    for(CCX509Certificate cert : certList) {
      if (!cert.getCertificate().isSelfSigned()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Each level is tested only after the one below has passed, and the method returns the last
   * level reached. If B-B passes but no signature timestamp exists, the result is LEVEL_B_B and
   * the report holds the T-level reason. If B-B fails, the result is LEVEL_UNKNOWN.
   */
  public SignatureLevel getBaselineLevel(Collection<String> report) {
    SignatureLevel sigLevel = SignatureLevel.LEVEL_UNKNOWN;
    
    if (!hasBaselineBProfile(report)) {
      return sigLevel;
    }
    sigLevel = SignatureLevel.LEVEL_B_B;

    if (!hasBaselineTProfile(report)) {
      return sigLevel;      
    }
    sigLevel = SignatureLevel.LEVEL_B_T;
    
    if (!hasBaselineLTProfile(report)) {
      return sigLevel;
    }
    sigLevel = SignatureLevel.LEVEL_B_LT;
    
    if (!hasBaselineLTAProfile(report)) {
      return sigLevel;
    }
    sigLevel = SignatureLevel.LEVEL_B_LTA;
    
    return sigLevel;
  }

  /**
   * The method verifies that certificate paths can be built offline
   * for the signer certificate and for the signers of the signature
   * and content timestamps, and that OCSP responses are present
   * for the certificates of these paths.
   * @param report 
   */
  public boolean hasAllRequiredCertificatesAndStatusInfo(Collection<String> report) {

    // Set to false by a timestamp path failure. Signer-certificate problems instead return false
    // at once.
    boolean result = true;

    SignedDocumentImpl sdoc = signerInfo.getSdoc();

    // Gathers the signer path and each timestamp signer path so that hasAllOcspResponses can check
    // them all in one pass.
    Collection<CertificationPath> signerCertPathList = new ArrayList<CertificationPath>();
   
    // Находим сертификат подписчика
    CertificateSelector sel = new CertificateSelector();
    sel.setSignerIdentifier(signerInfo.getSignerCertId());
    Collection<? extends CCX509Certificate> signedDataCertList = 
            sdoc.getEmbeddedSignerCertificates();
    // The signer identifier is matched only against the certificates embedded in the signed data,
    // not against vri.
    Set<? extends CCX509Certificate> signerCertSet = sel.getMatches(signedDataCertList);
    
    if (signerCertSet.isEmpty()) {
      if (null != report) {
        report.add("Відсутній вбудований сертифікат підписувача.");
      }
      return false;
    }
    else if (signerCertSet.size() != 1) {
      if (null != report) {
        report.add("Знайдено декілька сертифікатів підписувача.");
      }
      return false;
    }
    CCX509Certificate signerCert = signerCertSet.iterator().next();
    
    // Проверяем, что строится цепочка для сертификата подписчика
    X509Manager x509Mgr = sdoc.getX509Mgr();
    CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
    CertificationPathBuilderParameters pathBuilderParams =
            pathBuilder.getParameters();
    
    // The builder sees only embedded and vri certificates, and offline mode is enabled. The path
    // must therefore be completable from what the signature and vri carry.
    pathBuilderParams.addCertificates(signedDataCertList);
    if (vri != null) {
      pathBuilderParams.addCertificates(vri.getCertificates());
    }
    pathBuilderParams.enableOfflineMode(true);
    pathBuilder.setParameters(pathBuilderParams);
    try {
      CertificationPath signerCertPath = pathBuilder.buildPath(signerCert);
      signerCertPathList.add(signerCertPath);
    }
    catch(Exception e){
      if (null != report) {
        report.add("Неможливо побудувати ланцюжок сертифіката підписувача з вбудованих сертифікатів: " + e.getLocalizedMessage());
      }
      return false;
    }

    // Находим все найденные сертификаты и по ним строим
    // цепочки для позначок используемых в подписи и в контенте
    Set<CCX509Certificate> allFoundCerts = CAdESUtils.collectCertificates(signerInfo, false);
    
    ArrayList<TimestampImpl> timeStampList = new ArrayList();
    timeStampList.addAll(signerInfo.getSignatureTimestamps());
    // Content timestamps need valid paths just as signature timestamps do. An empty list of both
    // simply skips the loop.
    timeStampList.addAll(signerInfo.getContentTimestamps());

    pathBuilder = x509Mgr.getCertPathBuilder();
    pathBuilderParams =  pathBuilder.getParameters();

    pathBuilderParams.addCertificates(allFoundCerts);
    if (vri != null) {
      pathBuilderParams.addCertificates(vri.getCertificates());
    }
    pathBuilderParams.enableOfflineMode(true);
    pathBuilder.setParameters(pathBuilderParams);
    
    // Each timestamp is tried, and its load failure is recorded, so the report lists every
    // timestamp whose path cannot be built. Only CCX509CertificateLoadException is caught here;
    // other exceptions reach the caller.
    for (TimestampImpl timeStamp: timeStampList) {
      CertificateIdentifier timeStampSignerCertId = timeStamp.getSignerInfo().
              getSignerCertId();
      sel = new CertificateSelector();
      sel.setSignerIdentifier(timeStampSignerCertId);
      try {
        CertificationPath certPath = pathBuilder.buildPath(sel);
        signerCertPathList.add(certPath);
      }
      catch (CCX509CertificateLoadException e) {
        if (null != report) {
          report.add(String.format("Неможливо побудувати ланцюжок сертифікатів позначки часу: %s", e.getLocalizedMessage()) );
        }
        result = false;
      }
    }
    // OCSP coverage is checked only once every path was built, because a missing path leaves its
    // certificates unknown.
    if (!result) {
      return false;
    }

    if (!hasAllOcspResponses(signerCertPathList, report)) {
      result = false;
    }
    return result;
  }

  /**
   * Verify that OCSP responses are present for all certificates
   * of every path in signerCertPathList except the last one.
   * Responses are taken from RevocationInfoChoices, complete
   * revocation values and the validation related info.
   * @param signerCertPathList
   * @param report
   * @return true if every checked certificate has an OCSP response
   */
  public final boolean hasAllOcspResponses(
          Collection<CertificationPath> signerCertPathList,
          Collection<String> report) 
  {
    // Paths are not short-circuited; every certificate without a response in every path is
    // reported before false is returned.
    boolean result = true;

    SignedDocumentImpl sdoc = signerInfo.getSdoc();
    
    // One pool of responses is built from all three sources and is shared by every path.
    Collection<BasicOcspResponse> ocspResponseList = new 
            ArrayList<BasicOcspResponse>();

    // Collect OCSP responses from RevocationInfoChoices,
    // complete revocation values and VRI
    if (sdoc.crls != null) {
      List<? extends RevocationInfoChoice> revInfoList = 
              sdoc.crls.getRevInfo();
      for(RevocationInfoChoice revInfo : revInfoList) {
        if (revInfo.isOcspResponse()) {
          ocspResponseList.add(revInfo.getOcspResponse());
        }
      }
    }
    try {
      RevocationValues revValues = signerInfo.getCompleteRevocationValues();
      if (null != revValues) {
        ocspResponseList.addAll(revValues.getOcspVals());
      }
    }
    catch(CCX509InvalidSignatureFormatException e) {
      // unreadable revocation values are ignored
    }
    if (null != vri) {
      ocspResponseList.addAll(vri.getOcspResponses());
    }
    
    // Определим отношение для каждой пары сертификат,
    // для которого надо проверить статус, OCSP ответ.

    for(CertificationPath certPath : signerCertPathList) {
      // Match manually
      Map<CCX509Certificate, List<BasicOcspResponse>> certAndBasicRespMap =
              new HashMap();

      // The matcher is run per path over the shared pool. It returns, for each path certificate it
      // could match, the single responses together with the basic responses that hold them.
      OcspResponseAndCertificateMatcher.Thorough matcher = new 
      OcspResponseAndCertificateMatcher.Thorough(ocspResponseList);
      Map<CCX509Certificate, List<OcspSingleResponseAndParent>> matchMap
              = matcher.match(certPath);
      for(CCX509Certificate cert : matchMap.keySet()) {
        List<OcspSingleResponseAndParent> matches = matchMap.get(cert);
        // Only the parent basic responses are kept. A certificate counts as covered once it
        // appears as a key in the map, even if its list is empty.
        ArrayList<BasicOcspResponse> basicRespList = new ArrayList();
        for(OcspSingleResponseAndParent match : matches) {
          basicRespList.add(match.getParent());
        }
        certAndBasicRespMap.put(cert, basicRespList);
      }
            
      // Check by manually crafted Map

      for(int index = 0; index < certPath.getCertificates().size() - 1; ++index) {
        CCX509Certificate cert = certPath.getCertificates().get(index);

        if (!certAndBasicRespMap.containsKey(cert)) {
          if (null != report) {
            // The certificate is written with its string form, so the message text depends on
            // CCX509Certificate.toString.
            report.add("Відсутня відповідь OCSP для сертифіката: " + cert);
          }
          result = false;
        } 
      }
    }
    return result;
  }
}
