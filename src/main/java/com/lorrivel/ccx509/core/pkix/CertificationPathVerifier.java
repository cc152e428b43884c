package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateExpiredException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateNotYetValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

/**
 * Цей клас виконує верифікацію ланцюжків сертифікатів.
 */
public class CertificationPathVerifier {
    private KeyMediaProvider keyMedia;
    private final TrustedAnchorMgr trustedAnchorMgr;
    private int defaultPathLenConstraint;

    /**
     * Прапорець визначає чи будуть перевірятися обмеження довжини ланцюжка сертифікатів для стартових сертифікатів
     */
    public static boolean CHECK_STARTCERT_PATH_LENGTH_CONSTRAINT = false;

    /**
     * Створити об'єкт верифікації ланцюжка сертифікатів
     *
     * @param keyMedia постачальник ключів для перевірки цифрових підписів сертифікатів
     * @param trustedAnchorMgr колекція точок довіри, що використовується для визначення сертифікатів ЗЦ
     */
    public CertificationPathVerifier(KeyMediaProvider keyMedia, TrustedAnchorMgr trustedAnchorMgr) {
        this.keyMedia = keyMedia;
        this.trustedAnchorMgr = Objects.requireNonNull(trustedAnchorMgr, "trustedAnchorMgr cannot be null.");
        // Integer.MAX_VALUE means there is no path length limit until a CA certificate sets one.
        defaultPathLenConstraint = Integer.MAX_VALUE;
    }

    /**
     * Перевірити цифровий підпис сертифіката у ланцюжку сертифікатів
     *
     * @param path ланцюжок сертифікатів
     * @param index індекс сертифіката, що перевіряється, у ланцюжку
     * @throws CCX509CertificateNotValidException - підпис сертифіката недійсний або його неможливо перевірити
     */
    private void verifySignature(CertificationPath path, int index) throws CCX509CertificateNotValidException {
        List<? extends CCX509Certificate> certificates = path.getCertificates();
        CCX509Certificate subjectCert = certificates.get(index);
        CCX509Certificate issuerCert = X509CertHelper.getIssuerCert(path, index);
        // Якщо у ланцюжку сертифікатів немає сертифікату попереднього рівня - значить шукаємо сертифікат
        // серед довірених точок довіри
        if (null == issuerCert)
        {
            // Якщо перевіряючиї сертифікат зараховано до точок довіри - він завжди вважається валідним.
            if (trustedAnchorMgr.isTrustedCert(subjectCert)) return;
            KeyIdentifier issuerKeyId = subjectCert.getIssuerKeyId();
            issuerCert = trustedAnchorMgr.getTrustedAnchor(issuerKeyId);
            // А от якщо сертифікат не можна перевірити - значить він НЕ ВАЛІДНИЙ
            if (null == issuerCert) {
                String msg = String.format("Неможливо перевірити цифровий підпис вказаного сертифіката, тому що не знайден сертифікат його видавця: %s", X509CertHelper.getCertNamesAndSerialText(subjectCert));
                throw new CCX509CertificateNotValidException(subjectCert, msg);
            }
        }
        boolean sigValid;
        try {
            sigValid = subjectCert.verifySignature(keyMedia, issuerCert);
        } catch (CCX509Exception e) {
            String msg = String.format("Помилка перевірки цифрового підпису сертифіката: %s\n%s", e.getLocalizedMessage(), X509CertHelper.getCertNamesAndSerialText(subjectCert));
            throw new CCX509CertificateNotValidException(subjectCert, msg, e);
        }
        if (!sigValid) {
            String msg = String.format("Недійсний цифровий підпис сертифіката.\n%s", X509CertHelper.getCertNamesAndSerialText(subjectCert));
            throw new CCX509CertificateNotValidException(subjectCert, msg);
        }
    }

