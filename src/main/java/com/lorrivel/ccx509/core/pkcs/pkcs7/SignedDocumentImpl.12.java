package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument {

  public enum VerifyWithResultOptions {
    COMPLETE_REV_CHECK,
    /** Сигнатура не повинна бути перевірена. */
    SKIP_SIGNATURE_VERIFICATION,
    /** Підписи часу на підписах не повинні бути перевірені. */
    SKIP_SIG_TIMESTAMP_VERIFICATION,
    /** Цифрові підписи часу на даних не повинні бути перевірені. */
    SKIP_DATA_TIMESTAMP_VERIFICATION,
    /** Ніякі OCSP відповіді не повинні кешуватися або використовуватися з кешу. */
    NO_CACHE_OCSP
  }
  
  public static class SigVerificationResult {
    private final CertificationPath certPath;
    private final CertificateRevocationCheckResult revocationCheckResult;
    private final boolean sigValid;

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
    
    /**
     * Повертає true, якщо сигнатура коректна.
     * @return 
     */
    public boolean isSigValid() {
      return sigValid;
    }
    
    /**
     * Повертає true, якщо сигнатура коректна.
     * @return 
     */    
    public boolean getSigValid() {
      return sigValid;
    }
  } // SigVerificationResult
  
  

  public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {
	  
	  protected X509AttributeSet authAttributes;
    protected X509AttributeSet unauthAttributes;

    @Override
    public boolean verify(SignatureVerifyOptions options, InputStream detached_data)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
                    CCX509CertificateNotValidException, CCX509CertificateNotFoundException,
                    CCX509SignatureException, IOException, CCX509TimeStampException,
                    CCX509OCSPException, IllegalArgumentException,
                    CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
      // With an empty option set, revocation checks, signature verification and timestamp
      // verification all run, and the OCSP cache may be used.
      Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
      MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
      SigVerificationResult verifyResult = verifyWithResult(options, digestFunction, verifyWithResultOptions);
      return verifyResult.getSigValid();
    }    

    @Override
    public boolean verify(SignatureVerifyOptions options, MessageDigestFunction digestFunction)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
                    CCX509CertificateNotValidException, CCX509CertificateNotFoundException,
                    CCX509SignatureException, IOException, CCX509TimeStampException,
                    CCX509OCSPException, IllegalArgumentException,
                    CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
      Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
      SigVerificationResult verifyResult = verifyWithResult(options, digestFunction, verifyWithResultOptions);
      return verifyResult.getSigValid();
    }

    @Override
    public boolean verify(SignatureVerifyOptions options)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
                    CCX509CertificateNotValidException, CCX509TimeStampException,
                    IllegalStateException, CCX509SignatureException, CCX509OCSPException,
                    IllegalArgumentException, CCX509UnsupportedAlgorithmException,
                    CCX509InvalidSignatureException {
    	SignedDocumentImpl.this.assertClosed();
      byte[] encapsulatedContentData = getEncapContentData();
      // A detached signature has no embedded content, so the caller must use an overload that
      // takes the data stream or a digest function.
      if (null == encapsulatedContentData) {
        throw new IllegalStateException(
                "Документ було створено з відкрипленими підписуваними даними.");
      }
      ByteArrayInputStream is = new ByteArrayInputStream(encapsulatedContentData);
      try {
        return verify(options, is);
      } catch (IOException e) {
        throw new CCX509SignatureException("Внутрішня помилка: " + e.getLocalizedMessage(), e);
      }
    }

    @Override
    public CertificateIdentifierInfo getCertIdInfo() {
    	SignedDocumentImpl.this.assertClosed();
      ply.bouncycastle.asn1.cms.SignerIdentifier sid = getSID();
      CertificateIdentifier certId = new CertificateIdentifier(sid);
      return certId;
    }

    public CertificateIdentifier getSignerCertId() {
    	SignedDocumentImpl.this.assertClosed();
      ply.bouncycastle.asn1.cms.SignerIdentifier sid = getSID();
      CertificateIdentifier certId = new CertificateIdentifier(sid);
      return certId;
    }

    @Override
    public SignedDocumentSigType getSigType() {
    	SignedDocumentImpl.this.assertClosed();
      
      boolean hasSigPolicyId = false;
      boolean hasCACertRefs = false;
      boolean hasCACertValues = false;
      boolean hasRevocationRefs = false;
      boolean hasRevocationValues = false;
      boolean hasSignatureTimestamp = false;
      boolean hasSignerCert = false;
      
      // Any failure while loading the embedded signer certificate is ignored here; it only means
      // hasSignerCert stays false, which blocks the CAdES-X-Long level.
      try {
        CCX509Certificate signerCert = getEmbeddedSignerCertificate();
        if (null != signerCert) {
          hasSignerCert = true;
        }
      } catch (Exception e) {
      }
      
      // Шукаємо атрибут id-aa-ets-sigPolicyId, який є маркером того, що підпис є CAdES-EPES.
      if (null != authAttributes) {
        X509Attribute sigPolicyAttr = authAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        if ((null != sigPolicyAttr) && !sigPolicyAttr.isEmpty()) {
          hasSigPolicyId = true;
        }
      }

      try {
        // Помилки у каталозі сертифікатів не є критичними для визначення типу підпису.
        Collection<? extends OtherCertIdWithQuirks> certRefs = getCompleteCertificateRefs(false);
        if (certRefs.size() > 0) {
          hasCACertRefs = true;
        }
        
        Set<? extends CCX509Certificate> certValues = get_embedded_ca_certificates();
        if (certValues.size() > 0) {
          hasCACertValues = true;
        }
        
        
      } catch (CCX509InvalidSignatureFormatException e) {
        DebugHelper.println("getSigType: error in complete certificate refs: " + e.getLocalizedMessage());
        DebugHelper.println(e);
        // A malformed certificate reference or certificate value list makes the signature count as
        // plain CAdES-BES, even if a policy identifier was found. Errors in revocation references
        // and values are only logged and detection goes on.
        return SignedDocumentSigType.CAdES_BES;
      }

      try {
        CompleteRevocationRefs revRefs = getCompleteRevocationRefs();
        if (null != revRefs && (!revRefs.isEmpty())) {
          hasRevocationRefs = true;
        }
      } catch (CCX509InvalidSignatureFormatException e) {
        DebugHelper.println("Error in complete revocation references: " + e.getLocalizedMessage());
        DebugHelper.println(e);
      }
      
      
      
      
      // Revocation values are looked up only when revocation references were found, because the
      // X-Long check needs both anyway.
      if ( hasRevocationRefs ) {
        
      try {
        RevocationValues revValues = getCompleteRevocationValues();
        if (null != revValues && revValues.hasOcspVals()) {
          hasRevocationValues = true;
        }
      } catch (CCX509InvalidSignatureFormatException e) {
        DebugHelper.println("Error in complete revocation values: " + e.getLocalizedMessage());
        DebugHelper.println(e);
      }     
      
      
      
      
      }

      // id-aa-signatureTimestampToken

      Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
      if (! sigTimestamps.isEmpty()) {
        hasSignatureTimestamp = true;
      }

      SignedDocumentSigType sigType = SignedDocumentSigType.CAdES_BES;

      if (hasSigPolicyId) {
        sigType = SignedDocumentSigType.CAdES_EPES;
      }

      // A signature timestamp outranks a policy identifier: a timestamped EPES signature is
      // reported as CAdES-T, not CAdES-EPES. Each later level is checked only inside the previous
      // one, so the levels can never be skipped.
      if (hasSignatureTimestamp) {
        sigType = SignedDocumentSigType.CAdES_T;

        // CAdES-C needs both certificate references and revocation references on top of a
        // signature timestamp; either one alone leaves the type at CAdES-T.
        if (hasCACertRefs && hasRevocationRefs) {
          sigType = SignedDocumentSigType.CAdES_C;

          // CAdES-X-Long also needs embedded CA certificates, revocation values with OCSP
          // responses and the signer certificate itself. hasRevocationValues is only set when
          // revocation references exist, so values without references never reach this level.
          if (hasCACertValues && hasRevocationValues && hasSignerCert) {
            sigType = SignedDocumentSigType.CAdES_X_Long;
          }
        }
      }

      return sigType;
    }

    @Override
    public SignatureLevel getSignatureLevel() {
      return getSignatureLevel(false, null);
    }
    

    @Override
    public SignatureLevel getSignatureLevel(boolean thorough, Collection<String> report) {
      // Both thorough and report are ignored when the checker is built; the report is only passed
      // on for the baseline level check.
      CAdESSignatureLevelChecker checker = new CAdESSignatureLevelChecker(SignatureForm.CADES, this, null);
      return checker.getBaselineLevel(report);
    }
    
    
    public ATSHashIndexV3 getATSHashIndexV3() throws CCX509InvalidSignatureFormatException {
      // Returns null, not an exception, when there are no unsigned attributes or no hash index
      // attribute.
      if (null == unauthAttributes) return null;
      List<X509Attribute> attrList = unauthAttributes.getAll(ATSHashIndexV3.id_aa_ATSHashIndexV3);
      if (attrList.isEmpty()) {
        return null;
      }
      
      if (attrList.isEmpty()) {
        return null;
      }
      
      // Будемо вважати, що такий атрибут повинен зустрічатися лише один раз.
      X509Attribute attr = attrList.get(0);
      // Кожний такий атрибут містить рівно одне значення.
      DEREncodable derEnc = attr.getFirstValue();
      
      try {
        // A value that does not parse as a hash index is reported as a signature format error
        // instead of IllegalArgumentException.
        ATSHashIndexV3 atsHashIndex = ATSHashIndexV3.getInstance(derEnc);
        return atsHashIndex;
      } catch (IllegalArgumentException e) {
        throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ats-hash-index.");
      }
    }

    /**
     * Збирає дані для перевірки з підпису (або з останньої архівної позначки часу,
     * якщо вона є) та додає їх до документа.
     */
    public void baselineAddValidationInfo() throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException {
      List<TimestampImpl> archiveTimeStampList = getArchiveTimeStampsV3();
      ValidationRelatedInfo vri;
      if (archiveTimeStampList.isEmpty()) {
        // Якщо архівних підписів часу немає, то використовуємо лише данні підписувача.
        vri = CMSCertificateAndRevocationInfoCollector.createVri(this);
      } else {
        // Сортуємо архівні підписи часу так, щоб найновіші були на початку 
        archiveTimeStampList.sort(CCX509Timestamp.descendingTimeComparator);
        
        TimestampImpl lastArchTimeStamp = archiveTimeStampList.get(0);
        SignerInfo lastArchTimeStampSignerInfo = lastArchTimeStamp.getSignerInfo();
        // An archive timestamp without a signer info gives no source of validation data, so the
        // document is treated as malformed instead of falling back to the signer's data.
        if (null == lastArchTimeStampSignerInfo) {
          throw new CCX509InvalidSignatureFormatException("Помилка у форматі останньої архівної позначки часу: відсутній цифровий пілпис.");
        }
        vri = CMSCertificateAndRevocationInfoCollector.createVri(lastArchTimeStampSignerInfo);
      }

      SignedDocumentImpl.this.updateLongTermInfo(vri);     
    }
    
    
    /**
     * Добавляє один атрибут v3 типу archive-time-stamp для підпису.
     * @param tsReqOptions 
     */
    public void addArchiveTimeStamp(TimestampRequestOptions tsReqOptions, 
            boolean updateVri) throws CCX509InvalidSignatureFormatException, 
            CCX509CertificateNotFoundException, CCX509CertificateLoadException, 
            CCX509CertificateNotValidException, CCX509OCSPException, 
            CCX509UnsupportedAlgorithmException, CCX509TimeStampException {
      
      // A signature timestamp is added first if none exists, so the archive timestamp always
      // covers a signature that already has a timestamp.
      if (getSignatureTimestamps().isEmpty()) {
        addSignatureTimestamp(tsReqOptions, null);
      }
      // Validation data is added before the archive timestamp is created, so the new timestamp's
      // hash also covers that data.
      if (updateVri) {
        baselineAddValidationInfo();
      }

      // Creating the timestamp computes the hash over the current attributes. The new attribute is
      // added only afterwards, so it is not part of its own hash.
      TimestampImpl archTimeStamp = this.createArchiveTimeStamp(tsReqOptions);
    X509Attribute archTimeStampAttr = new X509Attribute(DSTUObjectIdentifiers.id_aa_ets_archiveTimestampV3, archTimeStamp);
    unauthAttributes.add(archTimeStampAttr);

    // The document is marked modified only after the attribute is added. A failure in any earlier
    // step leaves both the attributes and the flag unchanged.
    setModified();
    }
    
    @Override
    public void addArchiveTimeStamp(TimestampRequestOptions tsReqOptions) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509TimeStampException {
      Objects.requireNonNull(tsReqOptions);
      this.addArchiveTimeStamp(tsReqOptions, true);
    }

    /**
     * Створює архівну позначку часу, але не добавляє її у документ.
     * @param timeStampOptions
     * @return 
     */
    public TimestampImpl createArchiveTimeStamp(TimestampRequestOptions timeStampOptions) throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureFormatException, CCX509TimeStampException {
      // The archive timestamp request never adds validation data but always asks for the server
      // certificate; all other settings are taken from the caller's options.
      TimestampRequestOptions archTsReqOptions = TimestampRequestOptions.getBuilder().deriveFrom(timeStampOptions)
        .setAddValidationInfo(false)
        .enableRequestServerCertificate(true)
        .build();

      // The same hash index is used to compute the digest and is then stored in the timestamp's
      // own signer info. Both must describe the same attribute state, or the archive hash cannot
      // be checked later.
      ATSHashIndexV3 atsHashIndex = ATSHashIndexV3.createNew(this);
      DigestInfo digest = ArchiveTimeStampHelper.createHash(this, atsHashIndex);
      X509Manager x509Mgr = getSdoc().getX509Mgr();
      TimestampImpl timeStamp = x509Mgr.createTimestamp(archTsReqOptions, digest);
      SignerInfo timeStampSignerInfo = timeStamp.getSignerInfo();
      if (null == timeStampSignerInfo ) {
        throw new CCX509TimeStampException("В отриманій архівній позначці часу відсутній електронний підпис.");
      }
      
      X509Attribute atsAttr = new X509Attribute(ATSHashIndexV3.id_aa_ATSHashIndexV3, atsHashIndex);
      
      // Добавляє атрибут в підпис, що входить в archiveTimeStamp.
      timeStampSignerInfo.addUnsignedAttribute(atsAttr);
      return timeStamp;
    }
    
    /**
     * Добавляє атрибут до неавторизованих атрибутів підпису. Метод встановлює прапорець "змінений"
     * на документі.
     * @param attr 
     */
    public void addUnsignedAttribute(X509Attribute attr) {
      // Unlike getATSHashIndexV3, there is no null check here, so unauthAttributes must exist
      // before an attribute is added.
      unauthAttributes.add(attr);
      setModified();
    }

    @Override
    public String getSignatureAlgOid() {
      ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
      return sigAlgOid.getId();
    }
    
    /**
     * Повертає ім'я алгоритма, який використано для формування цифрового
     * підпису.
     * @return 
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException
     */
    @Override
    public String getSignatureAlgName() throws CCX509UnsupportedAlgorithmException {
      ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
      CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
      // Returns null, not an exception, for an algorithm identifier the configuration does not
      // know, even though the method declares CCX509UnsupportedAlgorithmException.
      if (null == sigAlgDesc) {
        return null;
      }
      String sigAlgName = sigAlgDesc.getSigAlgName();
      return sigAlgName;
    }

  }
  
  /**
   * Контрсигнатура на одиничним підписом.
   * Об'єкт цього класу створюється з об'єкту SignerInfo, який є в DER-представленні документу.
   */
  class CounterSignerInfo extends SignerInfo {
    
    SignerInfo parentSignerInfo; // контрпідписується даний підпис

    public CounterSignerInfo(SignerInfo parentSignerInfo, ASN1Sequence seq) {
      // The second argument to the superclass constructor marks this signer info as a
      // countersignature read from the document's DER form.
      super(seq, true);
      this.parentSignerInfo = parentSignerInfo;
    }
    
  }
  
}
