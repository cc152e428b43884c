package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.KeyUsage;

public class X509CertHelper {

    private X509CertHelper() {
    }

    private static final DateTimeFormatter dtfFormat = DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm:ss");

    /**
     * Возвращает украинский текст с наименованием/списком полей сертификата. <br/>
     * Возвращаемые данные: Владелец: ... <br/>
     * Выдавец: ... <br/>
     * Серийный номер: ...
     * 
     * @param subjectCert
     * @return
     */
    public static String getCertNamesAndSerialText(CCX509Certificate subjectCert) {
        String msg = String.format("Власник: %s,\nВидавець: %s,\nСерійний номер: %s.",
                X509NameUtils.nameToString(subjectCert.getSubjectX500Principal()),
                X509NameUtils.nameToString(subjectCert.getIssuerX500Principal()), subjectCert.getSerialNumber().toString());
        return msg;
    }

    /**
     * Возвращает украинский текст с наименованием/списком полей сертификата. <br/>
     * Возвращаемые данные: Владелец: ... <br/>
     * Выдавец: ... <br/>
     * Серийный номер: ... <br/>
     * Ид. ключа: ...
     * 
     * @param subjectCert
     * @return
     */
    public static String getCertNamesSerialAndKeyIdText(CCX509Certificate subjectCert) {
        String msg = String.format("Власник: %s,\nВидавець: %s,\nСерійний номер: %s,\nІд. ключа: %s.",
                X509NameUtils.nameToString(subjectCert.getSubjectX500Principal()),
                X509NameUtils.nameToString(subjectCert.getIssuerX500Principal()), subjectCert.getSerialNumber().toString(),
                subjectCert.getSubjectKeyId().toString());
        return msg;
    }

    /**
     * Возвращает украинский текст с наименованием/списком полей сертификата. <br/>
     * Возвращаемые данные: Владелец: ... <br/>
     * Выдавец: ... <br/>
     * Серийный номер: ... <br/>
     * Ид. ключа: ... <br/>
     * Срок действия: ...
     * 
     * @param subjectCert
     * @return
     */
    public static String getCertNamesSerialKeyIdValidityText(CCX509Certificate subjectCert) {
        String msg = String.format("Власник: %s,\nВидавець: %s,\nСерійний номер: %s,\nІд. ключа: %s,\nТермін дії: %s",
                X509NameUtils.nameToString(subjectCert.getSubjectX500Principal()),
                X509NameUtils.nameToString(subjectCert.getIssuerX500Principal()), subjectCert.getSerialNumber().toString(),
                subjectCert.getSubjectKeyId(), subjectCert.getValidity().toString());
        return msg;
    }

    /**
     * Возвращает текст с указанной датой в формате dd-MM-uuuu HH:mm:ss (системный часовой пояс).
     * 
     * @return
     */
    public static String getCertDateText(Date date) {
        // Locks on the shared formatter; DateTimeFormatter is immutable, so the lock is not needed
        // for correctness.
        synchronized (dtfFormat) {
            ZonedDateTime zdt = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
            return dtfFormat.format(zdt);
        }

    }

    /**
     * Возвращает сертификат издавца.
     * @param certPath
     * @param subjectIndex
     * @return Сам сертификат, если переданный сертификат - корневой, сертификат издателя или null.
     */
    public static final CCX509Certificate getIssuerCert(CertificationPath certPath, int subjectIndex) {
        List<? extends CCX509Certificate> list = certPath.getCertificates();
        CCX509Certificate subjCert = list.get(subjectIndex);
        // A root is its own issuer.
        if (subjCert.isRoot()) {
            return subjCert;
        }
        // The next entry in the path is tried first; for the last entry this is the subject
        // itself.
        CCX509Certificate issuerCert = list.get(subjectIndex + 1 < list.size() ? subjectIndex + 1 : subjectIndex);
        // Issuers are matched by key identifier, not by name.
        if (subjCert.getIssuerKeyId().equals(issuerCert.getSubjectKeyId())) {
            return issuerCert;
        }
        // Falls back to scanning the whole path, which also covers paths not ordered
        // subject-to-issuer.
        for (CCX509Certificate cert : list) {
            if (subjCert.getIssuerKeyId().equals(cert.getSubjectKeyId())) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Сравнивает два значения ESSCertIDv2 по алгоритму хэширования и значению хэша.
     * 
     * @param left
     * @param right
     * @return true - Если их значения одинаковы.
     */
    public static final boolean equals(ESSCertIDv2 left, ESSCertIDv2 right) {
        // Only the algorithm OID is compared; algorithm parameters are ignored.
        if (!left.getHashAlgorithm().getAlgorithm().equals(right.getHashAlgorithm().getAlgorithm())) {
            return false;
        }
        if (!Arrays.equals(left.getCertHash(), right.getCertHash())) {
            return false;
        }
        return true;
    }

    /**
     * Получить имя издателя - первое корректное имя типа directoryName из списка.
     * @param genNames Список имен.
     * @return Имя издателя или <b>null</b>.
     */
    public static final X500Principal getIssuer(GeneralNames genNames) {
        X500Principal issuer = null;
        if (null != genNames) {
            GeneralName[] names = genNames.getNames();
            for (GeneralName name : names) {
                // Entries that are not directoryName or whose encoding X500Principal rejects are
                // skipped; the first that parses wins.
                if (name.getTagNo() == GeneralName.directoryName) {
                    try {
                        issuer = new X500Principal(name.getName().getDERObject().getDEREncoded());
                        break;
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                }
            }
        }
        return issuer;
    }
    
    public static final boolean keyUsageEnabled(KeyUsage keyUsage, int flag) {
        int intValue = keyUsage.intValue();
        // Every bit in flag must be set; a flag of several bits needs all of them.
        if ((intValue & flag) == flag) {
            return true;
        }
        return false;
    }

}
