package com.lorrivel.ccx509;

import com.lorrivel.ccx509.xades.FileDataSource;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;
import com.lorrivel.ccx509.xades.XAdESSignatureVerifyOptions;

import java.time.Instant;
import java.util.Collection;

/**
 * Інтерфейс, що визначає, як верифікуючий особистий підпис X.509 (XAdES формат).
 */
public interface XAdESSignature {

    /**
     * Перевірка підпису.
     *
     * @param signatureVerifyOptions параметри перевірки
     * @param fileDataSource         провайдер доступних файлів
     * @return true, якщо підписи пар'яться по ключу підпису і валідні станом на поточну дату
     * @throws com.lorrivel.ccx509.CCX509CertificateNotFoundException      не вдалося знайти сертифікат
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException   помилка у форматі структур підпису
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException          не вдалося завантажити сертифікат підписувача
     * @throws com.lorrivel.ccx509.CCX509TimeStampException                помилка перевірки TimeStamp
     * @throws com.lorrivel.ccx509.CCX509CertificateNotValidException      сертифікат підписувача протермінувано
     * @throws com.lorrivel.ccx509.CCX509OCSPException                     помилка у структурах OCSP
     * @throws IllegalArgumentException                                  помилка у параметрах методу
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException     помилка у провайдері
     * @throws com.lorrivel.ccx509.CCX509SignatureException                загальна помилка підпису
     */
    boolean validate(XAdESSignatureVerifyOptions signatureVerifyOptions, FileDataSource fileDataSource)
            throws CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509TimeStampException, CCX509CertificateNotValidException, CCX509OCSPException,
            IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509SignatureException;

    /**
     * Повертає момент часу підписання, що задавався при створенні
     *
     * @return значення параметру signingTime
     */
    Instant getSigningTime();

    /**
     * Отримати список підписаних документів
     *
     * @return список відносних шляхів до файлів пакета, що покриті поточним підписом.
     */
    Collection<String> getSignedFiles();

    /**
     * Отримати TimeStamp підпису
     *
     * @return колекцію TimeStamp
     */
    Collection<? extends CCX509Timestamp> getSignatureTimeStamps() throws CCX509TimeStampException;

    /**
     * Отримання інформації про сертифікат підписувача
     *
     * @return об'єкт з інфо
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException не вдалося знайти сертифікат підписувача
     * @throws com.lorrivel.ccx509.CCX509CertificateNotFoundException    не вдалося знати сертифікат підписувача
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException        не вдалося завантажити сертифікат підписувача
     */
    CCX509CertificateInfo getSignerCertificateInfo() throws CCX509InvalidSignatureFormatException,
            CCX509CertificateNotFoundException, CCX509CertificateLoadException;

    /**
     * Отримання розширеного формату, що визначає можливість перевірки.
     *
     * @return значення з переліку
     */
    SignatureLevel getSigLevel();

    /**
     * Отримання розширеного формату, що визначає можливість перевірки із заданими файлами.
     *
     * @param includeFileManifest включити список файлів у кваліфікацію
     * @param fileNames           значення Id у Reference, що визначають список файлів тестування. Або null, або пустий,
     *                            означає усі файли
     * @return значення з переліку
     */
    SignatureLevel getSignatureLevel(boolean includeFileManifest, Collection<String> fileNames);

    /**
     * Додавання нової мітки часу на архівні дані для підпису
     *
     * @param createOptions параметри створення
     * @param fileDataSource провайдер файлів
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException не вдалося знайти сертифікат підписувача
     * @throws com.lorrivel.ccx509.CCX509SignatureException              помилка підпису
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException   помилка у провайдері
     * @throws com.lorrivel.ccx509.CCX509TimeStampException              помилка створення тайм штамп
     */
    void addArchiveTimeStamp(XAdESSignatureCreateOptions createOptions, FileDataSource fileDataSource)
            throws CCX509InvalidSignatureFormatException, CCX509SignatureException,
            CCX509UnsupportedAlgorithmException, CCX509TimeStampException;

    /**
     * Видалення всіх наявних заміток часу на архівні значення (тип ArchiveTimeStamp)
     */
    void removeArchiveTimeStamps();

    /**
     * Ітератор для тайм штампів ArchiveTimeStamp
     *
     * @return колекція з тайм штампів
     */
    Collection<? extends CCX509Timestamp> getArchiveTimeStamps();

    /**
     * Повертає URI алгоритму підпису
     *
     * @return URI
     */
    String getSignatureAlgorithm();
}
