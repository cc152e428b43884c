/*
 * Gathers, for every signer of a CMS signature, the certification paths of the signer and its time
 * stamp signers, validates each path at a single moment taken when the call starts, and returns
 * the certificates and revocation statuses met. Certificates go into an insertion-ordered set, so
 * one that appears in several paths is kept once, where first seen. Statuses go into an
 * insertion-ordered map, where a later path's status for the same certificate replaces the earlier
 * value. Any exception from path collection or validation ends the call with nothing returned.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.pkcs.pkcs7.CMSCertificateAndRevocationInfoCollector;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Збір даних для перевірки підпису PAdES (рівень LT): шляхи сертифікації підписувачів та
 * підписувачів позначок часу і статуси їх сертифікатів на поточний момент.
 */
public class SignatureValidationInfoCollector {

    /**
     * Only static methods; no instances.
     */
    private SignatureValidationInfoCollector() {
    }

    /**
     * @param sdoc підпис CMS із /Contents поля підпису
     * @param skipRevocationCheck не перевіряти статуси сертифікатів (збираються лише шляхи)
     * @return зібрані сертифікати та статуси
     */
    public static SignatureCollectedValidationInfo collect(SignedDocumentImpl sdoc, boolean skipRevocationCheck)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException {

        // Duplicates are dropped by equals while first-seen order is kept.
        LinkedHashSet<CCX509Certificate> certList = new LinkedHashSet<>();
        LinkedHashMap<CCX509Certificate, CCX509CertificateStatus> certStatuses = new LinkedHashMap<>();
        X509Manager x509Mgr = sdoc.getX509Mgr();
        // One moment for every path, so all statuses refer to the same time.
        Date now = new Date();

        for (int index = 0; index < sdoc.get_signers_count(); index++) {
            SignedDocumentImpl.SignerInfo signerInfo = sdoc.get_signer_info(index);

            // A signer whose encapsulated content is TSTInfo is validated for time stamping, every
            // other one for signing.
            CertificationPathValidator.ValidFor validFor =
                    signerInfo.getSdoc().getEncapContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)
                            ? CertificationPathValidator.ValidFor.TIMESTAMP
                            : CertificationPathValidator.ValidFor.SIGN_VERIFY;

            // The signer and the signers of its time stamps each get a path of their own.
            for (CertificationPath certPath : CMSCertificateAndRevocationInfoCollector.collectSSignerCertPaths(signerInfo)) {
                certList.addAll(certPath.getCertificates());

                // A validator is obtained per path, with its own parameters set below.
                CertificationPathValidator validator = x509Mgr.getCertPathValidator(validFor);
                CertificationPathValidatorParameters validatorParams = validator.getParameters();
                // With skipRevocationCheck the paths are still built and validated, only no
                // statuses are gathered.
                validatorParams.setSkipRevocationCheck(skipRevocationCheck);
                // Strict, online, OCSP-first check of every certificate in the path, with fresh
                // OCSP answers.
                CertificateRevocationCheckerParameters revCheckParams = validatorParams.getRevocationCheckerParams();
                revCheckParams.removeOptions(CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
                        CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
                        CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
                revCheckParams.setOptions(CertificateRevocationCheckerParameters.Option.NO_FALLBACK);
                revCheckParams.setOptions(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
                // The changed parameters are set back on the validator before validate runs.
                validatorParams.setRevocationCheckerParams(revCheckParams);
                validator.setParameters(validatorParams);
                // A failure here propagates and ends the whole collection, including paths of
                // later signers.
                validator.validate(certPath, now);

                if (!skipRevocationCheck) {
                    // putAll overwrites an earlier status for a certificate that appears in more
                    // than one path.
                    certStatuses.putAll(validator.getRevocationCheckResult().getStatusMap());
                }
            }
        }
        return new SignatureCollectedValidationInfo(certList, certStatuses);
    }
}
