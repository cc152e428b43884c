package com.lorrivel.ccx509.asic;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.XAdESSignature;
import com.lorrivel.ccx509.xades.FileDataAndType;
import com.lorrivel.ccx509.xades.FileDataSource;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;
import com.lorrivel.ccx509.xades.XAdESSignatureVerifyOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;

public interface AsicEXAdESContainer {
    /**
     * Доступ до підписів через групи
     * @return колекція груп (кожна, це паралельні підписи)
     */
    Collection<? extends AsicEXAdESSignatureGroup> getSignatureGroups();

    /**
     * Верифікація всіх підписів в контейнері
     * @param signatureVerifyOptions параметри перевірки підпису
     * @return результат перевірки всіх підписів
     * @throws CCX509TimeStampException         Exception пов'язані з TimeStamp
     * @throws CCX509CertificateNotFoundException    помилка пошуку сертифікату у особистому особистому підписі або у TimeStamp
     * @throws CCX509CertificateLoadException        помилка завантаження сертифікату
     * @throws CCX509CertificateNotValidException    не вдалося валідувати сертифікат
     * @throws CCX509OCSPException                   помилка у структурах OCSP
     * @throws CCX509UnsupportedAlgorithmException   помилка у провайдері
     * @throws CCX509SignatureException              загальна помилка підпису
     * @throws CCX509InvalidSignatureFormatException помилка у форматі підпису XAdES
     */
    boolean validateAll(XAdESSignatureVerifyOptions signatureVerifyOptions) throws CCX509CertificateNotFoundException,
            CCX509CertificateLoadException, CCX509TimeStampException, CCX509CertificateNotValidException,
            CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509InvalidSignatureFormatException;

    /**
     * Метод для додавання файлів у контейнер
     * @param file файл для додавання
     * @return true, якщо файл додано, false - якщо файл не вдалося зберегти через його наявність
     * @throws IllegalStateException стан контейнера не дозволяє встановлювати нові значення
     */
    boolean addFile(FileDataAndType file) throws IllegalStateException;

    /**
     * Метод для підпису файлів, що були додані
     * @param signedFiles список шляхів у контейнері, що відображають вміст підпису
     * @param createOptions параметри підписання
     * @return об'єкт створеного підпису
     * @throws CCX509CertificateNotFoundException    помилка пошуку сертифікату у особистому особистому підписі або у TimeStamp
     * @throws CCX509CertificateLoadException        помилка завантаження сертифікату
     * @throws CCX509NoActiveKeyException            Exception: помилка обчислення підпису за допомогою сертифікату
     * @throws CCX509UnsupportedAlgorithmException   помилка у провайдері
     * @throws CCX509SignatureException              загальна помилка підпису
     * @throws CCX509CertificateNotValidException    не вдалося валідувати сертифікат
     * @throws CCX509OCSPException                   помилка у структурах OCSP
     * @throws IllegalArgumentException              помилка у параметрах методу
     * @throws IllegalStateException стан контейнера не дозволяє встановлювати нові значення
     * @throws com.lorrivel.ccx509.CCX509TimeStampException            Exception генерації timestamp
     * @throws IOException                           помилка вводу/виводу
     */
    XAdESSignature sign(Set<String> signedFiles, XAdESSignatureCreateOptions createOptions)
            throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509NoActiveKeyException,
            CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509CertificateNotValidException,
            CCX509OCSPException, IllegalArgumentException, IllegalStateException, CCX509TimeStampException, IOException;

    /**
     * Збереження контейнера подійсно до перелічених файлів
     * @param out поток для запису данних
     * @throws IOException помилка вводу/виводу
     */
    void saveTo(OutputStream out) throws IOException;

    /**
     * Отримати список файлів, що включені у контейнер
     * @return колекція рядків з назвами файлів
     */
    Collection<String> getFileList();



    /**
     * Отримати список файлів, що включені у маніфест
     *
     * @return колекція рядків з назвами файлів маніфеста
     */
    Collection<String> getManifestedFiles();

    /**
     * Ітератор (не обов'язково упоряд.) файлів, що були піддані підписанню.
     *
     * @return колекція рядків з назвами файлів
     */
    Collection<String> getSignedFiles();

    /**
     * Джерело даних
     *
     * @return джерело даних
     */
    FileDataSource getDataSource();

    /**
     * Метод для імпорту вмісту існуючого контейнера
     *
     * @param container контейнер для імпорту
     * @throws IOException                       порушено права доступу,
     * @throws com.lorrivel.ccx509.CCX509ActionNotAllowedException помилка режима WorkingMode
     * @throws IllegalStateException стан контейнера не дозволяє встановлювати нові значення
     */
    void importContainerContents(AsicEXAdESContainer container) throws IOException, CCX509ActionNotAllowedException, IllegalStateException;

    /**
     * Печать всего расширенного контейнера
     *
     * @param signatureCreateOptions параметры для создания подписи
     * @return возвращает объект xades подписи, которой был захеширован дерево маннифестов
     * @throws CCX509CertificateNotFoundException помилка пошуку сертифікату у особистому особистому підписі або у TimeStamp
     * @throws CCX509CertificateLoadException     помилка завантаження сертифікату
     * @throws CCX509NoActiveKeyException         Exception: помилка обчислення підпису за допомогою сертифікату
     * @throws CCX509UnsupportedAlgorithmException помилка у провайдері
     * @throws CCX509SignatureException           загальна помилка підпису
     * @throws CCX509CertificateNotValidException не вдалося валідувати сертифікат
     * @throws CCX509OCSPException                помилка у структурах OCSP
     * @throws IllegalArgumentException           помилка у параметрах методу
     * @throws IllegalStateException стан контейнера не дозволяє встановлювати нові значення
     * @throws com.lorrivel.ccx509.CCX509TimeStampException         Exception генерації timestamp
     * @throws IOException                        помилка вводу/виводу
     */
    XAdESSignature sealContainer(XAdESSignatureCreateOptions signatureCreateOptions)
            throws CCX509CertificateNotFoundException, CCX509CertificateLoadException,
            CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException, CCX509SignatureException,
            CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException,
            IllegalStateException, CCX509TimeStampException, IOException;

    /**
     * Метод для перевірки, чи підпписано контейнер
     *
     * @return true - якщо контейнер містить підпис з Reference на "META-INF/*"
     * false - якщо представлені інші Reference ("META-INF/*" відсутній)
     */
    boolean isSealed();

    /**
     * Метод для видалення підпису з контейнера
     */
    void removeSeal();

    /**
     * Метод для доступу до підпису (якщо він є в контейнері)
     *
     * @return null - якщо контейнер не має підпису (з Reference на META-INF/*)
     * XAdESSignature - підпис контейнера
     */
    XAdESSignature getSealSignature();
}
