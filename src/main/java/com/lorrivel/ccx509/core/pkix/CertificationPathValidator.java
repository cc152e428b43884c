package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Валидатор сертификационных путей. Осуществляет проверку пути на возможность
 * его использования
 */
public class CertificationPathValidator {
    private X509Manager x509Mgr;
    private CertificateRevocationCheckResult revocationCheckResult;
    private CertificationPathValidatorParameters parameters;
    
    /**
     * Перечисление с типами проверки пути сертификации
     */
    public enum ValidFor {
        /**
         * Не проверяет применение пути. Проверка всегда проходит
         */
        ANY,
        /**
         * Проверяет, подходит ли этот путь для подписи данных.
         * Требует, чтобы для входящего сертификата был установлен хотя бы один из бит
         * digitalSignature (0) или nonRepudiation (1)
         */
        SIGN_CREATE,
        /**
         * Проверяет, подходит ли этот путь для проверки подписи данных.
         * Требует, чтобы для входящего сертификата был установлен хотя бы один из бит
         * digitalSignature (0) или nonRepudiation (1)
         */
        SIGN_VERIFY,
        /**
         * Проверяет, подходит ли этот путь для согласования ключей шифрования.
         * Требует, чтобы для входящего сертификата был установлен бит keyAgreement
         * (4)
         */
        KEY_AGREEMENT,
        /**
         * Проверяет, подходит ли этот путь для подписи других сертификатов.
         * Требует, чтобы для входящего сертификата был установлен бит keyCertSign (5)
         */
        CERT_SIGN,
        /**
         * Проверяет, подходит ли этот путь для подписи списков отозванных сертификатов.
         * Требует, чтобы для входящего сертификата был установлен бит cRLSign (6)
         */
        CRL_SIGN,
        /**
         * Проверяет, подходит ли этот путь для подписи штампов времени.
         * Требует, чтобы для входящего сертификата был установлен бит digitalSignature,
         * а также EKU id_kp_timeStamping
         */
        TIMESTAMP,
        /**
         * Проверяет, подходит ли этот путь для подписи ответов OCSP.
         * Требует, чтобы для входящего сертификата был установлен бит digitalSignature,
         * а также EKU id_kp_OCSPSigning
         */
        OCSP,
        /**
         * Путь для подписи запросов на выпуск сертификатов.
         * Дополнительных проверок применения не выполняется.
         */
        CERT_REQUEST_SIGN,

        /**
         * Проверяет, имеет ли конечный сертификат пути права регистратора.
         * Требует, чтобы для входящего сертификата был установлен бит digitalSignature,
         * а также EKU id_kp_RA.
         */
        REGISTRATION_AUTHORITY,
        /**
         * Проверяет, может ли сертификат быть использован для выпуска стартового
         * сертификата. Требует, чтобы KeyUsage содержал бит keyCertSign, либо
         * digitalSignature или nonRepudiation вместе с EKU id_kp_issuerStartCertificates.
         */
        ISSUE_START_CERTIFICATE,
    }
    
    /**
     * Создает валидатор с параметрами по умолчанию
     */
    public CertificationPathValidator(X509Manager x509Mgr) {
        this.x509Mgr = x509Mgr;
        this.parameters = new CertificationPathValidatorParameters();
    }

    /**
     * Создает валидатор с заданными параметрами (не null)
     */
    public CertificationPathValidator(X509Manager x509Mgr, CertificationPathValidatorParameters parameters) {
        this.x509Mgr = x509Mgr;
        if(null == parameters) throw new NullPointerException();
        this.parameters = parameters;
    }

