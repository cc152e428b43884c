/*
 * Gathers the extension details of one certificate into localized primitives plus nested
 * personal-data and open-banking sections, all computed in the constructor. Most values come
 * straight from CCX509CertificateInfo; identifiers are formatted through
 * CertificateHTMLFormatter.format_serial, the profile and key usages are reduced to text, and the
 * signing digest algorithm is mapped to EHashAlgorithm. Serialization uses the reflective
 * IJsonComposite default, so every non-null field whose type is an IJsonPrimitive appears in the
 * JSON under its field name, whether or not it has a getter.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.cert.qc.PSD2Info;
import com.lorrivel.ccx509.core.certs.CertificateHTMLFormatter;
import com.lorrivel.ccx509.utils.CertificateHelper;
import com.lorrivel.x509.rest.common.core.task.EHashAlgorithm;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.List;

public class ExtensionsCertificateInfo implements IJsonComposite {
  private final PersonalDataCertificateInfo personalData;
  private final CertificateInfoPrimitive alternativeOwnerName;
  private final CertificateInfoPrimitive subjectKeyId;
  private final CertificateInfoPrimitive issuerKeyId;
  private final CertificateInfoPrimitive subjectOwnerId;
  private final CertificateInfoPrimitive certificateProfile;
  private final CertificateInfoPrimitive keyUsage;
  private final CertificateInfoPrimitive isTemporary;
  private final CertificateInfoPrimitive isReinforced;
  private final CertificateInfoPrimitive isQualified;
  private final CertificateInfoPrimitive isPrivateKeyOnQSCD;
  private final CertificateInfoPrimitive qscdTypeName;
  private final CertificateInfoPrimitive isElectronicStamp;
  private final CertificateInfoPrimitive hashAlgorithmForEs;
  /**
   * Not final because it is assigned inside a try; it stays null when there is no first PSD2 entry
   * or reading PSD2 data throws, and null fields are left out of the JSON.
   */
  private OpenBankingCertificateInfo openBankingInfo;

  public ExtensionsCertificateInfo(CCX509CertificateInfo aCi) {
    personalData = new PersonalDataCertificateInfo(aCi);
    alternativeOwnerName = new CertificateInfoPrimitive(aCi.getEmail(),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "alternativeOwnerName"));
    subjectKeyId = new CertificateInfoPrimitive(CertificateHTMLFormatter.format_serial(aCi.getSubjectKeyID()),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "subjectKeyId"));
    issuerKeyId = new CertificateInfoPrimitive(CertificateHTMLFormatter.format_serial(aCi.getIssuerSubjectKeyID()),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "issuerKeyId"));
    // A missing user ID is replaced by a one-byte zero array before formatting.
    subjectOwnerId = new CertificateInfoPrimitive(CertificateHTMLFormatter.format_serial(aCi.getSubjectUserID() == null ? new byte[1] : aCi.getSubjectUserID()),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "subjectOwnerId"));
    // Only the last dot-separated segment of the profile ID is kept, e.g. a.b.c gives c; a null ID
    // gives an empty string, which serializes as JSON null.
    String[] parts = new String[0];
    if (aCi.get_profile_id() != null) {
      parts = aCi.get_profile_id().split("\\.");
    }
    certificateProfile = new CertificateInfoPrimitive(
        parts.length > 0 ? parts[parts.length - 1] : "",
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "certificateProfile")
    );
    keyUsage = new CertificateInfoPrimitive(getKeyUsage(aCi.getKeyUsage()), ResourceHelper.getInstance().getLocalizedString(this.getClass(), "keyUsage"));
    // Booleans and other objects are kept as objects here and turn into strings such as "true"
    // only when serialized.
    isTemporary = new CertificateInfoPrimitive(aCi.isTemporary(), ResourceHelper.getInstance().getLocalizedString(this.getClass(), "isTemporary"));
    isReinforced = new CertificateInfoPrimitive(aCi.is_reinforced(), ResourceHelper.getInstance().getLocalizedString(this.getClass(), "isReinforced"));
    isQualified = new CertificateInfoPrimitive(aCi.isQualifiedCert(), ResourceHelper.getInstance().getLocalizedString(this.getClass(), "isQualified"));
    isPrivateKeyOnQSCD = new CertificateInfoPrimitive(aCi.isPrivateKeyOnQSCD(), ResourceHelper.getInstance().getLocalizedString(this.getClass(), "isPrivateKeyOnQSCD"));
    qscdTypeName = new CertificateInfoPrimitive(aCi.getIITStylePrivateKeyMediaName(), ResourceHelper.getInstance().getLocalizedString(this.getClass(), "qscdTypeName"));
    isElectronicStamp = new CertificateInfoPrimitive(aCi.isForDigitalStamping(), ResourceHelper.getInstance().getLocalizedString(this.getClass(), "isElectronicStamp"));
    EHashAlgorithm hashAlgForEs;
    // An unsupported signing digest algorithm aborts construction with an unchecked
    // RuntimeException wrapping the cause.
    try {
      hashAlgForEs = EHashAlgorithm.getEnumByOid(CertificateHelper.getSigningDigestAlgForCert(aCi).getAlgorithm().toString());
    } catch (CCX509UnsupportedAlgorithmException aE) {
      throw new RuntimeException(aE);
    }
    // The enum constant is serialized through its toString.
    hashAlgorithmForEs = new CertificateInfoPrimitive(hashAlgForEs, ResourceHelper.getInstance().getLocalizedString(this.getClass(), "hashAlgorithmForEs"));
    // Only the first PSD2 entry is used, cast to PSD2Info; a CertificateParsingException is
    // swallowed and leaves openBankingInfo at its default null.
    try {
      if (!aCi.getPSD2Info().isEmpty() && aCi.getPSD2Info().get(0) != null) {
        openBankingInfo = new OpenBankingCertificateInfo((PSD2Info) aCi.getPSD2Info().get(0));
      } else {
        openBankingInfo = null;
      }
    } catch (CertificateParsingException e) {
    }
  }

  /**
   * Flag i is named by entry i of the fixed list below, and indexes beyond either array are
   * ignored. For {true, false, true} it returns the localized digitalSignature and keyEncipherment
   * joined by ", "; no set flags give an empty string, so the primitive serializes as JSON null. A
   * null array throws NullPointerException.
   */
  private String getKeyUsage(boolean[] aUsages) {
    String[] usagesDescriptions = new String[]{
        "digitalSignature",
        "nonRepudiation",
        "keyEncipherment",
        "dataEncipherment",
        "keyAgreement",
        "keyCertSign",
        "cRLSign",
        "encipherOnly",
        "decipherOnly"
    };

    List<String> usages = new ArrayList<>();
    for (int i = 0; i < aUsages.length && i < usagesDescriptions.length; i++) {
      if (aUsages[i]) {
        usages.add(ResourceHelper.getInstance().getLocalizedString(this.getClass(), usagesDescriptions[i]));
      }
    }

    return String.join(", ", usages);
  }

  /**
   * This label becomes the description wrapping the whole extensions object when the parent
   * serializes it.
   */
  @Override
  public String getDescription() {
    return ResourceHelper.getInstance().getLocalizedString(this.getClass(), "extensions");
  }

  public PersonalDataCertificateInfo getPersonalData() {
    return personalData;
  }

  public CertificateInfoPrimitive getAlternativeOwnerName() {
    return alternativeOwnerName;
  }

  public CertificateInfoPrimitive getSubjectKeyId() {
    return subjectKeyId;
  }

  public CertificateInfoPrimitive getSubjectOwnerId() {
    return subjectOwnerId;
  }

  public CertificateInfoPrimitive getCertificateProfile() {
    return certificateProfile;
  }

  public CertificateInfoPrimitive getKeyUsage() {
    return keyUsage;
  }

  public CertificateInfoPrimitive getIsTemporary() {
    return isTemporary;
  }

  public CertificateInfoPrimitive getIsReinforced() {
    return isReinforced;
  }

  public CertificateInfoPrimitive getIsQualified() {
    return isQualified;
  }

  public CertificateInfoPrimitive getIsPrivateKeyOnQSCD() {
    return isPrivateKeyOnQSCD;
  }

  public CertificateInfoPrimitive getQscdTypeName() {
    return qscdTypeName;
  }

  public OpenBankingCertificateInfo getOpenBankingInfo() {
    return openBankingInfo;
  }
}
