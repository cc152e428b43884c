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
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Збір даних для перевірки підпису PAdES (рівень LT): шляхи сертифікації підписувачів та
 * підписувачів позначок часу і статуси їх сертифікатів на поточний момент.
 */
public class SignatureValidationInfoCollector {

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

        LinkedHashSet<CCX509Certificate> certList = new LinkedHashSet<>();
        LinkedHashMap<CCX509Certificate, CCX509CertificateStatus> certStatuses = new LinkedHashMap<>();
        X509Manager x509Mgr = sdoc.getX509Mgr();
        Date now = new Date();

        for (int index = 0; index < sdoc.get_signers_count(); index++) {
            SignedDocumentImpl.SignerInfo signerInfo = sdoc.get_signer_info(index);

            // The signer and the signers of its time stamps each get a path of their own.
            List<SignedDocumentImpl.SignerInfo> signers = new ArrayList<>();
            signers.add(signerInfo);
            List<TimestampImpl> timeStamps = new ArrayList<>();
            timeStamps.addAll(signerInfo.getSignatureTimestamps());
            timeStamps.addAll(signerInfo.getContentTimestamps());
            timeStamps.addAll(signerInfo.getArchiveTimeStampsV3());
            for (TimestampImpl timeStamp : timeStamps) {
                signers.add(timeStamp.getSignerInfo());
            }

            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
            pathBuilderParams.setCertificates(CMSCertificateAndRevocationInfoCollector.collect(signerInfo).getCertificates());
            pathBuilder.setParameters(pathBuilderParams);

            for (SignedDocumentImpl.SignerInfo signer : signers) {
                CertificateSelector selector = new CertificateSelector();
                selector.setSignerIdentifier(signer.getSignerCertId());
                CertificationPath certPath = pathBuilder.buildPath(selector);
                certList.addAll(certPath.getCertificates());

                CertificationPathValidator.ValidFor validFor =
                        signer.getSdoc().getEncapContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)
                                ? CertificationPathValidator.ValidFor.TIMESTAMP
                                : CertificationPathValidator.ValidFor.SIGN_VERIFY;
                CertificationPathValidator validator = x509Mgr.getCertPathValidator(validFor);
                CertificationPathValidatorParameters validatorParams = validator.getParameters();
                validatorParams.setSkipRevocationCheck(skipRevocationCheck);
                validator.setParameters(validatorParams);
                validator.validate(certPath, now);

                if (!skipRevocationCheck) {
                    certStatuses.putAll(validator.getRevocationCheckResult().getStatusMap());
                }
            }
        }
        return new SignatureCollectedValidationInfo(certList, certStatuses);
    }
}
