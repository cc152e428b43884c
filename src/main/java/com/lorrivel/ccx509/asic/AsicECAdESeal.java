package com.lorrivel.ccx509.asic;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * The part shared by signatures and time stamps. getReferencedFiles gives only paths, getFileData
 * resolves one path or throws FileNotFoundException, and verifyReferences checks the referenced
 * data and may fail on a hash algorithm the provider lacks.
 */
public interface AsicECAdESeal {
    /**
     * Верифікація посилань на підписані документи
     *
     * @return валідація посилань на документи
     * @throws CCX509InvalidSignatureFormatException помилка у форматі структури
     * @throws CCX509UnsupportedAlgorithmException   провайдер у неприпустимому стані або не підтримує алгоритм хешування
     * @throws IOException                           помилка читання даних
     */
    boolean verifyReferences() throws CCX509InvalidSignatureFormatException, CCX509UnsupportedAlgorithmException, IOException;

    /**
     * Повертає підписуванні дані
     *
     * @return підписуванні дані
     */
    InputStream getSealedData();

    /**
     * Повертає спіcок файлів у підписі
     *
     * @return список файлів у підписі (лише посилання на них)
     */
    Collection<String> getReferencedFiles();

    /**
     * Повертає данні конкретного файлу для заданого посилання
     *
     * @param path шлях до файла в контейнері
     * @return данні файлу
     * @throws FileNotFoundException файл не знайдений
     */
    InputStream getFileData(String path) throws FileNotFoundException;
}
