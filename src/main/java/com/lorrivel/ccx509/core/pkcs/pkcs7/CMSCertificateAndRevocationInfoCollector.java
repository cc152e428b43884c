/*
 * Gathers the certificates and revocation data carried inside a CMS signer and, by recursion,
 * inside every signature, content and archive timestamp attached to it, since each timestamp token
 * has its own signer info that is walked the same way. collect and collectRevocationInfo only read
 * embedded data. collectSSignerCertPaths feeds the certificates from collect to a path builder and
 * builds one path per signer and timestamp signer. createVri then validates those paths at the
 * current time with revocation checking, keeps one OCSP response per certificate, adds the OCSP
 * responders' chains, and returns everything as a ValidationRelatedInfo with no validation time.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crl.CertificateRevocationList;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Реализует функции сбора сертификатов и информации об отозванности сертификатов, заложенных в CMS. 
 */
public class CMSCertificateAndRevocationInfoCollector
{
    /**
     * Collects certificates and OCSP responses for one signer, then recurses into the signer info
     * of each of its timestamps. The recursion stops at a timestamp signer that has no timestamps
     * of its own. CRL entries are not gathered here.
     */
    public static final ValidationRelatedInfo collect(SignedDocumentImpl.SignerInfo signerInfo)
    {
        // A set, so a certificate reached through several sources is kept once, as judged by
        // CCX509Certificate equality.
        Set<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();
        // A plain list: the same OCSP response reached both from the container and from a nested
        // timestamp is added twice.
        ArrayList<BasicOcspResponse> allOcspList = new ArrayList<BasicOcspResponse>();
        SignedDocumentImpl sdoc = signerInfo.getSdoc();
        // добавляем все встроенные сертификаты подписантов
        allCerts.addAll(sdoc.getEmbeddedSignerCertificates());
        // добавляем встроенные сертификаты УЦ
        allCerts.addAll(signerInfo.get_embedded_ca_certificates());
        // все встроенные в контейнер OCSP-ответы и их сертификаты
        Collection<? extends RevocationInfoChoice> revInfoList = sdoc.getEmbeddedRevocationInfo().getRevInfo();
        for (RevocationInfoChoice revInfo : revInfoList)
        {
            // Only OCSP choices are taken; CRLs in the embedded revocation info are skipped here,
            // while collectRevocationInfo keeps them.
            if (revInfo.isOcspResponse())
            {
                BasicOcspResponse ocspResp = revInfo.getOcspResponse();
                allOcspList.add(revInfo.getOcspResponse());
                allCerts.addAll(ocspResp.getCertificates());
            }
        }
        ArrayList<TimestampImpl> allTimeStamps = new ArrayList<TimestampImpl>();
        allTimeStamps.addAll(signerInfo.getSignatureTimestamps());
        allTimeStamps.addAll(signerInfo.getContentTimestamps());
        allTimeStamps.addAll(signerInfo.getArchiveTimeStampsV3());
        for (TimestampImpl timeStamp : allTimeStamps)
        {
            // A timestamp token is itself a signed document, so its signer info yields its own
            // certificates and responses, including those of any timestamps nested inside it.
            ValidationRelatedInfo vri = collect(timeStamp.getSignerInfo());
            allCerts.addAll(vri.getCertificates());
            allOcspList.addAll(vri.getOcspResponses());
        }
        // время проверки не задаётся
        ValidationRelatedInfo vri = new ValidationRelatedInfo(allCerts, allOcspList, null);
        return vri;
    }
    
    /**
     * Builds one flat list of revocation choices, both OCSP and CRL, from three sources: the
     * container's embedded revocation info, the signer's complete revocation values, and the same
     * result for each timestamp signer, reached by recursion. Duplicates are not removed.
     */
    public static RevocationInfoChoices collectRevocationInfo(SignedDocumentImpl.SignerInfo signerInfo) 
            throws CCX509InvalidSignatureFormatException
    {
        SignedDocumentImpl sdoc = signerInfo.getSdoc();
        ArrayList<RevocationInfoChoice> allRevInfo = new ArrayList<RevocationInfoChoice>();
        allRevInfo.addAll(sdoc.getEmbeddedRevocationInfo().getRevInfo());
        // revocation values подписи: OCSP-ответы и СОС
        RevocationValues revValues = signerInfo.getCompleteRevocationValues();
        // The signer may carry no revocation values; in that case only the embedded info and the
        // timestamp results are used.
        if (null != revValues)
        {
            Collection<? extends BasicOcspResponse> ocspRespList = revValues.getOcspVals();
            for (BasicOcspResponse basicResp : ocspRespList)
            {
                allRevInfo.add(new RevocationInfoChoice(basicResp));
            }
            Collection<? extends CertificateRevocationList> crlList = revValues.getCrlVals();
            for (CertificateRevocationList crl : crlList)
            {
                allRevInfo.add(new RevocationInfoChoice(crl));
            }
        }
        ArrayList<TimestampImpl> allTimeStamps = new ArrayList<TimestampImpl>();
        allTimeStamps.addAll(signerInfo.getSignatureTimestamps());
        allTimeStamps.addAll(signerInfo.getContentTimestamps());
        allTimeStamps.addAll(signerInfo.getArchiveTimeStampsV3());
        for (TimestampImpl timeStamp : allTimeStamps)
        {
            SignedDocumentImpl.SignerInfo tsSignerInfo = timeStamp.getSignerInfo();
            RevocationInfoChoices tsRevInfos = collectRevocationInfo(tsSignerInfo);
            allRevInfo.addAll(tsRevInfos.getRevInfo());
        }
        return new RevocationInfoChoices(allRevInfo);
    }
    
