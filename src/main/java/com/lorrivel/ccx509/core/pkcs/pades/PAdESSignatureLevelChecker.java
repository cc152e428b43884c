/*
 * Grades a PDF signature or document time-stamp field against the baseline levels B-B, B-T, B-LT
 * and B-LTA, returning the highest level reached and optionally collecting reasons in a report.
 * The constructor resolves the field's CMS container once, keeps its first signer and builds
 * validation data from the owning document's DSS. The level checks reuse that shared state.
 * getSignatureLevel runs the checks in ascending order and stops at the first failure, so a level
 * is only returned when every lower check passed. CAdESSignatureLevelChecker does the CMS checks
 * and certificate/status coverage, while this class checks PDF dictionary rules and the order of
 * document time-stamps.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkcs.pkcs7.CAdESSignatureLevelChecker;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignatureForm;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl.SignerInfo;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PAdESSignatureLevelChecker {
    
    /**
     * The field being graded; its owning document supplies the DSS and the ordered list of
     * signature fields.
     */
    private final PAdESSignatureFieldInfoImpl sigField;
    /**
     * First signer of the field's container, or null when the container could not be read or has
     * no signers.
     */
    private final SignerInfo signerInfo;
    /**
     * Certificates and OCSP responses from the document's DSS, or null when there is no readable
     * container or no DSS.
     */
    private final ValidationRelatedInfo vri;

    /**
     * Any exception while reading the container leaves both derived fields null rather than
     * failing construction; the level checks then report the problem.
     */
    public PAdESSignatureLevelChecker(PAdESSignatureFieldInfoImpl sigField) {
        this.sigField = sigField;
        
        SignedDocumentImpl sdoc;
        try {
            if (sigField.isSignature()) {
                sdoc = (SignedDocumentImpl) sigField.getSignature();
            } else if (sigField.isTimeStamp()) {
                sdoc = sigField.getTimeStamp().getSignedDoc();
            } else {
                sdoc = null;
            }
        } catch (Exception e) {
            sdoc = null;
        }

        SignerInfo signerInfo = null;
        ValidationRelatedInfo vri = null;
        if (null != sdoc) {
            DSSData dss = sigField.getOwningDoc().getDSS();
            
            if (null != dss) {
                // Only the DSS certificate keys and basic OCSP responses feed the validation data;
                // the third argument is left null.
                vri = new ValidationRelatedInfo(dss.getCerts().keySet(), dss.getBasicOcspResponses(), null);
            } else {
                vri = null;
            }
            
            // Only the first signer is kept; hasBaselineBLevel separately rejects containers whose
            // signer count is not exactly one.
            if (sdoc.get_signers_count() > 0) {
                signerInfo = sdoc.get_signer_info(0);
            }
        }
        
        this.signerInfo = signerInfo;
        this.vri = vri;
    }

    
    /**
     * Checks the B-B rules and returns false on a fatal problem, but for rule violations it
     * records a message and keeps going, so one call lists every violation found.
     */
    private boolean hasBaselineBLevel(Collection<String> report) {
        boolean result = true;
        
        // A field that holds neither a signature nor a time-stamp cannot be graded at all.
        if (!sigField.isSignature() && !sigField.isTimeStamp()) {
            if (null != report) {
                report.add("Поле не містить електронний підпис або позначку часу.");
            }
            
            return false;
        }
        
        SignedDocumentImpl sdoc;
        
        if (sigField.isTimeStamp()) {
            try {
                TimestampImpl ts = sigField.getTimeStamp();
                sdoc = ts.getSignedDoc();
            } catch (CCX509TimeStampException e) {
                if (null != report) {
                    report.add("Помилка у форматі позначки часу: " + e.getLocalizedMessage());
                }
                
                return false;
            }
        } else {
            if (!sigField.isSignature()) {
                if (null != report) {
                    report.add("Невідомий тип поля.");
                }
                
                return false;
            }
            
            try {
                sdoc = (SignedDocumentImpl) sigField.getSignature();
                
                // Embedded signed content fails the level but does not stop checking, so later
                // rules still add their messages.
                if (sdoc.get_content_data() != null) {
                    if (null != report) {
                        report.add("Електронний підпис CAdES не повинен містити вбудовані підписані дані.");
                    }
                    
                    result = false;
                }
            } catch (CCX509InvalidSignatureFormatException e) {
                if (null != report) {
                    report.add("Помилка у форматі електронного підпису CAdES: " + e.getLocalizedMessage());
                }
                
                return false;
            }
        }
        
        // Zero or several signers fail immediately, because the checks below use the single
        // signerInfo taken in the constructor.
        if (sdoc.get_signers_count() != 1) {
            if (null != report) {
                report.add("Електронний підпис повинен бути підписаний тільки один раз.");
            }
            
            return false;
        }
        
        /* Perform signature form-independent part of baseline B-level checking by using CAdES signature checker */
        CAdESSignatureLevelChecker cadesChecker = new CAdESSignatureLevelChecker(SignatureForm.PADES, signerInfo, null);
        // CAdES messages go to a scratch list and reach the caller's report only when the CAdES
        // level is too low, so notes from a passing check are not shown.
        List<String> tempReport = new ArrayList<String>();
        
        SignatureLevel cadesSigLevel = cadesChecker.getBaselineLevel(tempReport);
        // Any CAdES level ordered before LEVEL_B_T fails this PDF B-B check; the CAdES checker is
        // given no validation data, so only signature-form checks apply here.
        if (cadesSigLevel.compareTo(SignatureLevel.LEVEL_B_T) < 0) {
            if (null != report) {
                report.addAll(tempReport);
                report.add(String.format("Рівень електронного підпису CAdES повинен бути B-T, наявний рівень %s.", cadesSigLevel));
            }
            
            result = false;
        }
        
        /* Check baseline B-level PDF-specific requirements */
        X509AttributeSet cadesAttrs = signerInfo.getSignedAttributes();
        // The signing time must come from the PDF dictionary instead, which the next check
        // requires.
        if (cadesAttrs.containsAttribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
            if (null != report) {
                report.add("Електронний підпис CAdES не повинен містити атрибут з часом підписання.");
            }
            
            result = false;
        }
        
        if (null == sigField.getPDSignature().getSignDate()) {
            if (null != report) {
                report.add("Структура підпису PDF повинна містити час підписання.");
            }
            
            result = false;
        }
        
        // The expected /SubFilter depends on the field kind: ETSI.CAdES.detached for signatures,
        // ETSI.RFC3161 for time-stamps; a missing value fails either way.
        String subFilter = sigField.getPDSignature().getSubFilter();
        if (null == subFilter) {
            if (null != report) {
                report.add("Структура підпису PDF повинна містити поле /SubFilter.");
            }
            
            result = false;
        } else if (sigField.isSignature()) {
            if (!subFilter.equals(PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName())) {
                if (null != report) {
                    report.add("Поле /SubFilter повинно мати значення ETSI.CAdES.detached.");
                }
                
                result = false;
            }
        } else { /* Time-stamps */
            if (!subFilter.equals("ETSI.RFC3161")) {
                if (null != report) {
                    report.add("Поле /SubFilter повинно мати значення ETSI.RFC3161.");
                }
                
                result = false;
            }
        }
        
        String reason = sigField.getPDSignature().getReason();
        // /Reason on its own is allowed; it only fails when the CMS signed attributes also carry a
        // commitment type or a signature policy identifier.
        if (null != reason) {
            if (cadesAttrs.containsAttribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType)) {
                if (null != report) {
                    report.add("Поле /Reason повинно бути відсутнім коли підпис містить атрибут commitment-type-indication.");
                }
                
                result = false;
            }
            
            if (cadesAttrs.containsAttribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId)) {
                if (null != report) {
                    report.add("Поле /Reason повинно бути відсутнім коли підпис містить атрибут signature-policy-identifier.");
                }
                
                result = false;
            }
        }
        
        // The check looks for the /Cert key directly in the signature dictionary, whatever its
        // value.
        if (sigField.getPDSignature().getCOSObject().containsKey(COSName.CERT)) {
            if (null != report) {
                report.add("Електронний підпис PDF не повинен містити в собі поле /Cert.");
            }
            
            result = false;
        }
        
        return result;
    }
    
    /**
     * Get list of subsequent document time-stamps signature field info objects.
     * @return List of subsequent document time-stamps signature field info objects.
     */
    private List<PAdESSignatureFieldInfoImpl> getDocumentTimeStampsAfterThis() {
        PAdESDocumentImpl pades = sigField.getOwningDoc();
        List<? extends PAdESSignatureFieldInfoImpl> sigFields = pades.getSignatureFields();
        List<PAdESSignatureFieldInfoImpl> docTimeStamps = new ArrayList<PAdESSignatureFieldInfoImpl>();
        
        boolean thisFound = false;
        
        // The loop variable shadows the field, so the match uses this.sigField by reference;
        // fields up to and including it are skipped, and if it is not in the list the result is
        // empty.
        for (PAdESSignatureFieldInfoImpl sigField : sigFields) {
            if (!thisFound) {
                if (sigField == this.sigField) {
                    thisFound = true;
                }
                
                continue;
            }
            
            if (sigField.isTimeStamp()) {
                docTimeStamps.add(sigField);
            }
        }
        
        return docTimeStamps;
    }
    
    /**
     * Function returns {@code true} if there are document time-stamps after this field in a document.
     * @return {@code true} if there are document time-stamps after this field in a document.
     */
    private boolean hasDocumentTimeStampsAfterThis() {
        List<PAdESSignatureFieldInfoImpl> docTimeStamps = getDocumentTimeStampsAfterThis();
        return !docTimeStamps.isEmpty();
    }
    
    /**
     * B-T holds when the signer has its own signature time-stamp or when any document time-stamp
     * field follows this field.
     */
    private boolean hasBaselineTLevel(Collection<String> report) {
        boolean result = true;
        
        // No report entry is added here; a missing signer has already been reported by the B-B
        // check when called through getSignatureLevel.
        if (null == signerInfo) {
            return false;
        }
        
        Collection<? extends CCX509Timestamp> sigTimeStampList = signerInfo.getSignatureTimestamps();
        // Both sources must be missing to fail: a signer without a signature time-stamp attribute
        // still passes if one document time-stamp comes later.
        if (sigTimeStampList.isEmpty() && !hasDocumentTimeStampsAfterThis()) {
            if (null != report) {
                report.add("Відсутня позначка часу, яка засвідчує час формування електронного підпису.");
            }
            
            result = false;
        }
        
        return result;
    }
    
    /**
     * B-LT requires a DSS and that the DSS-derived validation data covers every certificate and
     * status item the signer needs.
     */
    public boolean hasBaselineLTLevel(Collection<String> report) {
        boolean result = true;
        
        PAdESDocumentImpl pades = sigField.getOwningDoc();
        DSSData dss = pades.getDSS();
        
        if (null == dss) {
            if (null != report) {
                report.add("Відсутня таблиця DSS з сертифікатами та інформацією про їх статус.");
            }
            
            return false;
        }
        
        if (null == signerInfo) {
            return false;
        }
        
        /* Check that the DSS holds all certificates and status info needed for the signature */
        CAdESSignatureLevelChecker cadesSigLevelChecker = new CAdESSignatureLevelChecker(
                SignatureForm.PADES, signerInfo, vri);
        
        // The report is passed down so the CAdES checker's detailed entries come before the
        // summary message added here.
        if (false == cadesSigLevelChecker.hasAllRequiredCertificatesAndStatusInfo(report)) {
            if (null != report) {
                report.add("Присутні не всі сертифікати, потрібні для перевірки підпису, та інформація про їх статус.");
            }
            
            return false;
        }
        
        return result;
    }
    
    /**
     * B-LTA requires at least one later document time-stamp, a DSS, and DSS coverage for every
     * later time-stamp except the last.
     */
    public boolean hasBaselineLTALevel(Collection<String> report) {
        boolean result = true;
        List<PAdESSignatureFieldInfoImpl> docTimeStamps = getDocumentTimeStampsAfterThis();
        
        if (docTimeStamps.isEmpty()) {
            if (null != report) {
                report.add("Відсутні архівні позначки часу.");
            }
            
            return false;
        }
        
        /* Check document-level time-stamps, except the last one */
        DSSData dssData = sigField.getOwningDoc().getDSS();
        if (null == dssData) {
            if (null != report) {
                report.add("Відсутня таблиця DSS з сертифікатами та інформацією про їх статус.");
            }
            
            return false;
        }
        
        // Validation data is rebuilt here because the vri field is null whenever this field's own
        // container could not be read.
        ValidationRelatedInfo vri = new ValidationRelatedInfo(dssData.getCerts().keySet(), dssData.getBasicOcspResponses(), null);
        
        // The bound skips the final entry: with three later time-stamps, indexes 0 and 1 are
        // checked and 2 is not; with only one, the loop does not run and just the DSS presence
        // matters.
        for (int index = 0; index < docTimeStamps.size() - 1; index++) {
            PAdESSignatureFieldInfoImpl sigField = docTimeStamps.get(index);
            
            try {
                // Each time-stamp's first signer is checked as a plain CAdES structure against the
                // shared DSS data.
                SignerInfo signerInfo = (SignerInfo) sigField.getSignature().get_signer_info(0);
                CAdESSignatureLevelChecker checker = new CAdESSignatureLevelChecker(
                        SignatureForm.CADES, signerInfo, vri);
                
                // A null report suppresses the checker's detailed messages, so each time-stamp
                // adds at most one line; a failure here still lets the remaining time-stamps be
                // checked.
                if (false == checker.hasAllRequiredCertificatesAndStatusInfo(null)) {
                    if (null != report) {
                        report.add(String.format(
                                "Присутні не всі сертифікати, потрібні для перевірки позначки часу '%s', та інформація про їх статус.",
                                sigField.getFieldName()));
                    }
                    
                    result = false;
                }
            } catch (Exception e) {
                if (null != report) {
                    report.add(String.format(
                            "Помилка у форматі архівної позначки часу '%s': %s", sigField.getFieldName(),
                            e.getLocalizedMessage()));
                }
                
                return false;
            }
        }
        
        return result;
    }
    
    /**
     * Example: if B-B and B-T pass but the DSS is missing, LEVEL_B_T is returned and the report
     * ends with the missing-DSS message.
     */
    public SignatureLevel getSignatureLevel(Collection<String> report) {
        SignatureLevel sigLevel = SignatureLevel.LEVEL_UNKNOWN;
        
        // The report accumulates messages from every level tried, including the one that failed.
        if (!hasBaselineBLevel(report)) {
            return sigLevel;
        }
        
        sigLevel = SignatureLevel.LEVEL_B_B;
        if (!hasBaselineTLevel(report)) {
            return sigLevel;
        }
        
        sigLevel = SignatureLevel.LEVEL_B_T;
        if (!hasBaselineLTLevel(report)) {
            return sigLevel;
        }
        
        sigLevel = SignatureLevel.LEVEL_B_LT;
        if (!hasBaselineLTALevel(report)) {
            return sigLevel;
        }
        
        sigLevel = SignatureLevel.LEVEL_B_LTA;
        
        return sigLevel;
    }
}
