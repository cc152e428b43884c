package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.Collection;

/**
 * Класс для загрузки списков сертификатов.
 */
public class CertificateListUrlLoader {

    /**
     * Загрузит список сертификатов с URL
     *
     * @param url URL списка сертификатов. Поддерживаемые протоколы: "file",
     * "http", "https".
     * @return Коллекция сертификатов.
     * @throws IllegalArgumentException Если в URL отсутствует протокол.
     * @throws CCX509CertificateLoadException Ошибка загрузки сертификатов или
     * неподдерживаемый протокол.
     */
    public Collection<? extends CCX509Certificate> load(String url)
            throws CCX509CertificateLoadException {

        int sepIndex = url.indexOf("://");
        if (sepIndex < 0) {
            throw new IllegalArgumentException("Помилка в URL: відсутній протокол. URL: " + url);
        }
        String scheme = url.substring(0, sepIndex);
        Collection<? extends CCX509Certificate> certList;
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            try {
                certList = HttpCertificateListLoader.load(url);
            } catch (IOException e) {
                throw new CCX509CertificateLoadException("Помилка завантаження списку сертифікатів. URL: " + url, e);
            }
        } else if (scheme.equalsIgnoreCase("file")) {
            String fileName = url.substring(sepIndex + 3);
            certList = loadFromFile(fileName);
        } else {
            throw new CCX509CertificateLoadException("Непідтримуваний протокол в URL списка сертифікатів. URL: " + url);
        }
        return certList;
    }

    /**
     * Загрузит список сертификатов с локального файла
     *
     * @param file Файл.
     * @return Коллекция сертификатов.
     * @throws CCX509CertificateLoadException Ошибка загрузки сертификатов.
     */
    private Collection<? extends CCX509Certificate> loadFromFile(String file)
            throws CCX509CertificateLoadException {
        try {
            InputStream is;
            CertificateListType hint = CertificateListType.UNKNOWN;

            // The hint is taken from the last dot anywhere in the path, so a dotted directory name
            // with no extension on the file can yield an unrelated suffix. That suffix usually
            // maps to UNKNOWN.
            int index = file.lastIndexOf('.');
            if (index >= 0) {
                String fileExtension = file.substring(index + 1);
                hint = CertificateListFactory.guessTypeFromFileExtension(fileExtension);
            }

            is = new FileInputStream(file);
            try {
                return CertificateListFactory.getInstance(is, hint);
            } finally {
                is.close();
            }
        } catch (CertificateParsingException | IOException e) {
            throw new CCX509CertificateLoadException("Помилка завантаження списку сертифікатів. file: " + file, e);
        }
    }
}