    /**
     * Collects certification paths of the signer itself and of all its timestamp signers.
     * @param signerInfo
     * @return
     * @throws CCX509InvalidSignatureFormatException
     */
    public static Collection<CertificationPath> collectSSignerCertPaths(SignedDocumentImpl.SignerInfo signerInfo) 
            throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, 
            CCX509CertificateLoadException
    {
        // Keyed by the end-entity certificate, so two signers with the same certificate, for
        // example several timestamps from one TSA, yield one path. putIfAbsent keeps the first
        // path built, which is the signer's own.
        Map<CCX509Certificate, CertificationPath> allCertPaths = new HashMap<>();
        ValidationRelatedInfo vri = collect(signerInfo);
        X509Manager x509Mgr = signerInfo.getSdoc().getX509Mgr();
        // Строим цепочки
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
        // передаём построителю все собранные сертификаты
        pathBuilderParams.setCertificates(vri.getCertificates());
        pathBuilder.setParameters(pathBuilderParams);
        ArrayList<SignedDocumentImpl.SignerInfo> signers = new ArrayList<SignedDocumentImpl.SignerInfo>();
        signers.add(signerInfo);
        ArrayList<TimestampImpl> timeStamps = new ArrayList<TimestampImpl>();
        timeStamps.addAll(signerInfo.getSignatureTimestamps());
        timeStamps.addAll(signerInfo.getContentTimestamps());
        timeStamps.addAll(signerInfo.getArchiveTimeStampsV3());
        for (TimestampImpl timeStamp : timeStamps)
        {
            signers.add(timeStamp.getSignerInfo());
        }
        // The signer comes first, then its signature, content and archive timestamp signers in
        // that order. A failure to build any one path throws and ends the whole collection.
        for (SignedDocumentImpl.SignerInfo signer : signers)
        {
            CertificateIdentifier certId = signer.getSignerCertId();
            CertificateSelector selector = new CertificateSelector();
            selector.setSignerIdentifier(certId);
            CertificationPath certPath = pathBuilder.buildPath(selector);
            allCertPaths.putIfAbsent(certPath.getUserCert(), certPath);
        }
        // HashMap values come back in no set order; createVri copies them into a list before use.
        return allCertPaths.values();
    }
    
