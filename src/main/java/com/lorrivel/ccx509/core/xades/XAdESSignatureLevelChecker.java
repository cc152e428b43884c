/*
 * Decides which XAdES baseline level a signature wrapper meets by running four profile checks in
 * the fixed order B, T, LT, LTA, each of which appends human-readable messages to an optional
 * report collection. The B check walks the DOM-backed property wrappers, requiring certain
 * elements and rejecting forbidden ones. The T check requires a signature time-stamp. The LT check
 * builds the signer's path from embedded certificates and requires OCSP coverage for every
 * non-root certificate in it, and the LTA check requires archive time-stamps carrying validation
 * data. getBaselineLevel stops at the first failing check and returns the last level reached.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.OcspResponseAndCertificateMatcher;
import com.lorrivel.ccx509.core.ocsp.OcspSingleResponseAndParent;
import com.lorrivel.ccx509.core.pkcs.CAdESUtils;
import com.lorrivel.ccx509.core.pkcs.pkcs7.CAdESSignatureLevelChecker;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignatureForm;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.ess.ESSCertIDv2;

/**
 * Holds no state beyond the wrapped signature, so one instance can be asked for several levels,
 * but the LT check changes the parameters of the path builder obtained from the signature's
 * X509Manager.
 */
public class XAdESSignatureLevelChecker {
    /**
     * The signature under inspection; the constructor guarantees it is non-null, so methods call
     * it without checks.
     */
    private final DSSignature dssig;
    /**
     * Local names that must not appear under UnsignedSignatureProperties at level B; they are
     * looked up as direct children of that node.
     */
    private static final String[] prohibitedLevelBUnsignedSigPropsElements = new String[]{
            "CompleteCertificateRefs", "AttributeCertificateRefs",
            "SigAndRefsTimeStamp", "RefsOnlyTimeStamp"};
    /**
     * Local names forbidden among the direct children of SignedSignatureProperties at level B.
     */
    private static final String[] prohibitedLevelBSignedPropsElements = new String[]{
            "SignatureProductionPlace"};
    /**
     * Local names forbidden under UnsignedSignatureProperties once LT is claimed.
     */
    private static final String[] prohibitedLevelLTUnsignedPropsElements = new String[]{
            "CompleteCertificateRefsV2", "AttributeCertificateRefsV2", "CompleteRevocationRefs",
            "AttributeRevocationRefs", "SigAndRefsTimeStampV2", "RefsOnlyTimeStampV2"};

    /**
     * Checks every name rather than stopping at the first hit, so the report gets one message per
     * forbidden element found; for example, with two of the names present it adds two messages and
     * returns false. A null report only suppresses messages.
     */
    private static final boolean checkProhibitedElements(Node parent,
                                                         String[] prohibitedElementsName,
                                                         Collection<String> report) {
        boolean result = true;

        for (String name : prohibitedElementsName) {
            Element element = MyXMLUtils.getChildWithName(parent, name);
            if (null != element) {
                if (null != report)
                    report.add(String.format(
                            "Присутній заборонений елемент '%s'", name));
                result = false;
            }
        }

        return result;
    }

    /**
     * Rejects a null signature at once with NullPointerException instead of failing later inside a
     * check.
     */
    public XAdESSignatureLevelChecker(DSSignature dssig) {
        this.dssig = Objects.requireNonNull(dssig);
    }

