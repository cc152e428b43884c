/*
 * Checks whether the certificates in a certification path are revoked, using OCSP responses that
 * are either supplied in advance through the parameters or fetched online from responders.
 * checkCertPathStatus walks the path and hands each certificate to checkCertStatus, which finds
 * the issuer and calls getCertStatus; that method picks the offline or the online route. Both
 * routes verify the answer in verifyOcspResponse, which builds and verifies the responder's own
 * chain, checks how fresh the response is, and checks its signature. The revocation is then judged
 * against the check date and the reason code. Per-call state lives in fields: softFailExceptions
 * is replaced at the start of each path check, and ocspCertPathCerts gathers responder chain
 * certificates, so calls on one instance share them.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateRevokedException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crl.CCX509RevokedInfo;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPRequest;
import com.lorrivel.ccx509.core.ocsp.OcspProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Основний клас сервісу перевірки статусу відкликаних сертифікатів
 * посередством протоколу OCSP
 */
public class CertificateRevocationChecker {
    /**
     * Supplies the config, the trusted anchors, the certificate cache, and the default path
     * builder and path verifier.
     */
    private X509Manager x509Mgr;
    private OcspProvider ocspProvider;

    /**
     * setParams replaces this object, while setOption and setOptions change it in place; it is
     * read on every check, so a change applies from the next call on.
     */
    private CertificateRevocationCheckerParameters params;
    /**
     * Holds the OCSP errors swallowed under SOFT_FAIL; checkCertPathStatus assigns a new list on
     * each run and passes it into the result.
     */
    private ArrayList<CCX509Exception> softFailExceptions;

    /**
     * Holds the responder chain certificates recorded by verifyOcspResponse, each chain cut after
     * its first trusted certificate. Being a set, a responder seen for several certificates is
     * kept once, in first-seen order. Both getCertStatus overloads clear it.
     */
    private Set<CCX509Certificate> ocspCertPathCerts = new LinkedHashSet<>();

    public CertificateRevocationChecker(X509Manager x509Mgr,
                                        OcspProvider ocspProv,
                                        CertificateRevocationCheckerParameters params)
    {
        this.x509Mgr = x509Mgr;

        this.ocspProvider = ocspProv;
        // The checker keeps its own parameters object built from the argument, and later option
        // calls change that object.
        this.params = new CertificateRevocationCheckerParameters(params);

        softFailExceptions = new ArrayList<>();
    }

    /**
     * Any options set earlier through setOption or setOptions on this checker are dropped along
     * with the old object.
     */
    public void setParams(CertificateRevocationCheckerParameters params) {
        this.params = new CertificateRevocationCheckerParameters(params);
    }

    /**
     * Changes the parameters object held by this checker, not the one passed to the constructor or
     * to setParams.
     */
    public void setOption(CertificateRevocationCheckerParameters.Option option) {
        this.params.setOption(option);
    }

    public void setOptions(CertificateRevocationCheckerParameters.Option... options) {
        this.params.setOptions(options);
    }

    public void setOptions(Set<? extends CertificateRevocationCheckerParameters.Option> options) {
        this.params.setOptions(options);
    }