    /**
     * Applies only the extra usage rules to the end-entity certificate returned by getUserCert;
     * chain, validity and revocation are checked elsewhere. ANY returns before the key usage is
     * read, so it passes even for a certificate without KeyUsage.
     */
    void checkValidFor(ValidFor op, CertificationPath certPath) throws CCX509CertificateNotValidException {
        if(op == ValidFor.ANY) return;

        CCX509Certificate userCert = certPath.getUserCert();

        // The bit numbers below follow the KeyUsage BIT STRING order, so bit 0 is digitalSignature
        // and bit 6 is cRLSign.
        X509KeyUsage keyUsage = new X509KeyUsage(userCert.getKeyUsage());

        // One selector serves the whole call; the ISSUE_START_CERTIFICATE branch relies on it
        // keeping the EKU it already holds when only its key usage is changed.
        CertificateSelector selector = new CertificateSelector();

        // Номера бит KeyUsage: 0 - digitalSignature, 1 - nonRepudiation,
        // 4 - keyAgreement, 5 - keyCertSign, 6 - cRLSign
        switch (op) {
            case ANY:
                return;
            case SIGN_CREATE:
                // SIGN_CREATE and SIGN_VERIFY accept the same bits; only the error text differs.
                if(!keyUsage.enabled(0) && !keyUsage.enabled(1)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання даних.");
                }
                break;
            case SIGN_VERIFY:
                if(!keyUsage.enabled(0) && !keyUsage.enabled(1)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для перевірки цифрового підпису даних.");
                }
                break;
            case KEY_AGREEMENT:
                if(!keyUsage.enabled(4)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для погодження ключів шифрування.");
                }
                break;
            case CERT_SIGN:
                if(!keyUsage.enabled(5)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання сертифікатів.");
                }
                break;
            case CRL_SIGN:
                if(!keyUsage.enabled(6)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання списків відкликаних сертифікатів.");
                }
                break;
            case TIMESTAMP:
                // Both the digitalSignature bit and the timeStamping EKU must match at once,
                // unlike the plain key usage cases, which look at KeyUsage alone.
                selector.setKeyUsage(new int[] {0});
                selector.setExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping);
                if(!selector.matches(userCert)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання позначок часу.");
                }
                break;
            case OCSP:
                selector.setKeyUsage(new int[] {0});
                selector.setExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
                if(!selector.matches(userCert)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання відповідей OCSP.");
                }
                break;
            case REGISTRATION_AUTHORITY:
                selector.setKeyUsage(new int[] {0});
                // This uses addExtendedKeyUsage rather than setExtendedKeyUsage; the selector is
                // new for this call, so the required set holds only id_kp_RA here.
                selector.addExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_RA);
                if(!selector.matches(userCert)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не має повноважень реєстратора.");
                }
                break;
            case ISSUE_START_CERTIFICATE:
                // keyCertSign alone is enough. Otherwise the certificate needs the
                // issuerStartCertificates EKU together with digitalSignature, or failing that with
                // nonRepudiation.
                if(!keyUsage.enabled(5)) {
                    selector.setKeyUsage(new int[] {0});
                    selector.addExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates);
                    if(!selector.matches(userCert)) {
                        // Only the key usage is replaced, so the second match still requires the
                        // EKU added above. With neither bit set the exception follows.
                        selector.setKeyUsage(new int[] {1});
                        if(!selector.matches(userCert)) {
                            throw new CCX509CertificateNotValidException(userCert, "Сертифікат не має повноважень для створення стартового сертифіката.");
                        }
                    }
                }
                break;
            // CERT_REQUEST_SIGN reaches this branch and so has no extra usage requirement.
            default:
                break;
        }
    }

    /**
     * Проверить путь сертификации на законность использования
     * @param certPath путь сертификации
     * @param checkDate время, на которое проверяется путь (если равно null, то текущее)
     * @throws CCX509CertificateNotValidException ошибка при проверке пути или недоступности одного из сертификатов
     * @throws CCX509CertificateLoadException ошибка при загрузке сертификата
     * @throws CCX509OCSPException ошибка OCSP сервиса
     */
    public void validate(CertificationPath certPath, Date checkDate) throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException {
        // The order is chain verification first, then revocation. A broken path throws before any
        // revocation query is made.
        CertificationPathVerifier verifier = x509Mgr.getCertPathVerifier();
        verifier.verify(certPath, checkDate);
        // The check date is passed on, so revocation is judged at the same moment as the path;
        // null means the current time.
        doRevocationCheck(certPath, checkDate);
    }

    /**
     * Проверить путь сертификации на неистечение срока действия и конкретного применения
     * @param op проверяемое применение пути сертификации
     * @param certPath путь сертификации
     * @param checkDate время, на которое проверяется путь (если равно <tt>null</tt>, то текущее)
     * @throws CCX509CertificateNotValidException ошибка при проверке пути или недоступности одного из сертификатов
     * @throws CCX509CertificateLoadException ошибка при загрузке сертификата
     * @throws CCX509OCSPException ошибка сервиса OCSP
     */
    public void validate(ValidFor op, CertificationPath certPath, Date checkDate)
        throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException {
        // In this overload the usage rules are checked after the revocation check. A revoked
        // certificate with the wrong usage therefore reports revocation first.
        validate(certPath, checkDate);
        this.checkValidFor(op, certPath);
    }

    /**
     * Проверить путь сертификации на неистечение срока действия и конкретного применения
     * @param op проверяемое применение пути сертификации
     * @param certPath путь сертификации
     * @throws CCX509CertificateNotValidException ошибка при проверке пути или сертификат был отозван
     * @throws CCX509CertificateLoadException ошибка при загрузке сертификата
     * @throws CCX509OCSPException ошибка сервиса OCSP
     */
    public void validate(ValidFor op, CertificationPath certPath) throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException {
        // Unlike the dated overload, the usage rules run before revocation here, so a wrong usage
        // fails without any revocation lookup. The verify call without a date is used, and
        // revocation is checked with null, that is the current time.
        CertificationPathVerifier verifier = x509Mgr.getCertPathVerifier();
        verifier.verify(certPath);
        this.checkValidFor(op, certPath);
        doRevocationCheck(certPath, null);
    }

    /**
     * The result is only stored when the check runs. If it is skipped, or the checker throws,
     * getRevocationCheckResult keeps whatever an earlier call left, or null.
     */
    private void doRevocationCheck(CertificationPath certPath, Date checkDate) throws CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509OCSPException, CCX509UnsupportedAlgorithmException {
        if(!parameters.getSkipRevocationCheck()) {
            CertificateRevocationCheckerParameters revCheckParams = parameters.getRevocationCheckerParams();
            CertificateRevocationChecker checker = x509Mgr.getRevocationChecker(revCheckParams);
            // The field is overwritten on every checked call, so a validator shared between
            // threads or paths reports only the last result.
            revocationCheckResult = checker.checkCertPathStatus(certPath, checkDate);
        }
    }

    /**
     * Возвращает результаты проверки отзыва сертификата (если проверка выполнялась)
     */
    public CertificateRevocationCheckResult getRevocationCheckResult() {
        // Returns null until a revocation check has finished at least once.
        return revocationCheckResult;
    }

    public CertificationPathValidatorParameters getParameters() {
        return parameters;
    }

    public void setParameters(CertificationPathValidatorParameters parameters) {
        // The class relies on parameters never being null, since doRevocationCheck reads it with
        // no check.
        if(null == parameters) throw new NullPointerException();
        this.parameters = parameters;
    }
}