    /**
     * Keeps checking after most failures so the report lists every problem, but returns false
     * early when a container element is missing, because the checks that follow read their
     * children from it. A null report is allowed and yields only the boolean.
     */
    public boolean hasBaselineBProfile(Collection<String> report) {
        boolean result = true;

        if (null == dssig.getKeyInfo()) {
            if (null != report)
                report.add("Відсутній елемент KeyInfo/X509Data.");
            result = false;
        }

        SignedInfo signedInfo = dssig.getSignedInfo();
        if (null == signedInfo) {
            if (null != report)
                report.add("Відсутній елемент SignedInfo.");
            // Without SignedInfo, neither the canonicalization method nor the references can be
            // examined.
            return false;
        }

        if (null == signedInfo.getCanonicalizationAlgorithm()) {
            if (null != report)
                report.add("Відсутній елемент SignedInfo/CanonicalizationMethod.");
            result = false;
        }

        if (null == signedInfo.getReferences()) {
            if (null != report)
                report.add("Відсутній елемент ds:Reference.");
            result = false;
        }

        QualifyingProperties qualifyingProperties =
                dssig.getQualifyingProperties();
        if (null == qualifyingProperties) {
            if (null != report)
                report.add("Відсутній елемент xades:QualifyingProperties");
            // Every XAdES property checked below hangs under QualifyingProperties, so nothing more
            // can be checked without it.
            return false;
        }

        SignedProperties signedProperties = qualifyingProperties.getSignedProperties();

        if (null == signedProperties) {
            if (null != report)
                report.add("Відсутній елемент xades:SignedProperties.");
            return false;
        }

        SignedSignatureProperties signedSignatureProperties = signedProperties.getSignedSignatureProperties();
        if (null == signedSignatureProperties) {
            if (null != report)
                report.add("Відсутній елемент xades:SignedSignatureProperties.");
            return false;
        }

        if (null == signedSignatureProperties.getSigningTime()) {
            if (null != report)
                report.add("Відсутній елемент xades:SigningTime.");
            result = false;
        }

        SigningCertificateV2 signingCertificateV2 = signedSignatureProperties.getSigningCertificateV2();
        if (null == signingCertificateV2) {
            if (null != report)
                report.add("Відсутній елемент SigningCertificateV2.");
            result = false;
        }

        // Counts children by the literal prefixed name, because the wrapper getter above returns a
        // single element and cannot reveal duplicates.
        List<Element> elements = MyXMLUtils.getChildsWithFullName(
                signedSignatureProperties.getNode(), "xades:SigningCertificateV2");
        if (elements.size() > 1) {
            if (null != report)
                report.add("Кількість елементів SigningCertificateV2 більша 1.");
            result = false;
        }

        if (null != signingCertificateV2) {
            List<? extends CertIDTypeV2> signingCertIdList = signingCertificateV2.getCertList();
            if (signingCertIdList.size() < 1) {
                if (null != report)
                    report.add("Відсутні значення в SigningCertificateV2.");
                result = false;
            } else {
                // Only the first CertIDv2 is treated as the signer's identifier and is matched
                // against the KeyInfo certificates. When KeyInfo is null (already reported) or
                // carries no certificates, this match is skipped and adds no failure.
                KeyInfo keyInfo = dssig.getKeyInfo();

                if (null != keyInfo) {
                    List<? extends CCX509Certificate> keyInfoCertList =
                            keyInfo.getCertificates();
                    if (!keyInfoCertList.isEmpty()) {
                        CCX509Certificate signerCert = null;
                        CertIDTypeV2 signerCertIdv2 = signingCertIdList.get(0);

                        for (CCX509Certificate cert : keyInfoCertList) {
                            if (CAdESUtils.matches(signerCertIdv2.getESSCertIdV2(), cert)) {
                                signerCert = cert;
                                break;
                            }
                        }

                        if (null == signerCert) {
                            if (null != report)
                                report.add("В ds:KeyInfo/X509Data відсутній"
                                        + " сертифікат пілписувача.");
                            result = false;
                        }
                    }
                }
            }
        }

        // The older SigningCertificate form must be absent altogether: a single occurrence fails
        // the profile.
        elements = MyXMLUtils.getChildsWithFullName(
                signedSignatureProperties.getNode(), "xades:SigningCertificate");
        if (elements.size() > 0) {
            if (null != report)
                report.add("Кількість елементів SigningCertificate більша 0.");
            result = false;
        }

        if (false == checkProhibitedElements(signedSignatureProperties.getNode(),
                prohibitedLevelBSignedPropsElements, report)) {
            result = false;
        }

        // Unsigned properties are optional at level B; forbidden elements are checked only when
        // they exist.
        UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
        if (null != unsignedProperties) {
            UnsignedSignatureProperties unsignedSignatureProperties =
                    unsignedProperties.getSignatureProperties();

            if (null != unsignedSignatureProperties) {
                boolean tempResult = checkProhibitedElements(unsignedSignatureProperties.getNode(),
                        prohibitedLevelBUnsignedSigPropsElements, report);
                if (false == tempResult) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Uses nested branches instead of early returns, so only the first missing level of the chain
     * is reported. Only the presence of a signature time-stamp is required here; its content is
     * not examined.
     */
    public final boolean hasBaselineTProfile(Collection<String> report) {
        boolean result = true;

        QualifyingProperties qualifyingProperties =
                dssig.getQualifyingProperties();
        if (null == qualifyingProperties) {
            if (null != report)
                report.add("Відсутній елемент QualifyingProperties.");
            result = false;
        } else {
            UnsignedProperties unsignedProperties =
                    qualifyingProperties.getUnsignedProperties();
            if (null == unsignedProperties) {
                if (null != report)
                    report.add("Відсутній елемент UnsignedProperties.");
                result = false;
            } else {
                UnsignedSignatureProperties unsignedSignatureProperties =
                        unsignedProperties.getSignatureProperties();
                if (null == unsignedSignatureProperties) {
                    if (null != report)
                        report.add("Відсутній елемент UnsignedSignatureProperties.");
                    result = false;
                } else {
                    List<? extends XAdESTimeStampType> sigTimeStamps =
                            unsignedSignatureProperties.getSignatureTimeStamps();
                    if (sigTimeStamps.isEmpty()) {
                        if (null != report)
                            report.add("Відсутня позначка часу цифрового підпису.");
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Dereferences QualifyingProperties, UnsignedProperties, UnsignedSignatureProperties,
     * SignedSignatureProperties, SigningCertificateV2 (with at least one entry) and KeyInfo
     * without null checks. getBaselineLevel reaches this only after B and T pass, which guarantees
     * them; a direct call on a signature lacking them throws NullPointerException or
     * IndexOutOfBoundsException.
     */
    public final boolean hasBaselineLTProfile(Collection<String> report) {
        boolean result = true;

        ArrayList<CertificationPath> allCertPathList = new ArrayList<>();

        QualifyingProperties qualifyingProperties = dssig.getQualifyingProperties();
        UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
        if (false == checkProhibitedElements(unsignedProperties.getSignatureProperties().getNode(),
                prohibitedLevelLTUnsignedPropsElements, report)) {
            result = false;
        }

        SignedSignatureProperties signedSignatureProperties = qualifyingProperties
                .getSignedProperties().getSignedSignatureProperties();
        SigningCertificateV2 signingCertificateV2 = signedSignatureProperties.getSigningCertificateV2();
        List<? extends CertIDTypeV2> certIdList = signingCertificateV2.getCertList();
        // As in the B check, the first certificate identifier names the signer.
        ESSCertIDv2 signerCertIdv2 = certIdList.get(0).getESSCertIdV2();

        KeyInfo keyInfo = dssig.getKeyInfo();

        // The candidate pool is the KeyInfo certificates followed by the CertificateValues.
        // Because the first match wins, the KeyInfo copy of the signer certificate is used when
        // both hold one.
        List<CCX509Certificate> signatureCertificates = new ArrayList<>();
        signatureCertificates.addAll(keyInfo.getCertificates());
        signatureCertificates.addAll(dssig.getAllCertificateValues());

        CCX509Certificate signerCertificate = null;
        for (CCX509Certificate cert : signatureCertificates) {
            if (CAdESUtils.matches(signerCertIdv2, cert)) {
                signerCertificate = cert;
                break;
            }
        }
        if (null == signerCertificate) {
            if (null != report) {
                report.add("Серед присутніх сертифіикатів не знайден сертифікат"
                        + " підписувача, який вказаний ідентифікатором в "
                        + "SigningCertificateV2.");
            }
            return false;
        }

        // Build the signer's path offline, using only the certificates embedded in the signature
        X509Manager x509Mgr = dssig.getX509Mgr();
        CertificationPathBuilder certPathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPathBuilderParameters certPathBuilderParams =
                certPathBuilder.getParameters();
        // Offline mode and the signature's certificates are written into the parameters and stored
        // back on the builder; they are not restored after this method returns.
        certPathBuilderParams.enableOfflineMode(true);
        certPathBuilderParams.addCertificates(signatureCertificates);
        certPathBuilder.setParameters(certPathBuilderParams);
        try {
            // A load failure here means the embedded certificates cannot form the signer's path,
            // and the check ends at once because the OCSP coverage test below needs that path.
            CertificationPath certPath = certPathBuilder.buildPath(signerCertificate);
            allCertPathList.add(certPath);
        } catch (CCX509CertificateLoadException e) {
            if (null != report) {
                report.add("В підписі присутні не всі сертифікати, необхідні"
                        + " для побудови ланцюжка сертифікатів: " + e.getLocalizedMessage());
            }
            return false;
        }

        UnsignedSignatureProperties unsignedSignatureProperties =
                unsignedProperties.getSignatureProperties();
        // Only basic OCSP responses are gathered from every RevocationValues element. Together
        // with the signature certificates they form the status data passed to the time-stamp
        // checks and matched against the path below.
        List<? extends RevocationValuesType> revValuesList =
                unsignedSignatureProperties.getRevocationValuesList();
        List<BasicOcspResponse> ocspResponseList = new ArrayList<>();
        revValuesList.forEach(revValues -> {
            ocspResponseList.addAll(revValues.getBasicOcspResponses());
        });

        ValidationRelatedInfo vri = new ValidationRelatedInfo(
                signatureCertificates, ocspResponseList, null);

        // A malformed signature time-stamp ends the check with false, since its signer cannot be
        // examined.
        List<? extends TimestampImpl> sigTimeStampList;
        try {
            sigTimeStampList = dssig.getSignatureTimeStamps();
        } catch (CCX509TimeStampException e) {
            if (null != report) {
                report.add("Помилка у форматі позначки часу електронного"
                        + " підпису: " + e.getLocalizedMessage());
            }
            return false;
        }
        // Every signature time-stamp that has signer info must carry its own required certificates
        // and status data, which are looked up in the same pool. Time-stamps without signer info
        // are skipped silently, and failures accumulate rather than stopping the loop.
        for (TimestampImpl timeStamp : sigTimeStampList) {
            SignedDocumentImpl.SignerInfo tsSignerInfo = timeStamp.getSignerInfo();
            if (null != tsSignerInfo) {
                CAdESSignatureLevelChecker checker = new CAdESSignatureLevelChecker(
                        SignatureForm.XADES, tsSignerInfo, vri);
                if (false == checker.hasAllRequiredCertificatesAndStatusInfo(report)) {
                    result = false;
                }
            }
        }

        for (BasicOcspResponse ocspResponse : ocspResponseList) {
            // Sets the builder's certificates back to the signature pool before adding only this
            // response's own certificates, so each responder is resolved from the signature's
            // certificates plus its own response's.
            certPathBuilderParams.setCertificates(signatureCertificates);
            certPathBuilderParams.addCertificates(ocspResponse.getCertificates());
            certPathBuilder.setParameters(certPathBuilderParams);
            // Any exception while loading the responder certificate is reported and fails the
            // profile, but the remaining responses are still tried.
            try {
                certPathBuilder.loadOcspCertificate(ocspResponse);
            } catch (Exception e) {
                if (null != report) {
                    report.add("Неможливо побудувати ланцюжок сертифікатів"
                            + " для відповіді OCSP: " + e.getLocalizedMessage());
                }
                result = false;
            }
        }

        // Copies the responses into a new ArrayList that is handed to the thorough matcher.
        ArrayList<BasicOcspResponse> basicOcspResponseList = new ArrayList<BasicOcspResponse>();
        ocspResponseList.forEach((ocspResp -> {
            basicOcspResponseList.add(ocspResp);
        }));

        OcspResponseAndCertificateMatcher.Thorough
                matcher =
                new OcspResponseAndCertificateMatcher.Thorough(
                        basicOcspResponseList);

        // Every certificate in the path except the root needs a matching OCSP response
        for (CertificationPath certPath : allCertPathList) {
            // A single-certificate path has nothing but the root, so it needs no OCSP. Otherwise
            // the loop stops one short of the end: for a path of signer, intermediate and root,
            // indexes 0 and 1 are checked.
            if (certPath.getCertificates().size() > 1) {
                Map<CCX509Certificate, List<OcspSingleResponseAndParent>> matchMap =
                        matcher.match(certPath);
                for (int index = 0; index < certPath.getCertificates().size() - 1; index++) {
                    CCX509Certificate cert = (CCX509Certificate) certPath.getCertificates().get(index);
                    // A certificate absent from the match map is treated the same as one mapped to
                    // an empty list.
                    List<OcspSingleResponseAndParent> match = matchMap.get(cert);
                    if ((null == match)
                            || match.isEmpty()) {
                        if (null != report) {
                            report.add("Не знайдена відповідь OCSP для сертифіката "
                                    + cert);
                        }
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Pools the KeyInfo certificates (KeyInfo may be absent here) and the CertificateValues with
     * the embedded OCSP responses. It then requires at least one archive time-stamp with signer
     * info, and full validation data in every such time-stamp except the last in the list.
     */
    public final boolean hasBaselineLTAProfile(Collection<String> report) {
        boolean result = true;

        ArrayList<CCX509Certificate> signatureCertificates = new ArrayList<CCX509Certificate>();
        KeyInfo keyInfo = dssig.getKeyInfo();
        if (null != keyInfo) {
            signatureCertificates.addAll(keyInfo.getCertificates());
        }
        signatureCertificates.addAll(dssig.getAllCertificateValues());
        List<? extends BasicOcspResponse> embeddedOcspRespList =
                dssig.getEmbeddedBasicOcspResponses();
        ValidationRelatedInfo vri = new ValidationRelatedInfo(
                signatureCertificates, embeddedOcspRespList, null);

        int archTimeStampIndex = 0;
        int validTimeStampCount = 0;
        // Time-stamps are handled by their position in this list, which the messages report as a
        // 0-based number.
        List<? extends TimestampImpl> archTimeStampList = dssig.getArchiveTimeStamps();

        for (TimestampImpl archTimeStamp : archTimeStampList) {
            SignedDocumentImpl.SignerInfo timeStampSigner = archTimeStamp.getSignerInfo();
            if (null != timeStampSigner) {
                // Only time-stamps that have signer info count as valid; one without it is
                // reported but does not by itself fail the profile.
                ++validTimeStampCount;
                // The last archive time-stamp is not checked for embedded validation data
                if (archTimeStampIndex < (archTimeStampList.size() - 1)) {
                    CAdESSignatureLevelChecker checker = new CAdESSignatureLevelChecker(
                            SignatureForm.CADES, timeStampSigner, vri);
                    // A separate list gathers the nested checker's messages so they can be
                    // indented under a numbered header; when report is null they are discarded.
                    ArrayList<String> tsReport = new ArrayList<>();
                    if (false == checker.hasAllRequiredCertificatesAndStatusInfo(tsReport)) {
                        if (null != report) {
                            report.add(
                                    String.format(
                                            "Неповний набір даних для перевірки в архівній позначці часу #%d: ",
                                            archTimeStampIndex));
                            tsReport.forEach(msg -> {
                                report.add("  - " + msg);
                            });
                        }
                        result = false;
                    }
                }
            } else {
                if (null != report) {
                    report.add(String.format(
                            "Помилка у архівній позначці часу #%d: ",
                            archTimeStampIndex));
                }
            }
            ++archTimeStampIndex;
        }

        // Also covers an empty archive time-stamp list and a list where every time-stamp lacks
        // signer info.
        if (0 == validTimeStampCount) {
            if (null != report) {
                report.add("Відсутні архівні позначки часу.");
            }
            result = false;
        }

        return result;
    }

    /**
     * Each level is claimed only after the lower levels pass, which also supplies the structure
     * that the LT check dereferences unchecked. The report accumulates messages from every check
     * that ran, including the one that failed. For example, if B and T pass and LT fails, the
     * result is LEVEL_B_T and the report holds LT's messages. If B fails, the result is
     * LEVEL_UNKNOWN.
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

        if (!hasBaselineLTProfile(report))
            return sigLevel;
        sigLevel = SignatureLevel.LEVEL_B_LT;

        if (!hasBaselineLTAProfile(report)) {
            return sigLevel;
        }
        sigLevel = SignatureLevel.LEVEL_B_LTA;

        return sigLevel;
    }
}