    /**
     * Validates one path at the current time with revocation checking forced on. CRL preference,
     * end-entity-only checking and soft failure are removed, and NO_FALLBACK and NO_OCSP_CACHE are
     * set. The shared cache map goes to the revocation checker and is then filled from the status
     * map with the first OCSP response seen for each certificate.
     */
    private static void collectCertPathStatus(SignedDocumentImpl.SignerInfo signerInfo, 
            CertificationPathBuilder pathBuilder, CertificationPath certPath, 
            Map<CCX509Certificate, List<BasicOcspResponse>> ocspRespCache) 
                    throws CCX509CertificateNotValidException, CCX509CertificateLoadException, 
                    CCX509OCSPException, IllegalArgumentException, 
                    CCX509UnsupportedAlgorithmException
    {
        CertificationPathValidatorParameters certPathValidatorParams;
        X509Manager x509Mgr = signerInfo.getSdoc().getX509Mgr();
        CertificationPathValidator.ValidFor validFor;
        // Timestamp tokens encapsulate id-ct-TSTInfo, so a TSA's path is validated for the
        // timestamp purpose; any other content type is validated for signature verification.
        if (signerInfo.getSdoc().getEncapContentType().equals(
                PKCSObjectIdentifiers.id_ct_TSTInfo))
        {
            validFor = CertificationPathValidator.ValidFor.TIMESTAMP;
        }
        else
        {
            validFor = CertificationPathValidator.ValidFor.SIGN_VERIFY;
        }
        CertificationPathValidator certPathValidator = x509Mgr.getCertPathValidator(validFor);
        certPathValidatorParams = certPathValidator.getParameters();
        certPathValidatorParams.setSkipRevocationCheck(false);
        CertificateRevocationCheckerParameters revCheckParams = certPathValidatorParams.getRevocationCheckerParams();
        revCheckParams.removeOptions(CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
                CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
                CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
        revCheckParams.setOptions(CertificateRevocationCheckerParameters.Option.NO_FALLBACK);
        revCheckParams.setOptions(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
        revCheckParams.setCertPathBuilder(pathBuilder);
        // передаём на вход собираемый кэш OCSP-ответов
        revCheckParams.setOcspResponses(ocspRespCache);
        certPathValidatorParams.setRevocationCheckerParams(revCheckParams);
        certPathValidator.setParameters(certPathValidatorParams);
        // проверяем на текущий момент
        Date now = new Date();
        // An invalid path or a failed status check throws here and propagates out of createVri, so
        // no partial result is returned.
        certPathValidator.validate(certPath, now);
        CertificateRevocationCheckResult revCheckResult = certPathValidator.getRevocationCheckResult();
        Map<? extends CCX509Certificate, CCX509CertificateStatus> certStatusMap = revCheckResult.getStatusMap();
        for (CCX509Certificate cert : certStatusMap.keySet())
        {
            CCX509CertificateStatus certStatus = certStatusMap.get(cert);
            BasicOcspResponse basicResp = certStatus.getOcspResponse();
            List<BasicOcspResponse> respList = ocspRespCache.get(cert);
            // сохраняем только первый ответ для сертификата
            if (null == respList)
            {
                // Capacity 1 because only one response is kept per certificate. When the signer's
                // path and a TSA's path share an intermediate CA, the response stored while
                // checking the first path stays and later ones are dropped.
                respList = new ArrayList<BasicOcspResponse>(1);
                respList.add(basicResp);
                ocspRespCache.put(cert, respList);
            }
        }
    }
    
    /**
     * Builds validation data that can later be used offline. It collects the paths of the signer
     * and its timestamp signers, checks their revocation status now, which fills the OCSP cache,
     * builds chains for the OCSP responders, and returns the union of all path and responder
     * certificates with the cached responses.
     */
    public static ValidationRelatedInfo createVri(SignedDocumentImpl.SignerInfo signerInfo) 
            throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, 
            CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException, 
            IllegalArgumentException, CCX509UnsupportedAlgorithmException
    {
        // Copied into a list so the paths are walked in a stable order for the status checks
        // below.
        List<CertificationPath> certPathList = new ArrayList<CertificationPath>(
                collectSSignerCertPaths(signerInfo));
        // OCSP-ответы по сертификатам цепочек
        Map<CCX509Certificate, List<BasicOcspResponse>> ocspRespCache = new HashMap<>();
        // Insertion order is kept, so the returned certificates start with those of the first
        // path.
        Set<CCX509Certificate> allCerts = new LinkedHashSet<>();
        certPathList.forEach(c -> allCerts.addAll(c.getCertificates()));
        X509Manager x509Mgr = signerInfo.getSdoc().getX509Mgr();
        CertificationPathBuilder pathBuilder;
        CertificationPathBuilderParameters pathBuilderParams;
        // Строим цепочки
        pathBuilder = x509Mgr.getCertPathBuilder();
        pathBuilderParams = pathBuilder.getParameters();

        // This builder gets every embedded signature certificate plus the path certificates; it
        // goes to the revocation checker in collectCertPathStatus and seeds the responder builders
        // below.
        pathBuilderParams.addCertificates(signerInfo.getAllEmbeddedSignatureCertificates());
        pathBuilderParams.addCertificates(allCerts);
        pathBuilder.setParameters(pathBuilderParams);
        for (CertificationPath certPath : certPathList)
        {
            // статусы
            collectCertPathStatus(signerInfo, pathBuilder, certPath, ocspRespCache);
        }
        // достраиваем цепочки сертификатов OCSP-ответчиков
        for (List<BasicOcspResponse> ocspRespList : ocspRespCache.values())
        {
            for (BasicOcspResponse ocspResp : ocspRespList)
            {
                // A fresh builder per response, seeded with the response's own certificates and
                // the main builder's extra certificates, so the responder can chain through either
                // set.
                CertificationPathBuilder ocspPathBuilder = x509Mgr.getCertPathBuilder();
                pathBuilderParams = ocspPathBuilder.getParameters();
                // Добавляем сертификаты из OCSP-ответа
                Collection<? extends CCX509Certificate> ocspRespCertList = ocspResp.getCertificates();
                pathBuilderParams.addCertificates(ocspRespCertList);
                pathBuilderParams.addCertificates(pathBuilder.getParameters().getExtraCertificates().getAll());
                ocspPathBuilder.setParameters(pathBuilderParams);
                CertificateSelector sel = new CertificateSelector();
                // The responder's certificate is selected by the responder ID carried in the
                // response.
                sel.setOcspId(ocspResp.getResponderId());
                CertificationPath certPath = ocspPathBuilder.buildPath(sel);
                // Only the responder chain's certificates are added; this chain is built but not
                // validated or checked for revocation.
                allCerts.addAll(certPath.getCertificates());
            }
        }
        //get all ocsp resps
        ArrayList<BasicOcspResponse> allOcspRespList = new ArrayList<BasicOcspResponse>();
        // Flattens the cache; since each list holds one response, the result has at most one
        // response per certificate.
        for (CCX509Certificate cert : ocspRespCache.keySet())
        {
            List<BasicOcspResponse> respList = ocspRespCache.get(cert);
            allOcspRespList.addAll(respList);
        }
        // время проверки не задаётся
        ValidationRelatedInfo vri = new ValidationRelatedInfo(allCerts, allOcspRespList, null);
        return vri;
    }
}