    /**
     * Finds the certificate that signed the response, builds its path and verifies it at
     * producedAt, enforces the freshness threshold against checkTime, and checks the signature
     * unless that is skipped. It then records the chain and returns it; every failure throws, and
     * there is no false result.
     */
    public CertificationPath verifyOcspResponse(BasicOcspResponse response, Date checkTime)
    throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException
    {
        // Certificates embedded in the response are resolved against the manager's cache and added
        // to the builder as candidates, so a responder certificate carried only inside the
        // response can still be found.
        Collection<? extends CCX509Certificate> responseCertList = x509Mgr.tryResolveAsCached(response.getCertificates());
        X500Principal responderName = response.getSignerName();
        KeyIdentifier keyId = response.getSignerKeyId();
        CCX509Certificate ocspCert = null;

        // A builder from the parameters takes precedence over the manager's builder; whichever is
        // used gains the response certificates in its parameters.
        CertificationPathBuilder pathBuilder = (params.getCertPathBuilder() != null) ? params.getCertPathBuilder() : x509Mgr.getCertPathBuilder();
        pathBuilder.getParameters().addCertificates(responseCertList);

        /**
         * Формуємо селектор для вибору сертифікату, яким було підписано відповідь OCSP
         */
        CertificateSelector selector = new CertificateSelector();
        // With no key id, the responder is found by name: the first embedded certificate whose
        // subject equals the signer name gives its subject key id, and the name itself is always
        // set. If no certificate matches, only the name narrows the search.
        if (keyId == null) {
            /**
             * Шукаємо серед сертифікатів відповіді сертифікат з іменем підписувача
             */
            for (CCX509Certificate cert : responseCertList) {
                if (X509NameUtils.getX500PrincipalComparator().equals(responderName, cert.getSubjectX500Principal())) {
                    selector.setSubjectKeyId(cert.getSubjectKeyId());
                    break;
                }
            }
            selector.setSubject(responderName);
        }
        else {
            selector.setSubjectKeyId(keyId);
        }
        // Requires the OCSP signing purpose and validity at producedAt rather than at the check
        // time, since the responder only had to be valid when it signed.
        selector.addExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
        selector.setCertificateValid(response.getProducedAt()); // дата формування відповіді OCSP

        CertificationPath ocspCertPath;

        try {
            ocspCertPath = pathBuilder.buildPath(selector);
        }
        catch (final CCX509CertificateNotFoundException e) {
             DebugHelper.println("OCSP certificate not found: " + e.getLocalizedMessage());
             DebugHelper.println("Trying to load CA certificate...");

            /**
             * Сертифікат OCSP не знайдено - шукаємо сертифікат ЦС (біт keyCertSign у keyUsage)
             */
            selector.clearExtendedKeyUsage();
            // This is the fallback for a CA that signs its own responses: the purpose requirement
            // is dropped and keyUsage bit 5 is demanded instead, with the same subject and
            // validity criteria. If this search also finds nothing, the not-found exception
            // propagates.
            selector.setKeyUsage(new int[]{5});
            ocspCertPath = pathBuilder.buildPath(selector);
        }

        ocspCert = ocspCertPath.getUserCert();
        TrustedAnchorMgr trustedAnchorMgr = pathBuilder.getParameters().getTrustedAnchors();

        //
        // Перевіряємо ланцюжок сертифіката підписувача відповіді
        //
        CertificationPathVerifier pv = x509Mgr.getCertPathVerifier();
        // The chain is verified at producedAt, the same date the selector used for validity.
        pv.verify(ocspCertPath, response.getProducedAt());

        // Перевіримо на час формування відповіді OCSP
        int ocspResponseTimeThreshold = params.getOcspResponseTimeThreshold();
        // Rejects responses that are too old compared with checkTime. Example: producedAt 10:00:00
        // with a threshold of 60 gives 10:01:00; a checkTime of 10:02:00 falls after that, so it
        // throws, while 10:00:30 passes. A response produced after checkTime always passes. A
        // negative threshold or a null checkTime turns the check off, and zero requires producedAt
        // not to be earlier than checkTime.
        if (null != checkTime && ocspResponseTimeThreshold >= 0 ) {
            Date producedAt = response.getProducedAt();
            Calendar cal = Calendar.getInstance();
            cal.setTime(producedAt);
            cal.add(Calendar.SECOND, ocspResponseTimeThreshold);
            if (cal.getTime().before(checkTime)) {
                throw new CCX509OCSPException(String.format(
                    "Відповідь OCSP було сформовано раніше (%s) ніж було створенно підпис (%s).",
                    X509CertHelper.getCertDateText(producedAt),
                    X509CertHelper.getCertDateText(checkTime)
                    ));
            }
        }

        // The signature is checked with the responder certificate found above; a response already
        // marked as verified is not verified again.
        if (!params.getOptions().contains(CertificateRevocationCheckerParameters.Option.SKIP_RESP_SIG_VERIFY)) {
            DebugHelper.println("Verifying OCSP response signature...");
            if (!response.isSigVerified()) {
                if (!response.verify(ocspCert)) {
                    throw new CCX509OCSPException("Невірний цифровий підпис відповіді сервера OCSP.");
                }
                DebugHelper.println("OCSP response sig is valid.");
            }
            else {
                DebugHelper.println("OCSP response sig was already verified.");
            }
        }

        Collection<? extends CCX509Certificate> ocspCertPathCerts = ocspCertPath.getCertificates();
        // The trusted certificate is added before the break, so each recorded chain includes its
        // first trusted certificate, and the certificates after it in the path's order are left
        // out.
        for (CCX509Certificate cert : ocspCertPathCerts) {
            this.ocspCertPathCerts.add(cert);
            if (trustedAnchorMgr.isTrustedCert(cert)) {
                break;
            }
        }

        return ocspCertPath;
    }

