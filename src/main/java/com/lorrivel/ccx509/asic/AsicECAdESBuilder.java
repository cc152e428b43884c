package com.lorrivel.ccx509.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.TimestampRequestOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;

/**
 * Collects entries, then adds signatures and time stamps over chosen entry paths, and writes the
 * container with build. Entries are equal when their file names match, whatever their data or
 * type, so two entries with one name count as the same entry.
 */
public interface AsicECAdESBuilder {
    /**
     * Метод для додавання файлу
     *
     * @param file файл для додавання
     */
    void addFile(AsicECAdESDataToBeSignedEntry file);

    /**
     * Метод для видалення файлу
     *
     * @param filePath шлях файлу що видаляється с контейнера
     * @return true - якщо файл видалено, false - якщо такий файл відсутній
     */
    boolean removeFile(String filePath);

    /**
     * Повертає список файлів
     *
     * @return список файлів у контейнері
     */
    Collection<? extends AsicECAdESDataToBeSignedEntry> getFiles();

    /**
     * Метод для створення та збереження нового підпису
     *
     * @param referencedFiles     файли для підпису
     * @param signatureCreateOptions параметри підписання
     */
    void addSignature(Set<String> referencedFiles, SignatureCreateOptions signatureCreateOptions)
            throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509TimeStampException, CCX509Exception;

    /**
     * Метод для створення тайм штампа і його збереження
     *
     * @param referencedFiles        файли для підпису
     * @param timestampRequestOptions параметри для тайм штампа
     */
    void addTimeStamp(Set<String> referencedFiles, TimestampRequestOptions timestampRequestOptions)
            throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509TimeStampException, CCX509Exception;

    /**
     * Побудова контейнера і запис у поток
     *
     * @param out поток для запису отриманого контейнера
     * @throws IOException помилка запису
     */
    void build(OutputStream out) throws IOException;
}