    /**
     * Перевіряємо всі сертифікати у ланцюжку сертифікатів
     *
     * @param certPath ланцюжок сертифікатів для перевірки
     * @throws IllegalArgumentException якщо ланцюжок сертифікатів порожній
     * @throws CCX509CertificateNotValidException підпис сертифіката недійсний або його неможливо перевірити
     */
    public void verifySignature(CertificationPath certPath) throws IllegalArgumentException, CCX509CertificateNotValidException {
        // The result is cached on the path, so a path already marked valid is not checked again,
        // even with another key provider.
        if (certPath.isSignaturesAreValid())
            // вже зроблено раніше
            return;

        List<? extends CCX509Certificate> certList = certPath.getCertificates();
        // The empty check comes after the cache check, so only an unverified empty path raises
        // IllegalArgumentException.
        if (certList.isEmpty())
            throw new IllegalArgumentException("Пустий ланцюжок сертифікатів.");

        for (int index = 0; index < certList.size(); index++)
            verifySignature(certPath, index);
        // The flag is set only after every certificate has passed. A failure partway through
        // leaves the path unmarked.
        certPath.setSignaturesAreValid(true);
    }

    /**
     * Перевіряємо обмеження BasicConstraints для всіх сертифікатів у ланцюжку сертифікатів. </p><p>
     * BasicConstraints показує, чи може сертифікат видавати сертифікати (мати статус ЗЦ), і довжину
     * ланцюжка сертифікатів під ним.
     *
     * @param certPath ланцюжок сертифікатів для перевірки
     * @throws CCX509CertificateNotValidException - помилка перевірки сертифіката
     */
    private void verifyBasicConstraints(CertificationPath certPath) throws CCX509CertificateNotValidException {
        if (certPath.getBasicConstraintsVerified())
            // вже зроблено раніше
            return;

        ArrayList<CCX509Certificate> certList = new ArrayList<>(certPath.getCertificates());
        // After reversal, index 0 is the top of the chain and the last element is the end
        // certificate. The loop below therefore walks from the root down and stops before the end
        // certificate.
        Collections.reverse(certList);

        // кількість сертифікатів ЗЦ і сертифікат користувача (останній після розвороту ланцюжка)
        int cAcertCount = certList.size() - 1;
        CCX509Certificate userCert = certList.get(certList.size() - 1);
        boolean userCertIsStartCert = userCert.isTemporary();

        int effectivePathLenConstraint = defaultPathLenConstraint;
        int certIndexThatSetConstraint = -1;
        int currentPathLen = 0;
        // When the end certificate is a start certificate, the path length loop runs only if the
        // static flag is set. The issuer check further down still runs in both cases.
        if (!userCertIsStartCert || CHECK_STARTCERT_PATH_LENGTH_CONSTRAINT) {
            for (int index = 0; index < cAcertCount; index++) {
                CCX509Certificate cert = certList.get(index);

                // перевірка обмеження на довжину шляху.
                // сертифікат кінцевого користувача не перевіряємо.
                if (currentPathLen > effectivePathLenConstraint) {
                    String infoCertThatSetConstraint;
                    if (certIndexThatSetConstraint >= 0) {
                        CCX509Certificate certThatSetConstraint = certList.get(certIndexThatSetConstraint);
                        infoCertThatSetConstraint = X509CertHelper.getCertNamesAndSerialText(certThatSetConstraint);
                    } else
                        infoCertThatSetConstraint = "---";
                    String msg = String.format("Довжина ланцюжка сертифікатів перевищує діюче обмеження.\n" +
                            "Сертифікат, який порушує обмеження: %s\n\nСертифікат, що встановив обмеження: %s\nДіюче обмеження: %d\n", X509CertHelper.getCertNamesAndSerialText(cert), infoCertThatSetConstraint, effectivePathLenConstraint);
                    throw new CCX509CertificateNotValidException(cert, msg);
                }

                if (cert.isCA()) {
                    // Обмеження на кількість сертифікатів є тільки у сертифікатах ЗЦ
                    int pathLenConstraint = cert.getBasicConstraints();
                    // A CA certificate with a negative BasicConstraints value is rejected as not
                    // being a CA.
                    if (pathLenConstraint < 0) {
                        String msg = String.format("Сертифікат повинен бути сертифікатом ЗЦ.\n%s", X509CertHelper.getCertNamesAndSerialText(cert));
                        throw new CCX509CertificateNotValidException(cert, msg);
                    }

                    // цей сертифікат устанавлює нове обмеження на довжину ланцюжка сертифікатів
                    if (pathLenConstraint != Integer.MAX_VALUE) {
                        // A tighter limit from a lower CA is accepted, but the limit plus the
                        // distance already covered may not exceed the limit in force. This
                        // prevents a subordinate CA from widening its parent's allowance.
                        if (certIndexThatSetConstraint != -1) {
                            int distance = currentPathLen;
                            if (pathLenConstraint + distance > effectivePathLenConstraint) {
                                String msg = String.format("Сертифікат встановлює обмеження довжини ланцюжка сертифікатів, яке " +
                                        "перевищує значення задане попереднім сертифікатом.\n%s", X509CertHelper.getCertNamesAndSerialText(cert));
                                throw new CCX509CertificateNotValidException(cert, msg);
                            }
                        }
                        effectivePathLenConstraint = pathLenConstraint;
                        certIndexThatSetConstraint = index;
                        // The count restarts at the CA that set the new limit, because the limit
                        // applies only to the certificates below it.
                        currentPathLen = 0;
                    }
                } else {
                    // A non-CA certificate is tolerated in exactly one position: when the end
                    // certificate is a start certificate, this is the last issuer before it after
                    // reversal, and it carries the start-certificate issuing usage. Any other
                    // non-CA issuer in the chain is rejected.
                    if (!(userCertIsStartCert && (index == cAcertCount - 1) && cert.checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId()))) {
                        String msg = String.format("Сертифікат має бути сертифікатом ЗЦ або мати права видавання стартових сертифікатів: %s",
                                X509CertHelper.getCertNamesAndSerialText(cert));
                        throw new CCX509CertificateNotValidException(cert, msg);
                    }
                }

                // Certificates with the start-certificate issuing usage do not add to the counted
                // path length, so such an issuer uses none of the budget set by a CA above it.
                if (!cert.checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId()))
                    currentPathLen++;
            }
        }

        if (userCertIsStartCert) {
            int index = certList.size() - 2;
            // A start certificate with no issuer in the path is rejected. An issuer that might be
            // found among the trust anchors is not considered here.
            if (index < 0) {
                // у ланцюжку немає видавця стартового сертифіката
                String msg = "Неповний ланцюжок сертифікатів для стартового сертифіката.";
                throw new CCX509CertificateNotValidException(certList.get(certList.size() - 1), msg);
            }
            CCX509Certificate startCertIssuer = certList.get(index);
            if (!startCertIssuer.checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId())) {
                String msg = String.format("У сертифіката відсутні повноваження видання стартових сертифікатів.\n%s",
                        X509CertHelper.getCertNamesAndSerialText(startCertIssuer));
                throw new CCX509CertificateNotValidException(startCertIssuer, msg);
            }
        }
        // The flag is set only after every check has passed, so a failed path is checked again on
        // the next call.
        certPath.setBasicConstraintsVerified(true);
    }

    /**
     * Виконує перевірку строку чинності сертифікатів у ланцюжку сертифікатів. <p>
     * Увага, метод НЕ перевіряє строк чинності закритих ключів, що використовуються для створення цифрового підпису.
     *
     * @param certPath перевіряємий ланцюжок сертифікатів
     * @param checkDate дата перевірки
     * @throws CCX509CertificateNotValidException - сертифікат недійсний на дату перевірки або його неможливо перевірити
     */
    public void checkValidity(CertificationPath certPath, Date checkDate) throws CCX509CertificateNotValidException {
        CCX509Certificate endUserCert = certPath.getUserCert();

        CCX509Certificate subjectCert = endUserCert;
        Date notBefore = subjectCert.getNotBefore();
        Date notAfter = subjectCert.getNotAfter();
        Date issuerNotBefore = null;
        Date issuerNotAfter = null;
        long checkTime = checkDate.getTime();
        List<? extends CCX509Certificate> certList = certPath.getCertificates();
        for (int index = 0; index < certList.size() || trustedAnchorMgr.isTrustedCert(subjectCert); index++) {
            long subjectNotBeforeTime = notBefore.getTime();
            long subjectNotAfterTime = notAfter.getTime();

            // A trusted anchor is checked only against its own validity period. It ends the walk,
            // even if the path lists more certificates above it.
            boolean isTrustedAnchor = trustedAnchorMgr.isTrustedCert(subjectCert);
            CCX509Certificate issuerCert = null;

            if (!isTrustedAnchor) {
                // The issuer is looked up by path position first, and only then among trust
                // anchors by the subject's issuer key id.
                issuerCert = X509CertHelper.getIssuerCert(certPath, index);
                if (null == issuerCert) {
                    KeyIdentifier issuerKeyId = subjectCert.getIssuerKeyId();
                    issuerCert = trustedAnchorMgr.getTrustedAnchor(issuerKeyId);
                    if (null == issuerCert) {
                        String msg = String.format("Неможливо перевірити дійсність вказаного сертифіката тому що не знайден сертифікат його відавця: %s",
                                X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert));
                        throw new CCX509CertificateNotValidException(subjectCert, msg);
                    }
                }

                issuerNotBefore = issuerCert.getNotBefore();
                issuerNotAfter = issuerCert.getNotAfter();
                long issuerNotBeforeTime = issuerNotBefore.getTime();
                long issuerNotAfterTime = issuerNotAfter.getTime();
                // Only the start of the subject's validity is compared with the issuer's period. A
                // mismatch is logged and does not stop verification.
                if ((subjectNotBeforeTime < issuerNotBeforeTime) || (subjectNotBeforeTime > issuerNotAfterTime)) {
                    // дата початку чинності сертифіката лежить поза межами строку чинності ЗЦ. Теоретично інтервал строку чинності корсистувача повинен входити до інтервалу строку чинності видавця.
                    // Помилка лише записується до журналу, перевірка продовжується.
                    String msg = String.format("Час початку дії сертифікату знаходиться поза межами терміну дії сертифіката засвідчувального центру.\n" +
                                    " %s\n" +
                                    "Термін дії: з %s по %s\n" +
                                    "Термін дії сертифіката ЗЦ: з %s по %s.", X509CertHelper.getCertNamesAndSerialText(subjectCert),
                            X509CertHelper.getCertDateText(notBefore), X509CertHelper.getCertDateText(notAfter),
                            X509CertHelper.getCertDateText(issuerNotBefore), X509CertHelper.getCertDateText(issuerNotAfter));
                    DebugHelper.error(msg);
                }
            }

            // термін дії має бути непорожнім інтервалом
            if (subjectNotBeforeTime >= subjectNotAfterTime) {
                String msg = String.format("Неприпустимий термін дії сертифіката.\n" +
                        " %s\n" +
                        "Термін дії: з %s по %s\n", X509CertHelper.getCertNamesAndSerialText(subjectCert), X509CertHelper.getCertDateText(notBefore), X509CertHelper.getCertDateText(notAfter));
                throw new CCX509CertificateNotYetValidException(subjectCert, msg);
            }

            // The comparisons use milliseconds, so both boundaries count as valid: checkTime equal
            // to notBefore or to notAfter passes.
            if (checkTime < subjectNotBeforeTime) {
                String msg = String.format("Сертифікат ще не був дійсний на дату: %s\n" +
                        " %s\n" +
                        "Термін дії: з %s по %s\n", X509CertHelper.getCertDateText(checkDate), X509CertHelper.getCertNamesAndSerialText(subjectCert), X509CertHelper.getCertDateText(notBefore), X509CertHelper.getCertDateText(notAfter));
                throw new CCX509CertificateNotYetValidException(subjectCert, msg);
            }

            if (checkTime > subjectNotAfterTime) {
                String msg = String.format("Сертифікат вже не дійсний на дату %s.\n" +
                        " %s\n" +
                        "Термін дії: з %s по %s\n", X509CertHelper.getCertDateText(checkDate), X509CertHelper.getCertNamesAndSerialText(subjectCert), X509CertHelper.getCertDateText(notBefore), X509CertHelper.getCertDateText(notAfter));
                throw new CCX509CertificateExpiredException(subjectCert, msg);
            }

            // досягнуто точки довіри
            if (isTrustedAnchor)
                break;
            // The next iteration checks the issuer just resolved, which may be a trust anchor not
            // in the path. The loop index still follows path positions, so it keeps matching the
            // subject only while the path is ordered from the end certificate upward.
            subjectCert = issuerCert;
            notBefore = issuerNotBefore;
            notAfter = issuerNotAfter;
        }
        // додаткова перевірка строку чинності сертифіката користувача стандартними засобами
        try {
            // The end certificate is checked a second time through its own checkValidity. Standard
            // exceptions are turned into this library's exceptions, and their message is kept.
            endUserCert.checkValidity(checkDate);
        } catch (CertificateNotYetValidException e) {
            throw new CCX509CertificateNotYetValidException(endUserCert, e.getLocalizedMessage());
        } catch (CertificateExpiredException e) {
            throw new CCX509CertificateExpiredException(endUserCert, e.getLocalizedMessage());
        }
    }

    /**
     * Перевіряємо чи є критичні атрибути серед не підтримуваних.
     *
     * @param cert сертифікат, що перевіряється
     * @throws CCX509CertificateNotValidException сертифікат містить непідтримувані критичні розширення
     */
    public static void checkUnsupportedCriticalExtensions(CCX509Certificate cert) throws CCX509CertificateNotValidException {
        if (cert.hasUnsupportedCriticalExtension()) {
            Set<String> unsupportedCriticalExtensionOIDs = cert.getUnsupportedCriticalExtensionOIDs();
            // Both the flag and a non-empty OID set are required before the certificate is
            // rejected.
            if (!unsupportedCriticalExtensionOIDs.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                boolean prependDelimiter = false;
                for (String oid : unsupportedCriticalExtensionOIDs) {
                    if (prependDelimiter)
                        sb.append(", ");
                    sb.append(oid);
                    prependDelimiter = true;
                }
                String msg = String.format("Сертифікат не може бути використаний, тому що він містить непідтримувані критичні розширення:\n%s.\nСертифікат:\n%s.",
                        sb.toString(), X509CertHelper.getCertNamesSerialAndKeyIdText(cert));
                throw new CCX509CertificateNotValidException(cert, msg);
            }
        }
    }

    /**
     * Перевіряємо чи в ланцюжку сертифікатів є критичні атрибути серед не підтримуваних.
     *
     * @param certPath ланцюжок сертифікатів для перевірки
     * @throws CCX509CertificateNotValidException сертифікат ланцюжка містить непідтримувані критичні розширення
     */
    public static void checkUnsupportedCriticalExtensions(CertificationPath certPath) throws CCX509CertificateNotValidException {
        // The result is cached on the path, like the other checks. Only a path with no unsupported
        // critical extensions gets marked.
        if (certPath.getHasNoUnsupportedCriticalExtensions()) {
            // Вже зроблена раніше.
            return;
        }
        List<? extends CCX509Certificate> certList = certPath.getCertificates();
        for (int index = 0; index < certList.size(); index++) {
            CCX509Certificate cert = certList.get(index);
            checkUnsupportedCriticalExtensions(cert);
        }
        certPath.setHasNoUnsupportedCriticalExtensions(true);
    }

    /**
     * Виконати комплексну перевірку ланцюжка сертифікатів.
     *
     * @param certPath ланцюжок сертифікатів для перевірки
     * @param date дата перевірки
     * @throws IllegalArgumentException якщо ланцюжок сертифікатів порожній
     * @throws CCX509CertificateNotValidException if the certification path is not verified.<br>
     */
    public void verify(CertificationPath certPath, Date date) throws IllegalArgumentException, CCX509CertificateNotValidException {
        // The cheaper cached checks run before the validity check. Validity is never cached,
        // because it depends on the date.
        verifySignature(certPath);
        verifyBasicConstraints(certPath);
        checkUnsupportedCriticalExtensions(certPath);
        checkValidity(certPath, date);
    }

    /**
     * Перевірити ланцюжок сертифікатів без перевірки строків чинності.
     *
     * @param certPath ланцюжок сертифікатів для перевірки
     * @throws IllegalArgumentException якщо ланцюжок сертифікатів порожній
     * @throws CCX509CertificateNotValidException if the certification path is not verified.<br>
     */
    public void verify(CertificationPath certPath) throws IllegalArgumentException, CCX509CertificateNotValidException {
        // The same checks as the full verify, except for validity periods.
        verifySignature(certPath);
        verifyBasicConstraints(certPath);
        checkUnsupportedCriticalExtensions(certPath);
    }

}