    /**
     * Запитує статус сертифіката у серверів OCSP та перевіряє отриману відповідь
     */
    private CCX509CertificateStatus checkCertOcsp(CCX509Certificate cert, CCX509Certificate issuerCert,
                                                 Date certCheckDate,
                                                   Map<CCX509Certificate, CCX509CertificateStatus> statusMap)
    throws CCX509OCSPException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509UnsupportedAlgorithmException
    {
        CCX509Config config = x509Mgr.getConfig();
        // When this is set, the certificate's own responder URLs are ignored and the provider
        // chooses the server.
        boolean ignoreCertOcspList = config.getIgnoreCertificateOcsp();

        Collection<String> ocspServerList = cert.getCertificate().getIssuerOcspUrls();

        //
        // Дата перевірки передається в запит лише коли можна використати кеш
        //
        boolean cacheable = !params.getOptions().contains(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE)
                            && ocspProvider.cacheEnabled();
        boolean useNonce = true;
        // effectiveCheckDate is null whenever NO_OCSP_CACHE is set or the provider's cache is
        // turned off.
        Date effectiveCheckDate = !cacheable ? null : certCheckDate;

        CCX509OCSPRequest ocspRequest = new CCX509OCSPRequest(cert, issuerCert, effectiveCheckDate, true);

        CCX509CertificateStatus status  = null;
        // Servers are tried in the certificate's order. A known status stops the loop and clears
        // any earlier error, while an unknown status moves on without clearing it. So if any
        // server threw and no later server gave a known status, the last error is thrown; if every
        // server answered unknown, the last unknown status goes on to verification.
        if (!ignoreCertOcspList && !ocspServerList.isEmpty() ) {
            // перебираємо сервери з сертифіката, доки один з них не дасть відомий статус
            CCX509OCSPException lastException = null;
            for (String ocspServer : ocspServerList) {
                try {
                    status = ocspProvider.dispatch_request(cert, ocspServer, ocspRequest);

                    if (status.is_unknown()) {
                        continue; // пробуємо наступний сервер
                    }

                    lastException = null;
                    break;
                } catch (final CCX509OCSPException e) {
                    lastException = e;
                    continue;
                }
            }
            if (lastException != null) {
                throw lastException;
            }
        }
        else {
            // сервер обирає провайдер OCSP
            status = ocspProvider.dispatch_request(cert, null, ocspRequest);
        }

        BasicOcspResponse response = status.getOcspResponse();
        // Freshness is checked against the original check date, even when the request carried no
        // date.
        CertificationPath ocspCertPath = verifyOcspResponse(response, certCheckDate);

        // записуємо сертифікати з ланцюгу серифіката підписувача OCSP відповіді
        status.setRevCheckCertificates(ocspCertPath.getCertificates());

        // зберігаємо в загальному результаті статус для сертифікату
        statusMap.put(cert, status);

        return status;
    }

