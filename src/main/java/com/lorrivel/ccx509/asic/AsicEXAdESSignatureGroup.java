package com.lorrivel.ccx509.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.XAdESSignature;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * One group of parallel signatures. addSignature creates a serial signature over the given paths
 * and returns it; certificate, OCSP, time stamp, provider and I/O failures are thrown, and bad
 * arguments give IllegalArgumentException.
 */
public interface AsicEXAdESSignatureGroup {
    /**
     * Метод доступу до групи підписів (усі паралельні підписи)
     *
     * @return набір паралельних підписів
     */
    Collection<? extends XAdESSignature> getSignatureGroup();

    /**
     * Додавання нового серійного підпису
     *
     * @param referencedFiles список файлів для підпису
     * @param createOptions   параметри підпису
     * @return об'єкт щойно створеного підпису
     * @throws CCX509CertificateNotFoundException    помилка пошуку сертифікату у особистому особистому підписі або у TimeStamp
     * @throws CCX509CertificateLoadException        помилка завантаження сертифікату
     * @throws CCX509NoActiveKeyException            Exception: помилка обчислення підпису за допомогою сертифікату
     * @throws CCX509UnsupportedAlgorithmException   помилка у провайдері
     * @throws CCX509SignatureException              загальна помилка підпису
     * @throws CCX509CertificateNotValidException    не вдалося валідувати сертифікат
     * @throws CCX509OCSPException                   помилка у структурах OCSP
     * @throws IllegalArgumentException              помилка у параметрах методу
     * @throws com.lorrivel.ccx509.CCX509TimeStampException            Exception генерації timestamp
     * @throws IOException                           помилка вводу/виводу
     */
    XAdESSignature addSignature(Set<String> referencedFiles, XAdESSignatureCreateOptions createOptions) throws CCX509CertificateNotFoundException, CCX509CertificateLoadException,
            CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException,
            CCX509SignatureException, CCX509CertificateNotValidException, CCX509OCSPException,
            IllegalArgumentException, CCX509TimeStampException, IOException;
}
