package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509CRLLoadException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.utils.ConnectionTimeout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Реалізація завантажувача СВС з файлу.
 */
public class CrlFileLoader extends CrlLoader {

    /**
     * Масив підтримуваних схем, з якого будується множина.
     */
    private static final String[] supportedSchemesArray = {"file", ""};

    /**
     * Множина підтримуваних схем адреси.
     */
    private static final Set<String> supportedSchemes = new HashSet<>(Arrays.asList(supportedSchemesArray));

    /**
     * Повертає множину схем, що підтримуються завантажувачем.
     *
     * @return множина підтримуваних схем ("", "file").
     */
    @Override
    public final Set<String> getSupportedSchemes() {
        // The empty scheme lets URIs without a scheme, such as bare paths, be loaded as files.
        return supportedSchemes;
    }

    @Override
    public CertificateRevocationList load(URI uri, ConnectionTimeout timeout) throws CCX509CRLLoadException {
        // Only the path part is used; the authority and query of the URI are ignored.
        String url = uri.getPath();
        try {
            try (InputStream is = new BufferedInputStream(new FileInputStream(url))) {
                CertificateRevocationList crl = CertificateRevocationList.getInstance(is, uri);
                return crl;
            }
        } catch (IOException | CCX509InvalidFormatException ex) {
            // I/O and format failures alike become a load exception carrying the source URI.
            throw new CCX509CRLLoadException(String.format(
                    "Помилка завантаження СВС із файла '%s': %s",
                    uri, ex.getLocalizedMessage()),
                    uri.toString(), ex);
        }
    }

    /**
     * Попытка обновления СОС из файла.
     * Полученный СОС не сохраняется в системе!
     *
     * @param currentCrlSerial серийный номер текущего СОС
     * @param currentCrlTime время текущего СОС
     * @return новый обновленный СВС или {@code null}, если обновлений нет.
     * @throws CCX509CRLLoadException помилка загрузки СВС
     */
    @Override
    public CertificateRevocationList update(URI uri, ConnectionTimeout timeout, BigInteger currentCrlSerial, Date currentCrlTime, boolean isDeltaCrl) throws CCX509CRLLoadException {
        // currentCrlTime must be non-null; it is dereferenced below outside the try.
        File file = new File(uri.getPath());
        // проверяем, что время изменения файла позже времени текущего СОС
        try {
            // Modification time is a cheap pre-check that avoids parsing an unchanged file.
            FileTime newFileTime = Files.getLastModifiedTime(file.toPath());
            FileTime currentCrlFileTime = FileTime.fromMillis(currentCrlTime.getTime());
            // Equal times count as unchanged, so only a strictly newer file is read.
            if (newFileTime.compareTo(currentCrlFileTime) <= 0) {
                // файл не изменился, не расматриваем его, просто уходим
                return null;
            }
        } catch (IOException ex) {
            // не можем получить время, просто не делаем этой проверки
        }
        // читаем файл полностью и убеждаемся, что он обновлен
        CertificateRevocationList crl = load(uri, timeout);
        // A list without cRLNumber has a null number and throws NullPointerException here;
        // currentCrlSerial must also be non-null.
        if (crl.getCrlInfo().getCrlNumber().compareTo(currentCrlSerial) > 0) {
            // Следующее обновление, которое и есть тем, что мы искали.

            return crl;
        } else {
            // номер загруженного списка не больше текущего, обновления нет
            return null;
        }
    }
}