    /**
     * Визначає статус сертифіката за наданими заздалегідь відповідями OCSP
     */
    public CCX509CertificateStatus getCertStatusOffline(CCX509Certificate subjectCert,
                                                      CCX509Certificate issuerCert,
                                                      Date checkDate,
                                                      Map<CCX509Certificate, CCX509CertificateStatus> statusMap)
    throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509UnsupportedAlgorithmException
    {
        Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = params.getOcspResponses();
        // If no responses were supplied at all, it falls back to an online query unless
        // OFFLINE_ONLY is set, in which case the gap becomes an error. The same rule applies to a
        // certificate with no list and to a list holding only nulls.
        if (null == ocspResponses || ocspResponses.isEmpty()) {
            if (false == params.getOptions().contains(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY)) {
                return getCertStatusOnline(subjectCert, issuerCert, checkDate, statusMap);
            }

            throw new CCX509OCSPException("Пустий список відповідей OCSP.");
        }
        // обираємо останню відповідь
        List<? extends BasicOcspResponse> ocspRespList = ocspResponses.get(subjectCert);
        if (null == ocspRespList || ocspRespList.isEmpty()) {
            if (false == params.getOptions().contains(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY)) {
                return getCertStatusOnline(subjectCert, issuerCert, checkDate, statusMap);
            }
            throw new CCX509OCSPException(
                "Відсутня відповідь OCSP для сертифіката: " + X509CertHelper.getCertNamesAndSerialText(subjectCert)
            );
        }

        BasicOcspResponse ocspResp = null;
        // Scans from the newest (last) entry backward, skipping nulls, and verifies only the first
        // non-null response. If that response fails, an error is thrown and older entries are not
        // tried. Example: for the list [r0, r1, null], index 2 is skipped, r1 is verified, and the
        // scan stops.
        for (int index = ocspRespList.size()-1; index >= 0; index--) {
            ocspResp = ocspRespList.get(index);
            if (null == ocspResp) continue;
            try {
                verifyOcspResponse(ocspResp, checkDate);
            }
            catch(Exception e) {
                if (DebugHelper.debugging()) {
                    DebugHelper.println(String.format(
                            "Error verifying offline OCSP response at index=%d for certificate: %s ",
                            index,
                            X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert)
                    ));
                    DebugHelper.println(e);
                }

                throw new CCX509OCSPException(
                        String.format(
                                "Помилка перевірки відповіді сервера OCSP: %s\nПеревіряємий сертифікат: %s ",
                                e.getLocalizedMessage(),
                                X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert)
                        ),
                        e
                );
            }
            break;
        }

        // A scan that ends without a break means every entry was null, and ocspResp then holds the
        // value at index 0, which is null.
        if (null == ocspResp) {
            if (false == params.getOptions().contains(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY)) {
                return getCertStatusOnline(subjectCert, issuerCert, checkDate, statusMap);
            }
            throw new CCX509OCSPException(
                    "Відсутня відповідь OCSP для сертифіката: " + X509CertHelper.getCertNamesAndSerialText(subjectCert)
            );
        }

        try {
            // The status is built from the response for subjectCert; a malformed response becomes
            // an OCSP error, which lets SOFT_FAIL in checkCertStatus tolerate it.
            CCX509CertificateStatus status = new CCX509CertificateStatus(subjectCert, ocspResp);
            return status;
        } catch (CCX509InvalidFormatException e) {
            throw new CCX509OCSPException("Помилка у форматі відповіді OCSP: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The online route, used directly or as the fallback when no usable offline response exists.
     */
    private CCX509CertificateStatus getCertStatusOnline(CCX509Certificate subjectCert,
                                                      CCX509Certificate issuerCert,
                                                      Date checkDate,
                                                      Map<CCX509Certificate, CCX509CertificateStatus> statusMap)
    throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509UnsupportedAlgorithmException
    {
        return checkCertOcsp(subjectCert, issuerCert, checkDate, statusMap);
    }

    /**
     * The public entry point for a single certificate. It uses a fresh status map, clears the
     * recorded responder certificates, and goes offline when responses are supplied or
     * OFFLINE_ONLY is set, otherwise online. It applies neither SOFT_FAIL nor the revocation-date
     * rules of checkCertStatus, so the caller gets the raw status.
     */
    public CCX509CertificateStatus getCertStatus(CCX509Certificate subjectCert,
                                                 CCX509Certificate issuerCert,
                                                 Date checkDate)
    throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509UnsupportedAlgorithmException
    {
        CCX509CertificateStatus status;
        Map<CCX509Certificate, CCX509CertificateStatus> statusMap = new LinkedHashMap<>();
        ocspCertPathCerts.clear();

        if (params.getOcspResponses() != null && !params.getOcspResponses().isEmpty() ||
                false != params.getOptions().contains(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY) )
        {
            status = getCertStatusOffline(subjectCert, issuerCert, checkDate, statusMap);
        }
        else {
            status = getCertStatusOnline(subjectCert, issuerCert, checkDate, statusMap);
        }
        return status;
    }

    /**
     * Routes the same way as the public overload but writes into the caller's map, so one path
     * check gathers the statuses of all its certificates in a single map.
     */
    private CCX509CertificateStatus getCertStatus(CCX509Certificate subjectCert,
                                                  CCX509Certificate issuerCert,
                                                  Date checkDate,
                                                  Map<CCX509Certificate, CCX509CertificateStatus> statusMap)
    throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509UnsupportedAlgorithmException {

        CCX509CertificateStatus status;
        ocspCertPathCerts.clear();

        if (params.getOcspResponses() != null && !params.getOcspResponses().isEmpty() ||
                false != params.getOptions().contains(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY) )
        {
            status = getCertStatusOffline(subjectCert, issuerCert, checkDate, statusMap);
        }
        else {
            status = getCertStatusOnline(subjectCert, issuerCert, checkDate, statusMap);
        }
        return status;
    }

    private void checkCertStatus(CertificationPath certPath, int index, Date certCheckDate,
                                 Map<CCX509Certificate, CCX509CertificateStatus> statusMap)
    throws CCX509CertificateLoadException, CCX509CertificateNotValidException,
    CCX509OCSPException, CCX509UnsupportedAlgorithmException
    {
        // Roots, temporary certificates and trusted anchors are not queried and get no entry in
        // statusMap.
        CCX509Certificate cert = (CCX509Certificate) certPath.getCertificates().get(index);
        if (cert.isRoot() ||
            cert.isTemporary() ||
            x509Mgr.getTrustedAnchorMgr().isTrustedCert(cert) )
        {
            return;
        }

        // The issuer is taken from the path next to index; when it is absent, it is looked up
        // among the trusted anchors by the certificate's issuer key id.
        CCX509Certificate issuerCert = X509CertHelper.getIssuerCert(certPath, index);
        // Якщо сертифікат видавця відсутній у ланцюжку - шукаємо його серед довірених сертифікатів
        if (issuerCert == null ) {
            KeyIdentifier issuerKeyId = cert.getIssuerKeyId();
            issuerCert = x509Mgr.getTrustedAnchorMgr().getTrustedAnchor(issuerKeyId);
            if (null == issuerCert) {
                // This error is thrown outside the try below, so SOFT_FAIL does not suppress a
                // missing issuer.
                throw new CCX509OCSPException(
                        String.format(
                        "Неможливо встановити статус вказаного сертифіката " +
                        " тому що відсутній сертифікат його видавця: %s.",
                        X509CertHelper.getCertNamesSerialAndKeyIdText(cert))
                );
            }
        }

        try {
            CCX509CertificateStatus status = getCertStatus(cert, issuerCert, certCheckDate, statusMap);
            // A revoked status is an error unless the date rules below clear it; without
            // revocation details or a check date, it always counts as revoked.
            if (status.is_revoked()) {
                boolean considerAsRevoked = true;
                CCX509RevokedInfo revokedInfo = status.getRevokedInfo();
                if (null != revokedInfo) {
                    if (null != certCheckDate) {
                        Date revocationDate = revokedInfo.getRevocationDate();

                        // With this config option, the revocation date alone decides: a revocation
                        // after certCheckDate is ignored whatever the reason, and a missing
                        // revocation date keeps the certificate revoked.
                        if (x509Mgr.getConfig().getRevCheckerEmulateCZOQuirks() ) {
                            // Відкликання після дати перевірки не враховується за будь-якої причини
                            if (null != revocationDate && revocationDate.after(certCheckDate)) {
                                considerAsRevoked = false;
                            }
                        } else {
                            // Otherwise, reasons 0, 1 and 2 count as revoked whatever the date,
                            // and other reasons count only if the revocation is on or before
                            // certCheckDate. Example: reason 4 with a revocation one day after
                            // certCheckDate is ignored, while reason 1 with the same dates throws.
                            int reasonCode = revokedInfo.getRevocationReason();
                            // 1 - keyCompromise, 2 - cACompromise, 0 - unspecified
                            if (reasonCode == 1 ||
                                    reasonCode == 2 ||
                                    reasonCode == 0)
                            {
                                // За цих причин сертифікат вважається відкликаним незалежно від дати відкликання
                                considerAsRevoked = true;
                            }
                            else {
                                if (null != revocationDate && revocationDate.after(certCheckDate) ) {
                                    // Відкликаний після дати перевірки
                                    considerAsRevoked = false;
                                }
                            }
                        }
                    }
                }

                if (considerAsRevoked) {
                    throw new CCX509CertificateRevokedException(cert, status.getRevokedInfo());
                }
            } else if (!status.is_successful()) {
                throw new CCX509OCSPException(
                    String.format("Неможливо встановити статус сертифіката: %s.", X509CertHelper.getCertNamesAndSerialText(cert))
                );
            }
        } catch (final CCX509OCSPException e) {
            // Only CCX509OCSPException is caught here; under SOFT_FAIL it is kept for the result,
            // and the path check goes on with the next certificate.
            if (!params.getOptions().contains(CertificateRevocationCheckerParameters.Option.SOFT_FAIL)) {
                throw e;
            }
            softFailExceptions.add(e);
        }
    }

    /**
     * Головна функція перевірки статуса сертифікатів в даному ланцюгу довіри
     */
    public CertificateRevocationCheckResult checkCertPathStatus(CertificationPath certPath, Date checkDate)
    throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException, CCX509UnsupportedAlgorithmException
    {
        // Statuses are gathered in path order, keyed by certificate.
        final Map<CCX509Certificate, CCX509CertificateStatus> statusMap = new LinkedHashMap<>();
        softFailExceptions = new ArrayList<>();
        List <? extends CCX509Certificate> certList = certPath.getCertificates();

        // With ONLY_END_ENTITY, only index 0 is checked, and only when the user certificate is
        // neither a CA nor temporary. Otherwise every index is checked in order, and the first
        // error that is not tolerated stops the walk.
        if (params.getOptions().contains(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY)) {
            CCX509Certificate cert = certPath.getUserCert();
            if (!cert.isCA() && !cert.isTemporary()) {
                checkCertStatus(certPath, 0, checkDate, statusMap);
            }
        }
        else {
            for (int index = 0; index < certList.size(); index++) {
                checkCertStatus(certPath, index, checkDate, statusMap);
            }
        }

        // The result carries only the statuses actually queried, plus any tolerated errors.
        return new CertificateRevocationCheckResult(statusMap, softFailExceptions);
    }

    /**
     * Returns the provider given to the constructor, which is used for every online query.
     */
    public OcspProvider getOcspProvider() {
        return ocspProvider;
    }
}
