package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509CRLLoadException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.utils.ConnectionTimeout;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Клас завантаження СВС за протоколом HTTP(S).
 */
public class CrlHttpLoader extends CrlLoader {

    /**
     * Масив підтримуваних схем, з якого будується множина.
     */
    private static final String[] supportedSchemesArray = {"http", "https"};

    /**
     * Множина підтримуваних схем адреси.
     */
    private static final Set<String> supportedSchemes = new HashSet<>(Arrays.asList(supportedSchemesArray));

    /**
     * Повертає множину схем, що підтримуються завантажувачем.
     *
     * @return множина підтримуваних схем ("http", "https").
     */
    @Override
    public Set<String> getSupportedSchemes() {
        // Schemes are matched by the caller that selects a loader; only these two reach this
        // class.
        return supportedSchemes;
    }

    @Override
    public CertificateRevocationList load(URI uri, ConnectionTimeout timeout) throws CCX509CRLLoadException {
        URL url;
        try {
            // перетворення URI в URL
            url = uri.toURL();
        } catch (MalformedURLException ex) {
            // A URI that cannot become a URL is reported before any network access.
            throw new CCX509CRLLoadException("Помилка в URL СВС: " + ex.getLocalizedMessage(), uri.toString(), ex);
        }
        try {
            // Read and connect timeouts are set before transact, so both apply to the request.
            HttpStream httpStream = new HttpStream(url);
            httpStream.setReadTimeout(timeout.getReadTimeout());
            httpStream.setConnectTimeout(timeout.getConnectTimeout());
            CrlStreamProcessor streamProcessor = new CrlStreamProcessor();
            // The cast relies on CrlStreamProcessor producing a CertificateRevocationList.
            CertificateRevocationList crl = (CertificateRevocationList) httpStream.transact(streamProcessor);
            return crl;
        } catch (IOException ex) {
            // якщо причиною є виключення бібліотеки (наприклад, помилка формату),
            // передаємо саме його
            Throwable cause = ex.getCause();
            // A library exception wrapped in IOException is passed on directly, so callers see the
            // format error instead of an I/O wrapper.
            if (null == cause || !(cause instanceof CCX509Exception)) {
                cause = ex;
            }
            throw new CCX509CRLLoadException("Помилка завантаження СВС: " + cause.getLocalizedMessage(), uri.toString(), cause);
        }
    }

    /**
     * Проверка, является ли СВС на сервере обновлением текущего СВС.
     *
     * @param uri адрес, по которому должны находится более новые списки
     * @param currentCrlTime время текущего СВС, для которого выполняется поиск
     * обновления
     * @return новый СВС или {@code null}, если обновление не найдено
     * @throws CCX509CRLLoadException
     */
    @Override
    public CertificateRevocationList update(URI uri, ConnectionTimeout timeout, BigInteger currentCrlSerial, Date currentCrlTime, boolean isDeltaCrl) throws CCX509CRLLoadException {
        Date remoteFileDate;
        // Использование HEAD операции. В случае неудачи пытаемся загрузить
        // спискок целиком, специально не делаем вывод, что списка нет.
        try {
            URL url = uri.toURL();
            remoteFileDate = HttpUtils.getLastModifiedTime(url, timeout);
            // A last-modified time equal to or older than the current list counts as no update, so
            // the download is skipped.
            if (remoteFileDate.after(currentCrlTime)) {
                // время изменения новее - загружаем список целиком
            } else {
                return null;
            }
        } catch (IOException ex) {
            // не удалось получить время изменения - загружаем список целиком
        }
        // читаем список полностью и убеждаемся, что он обновлен
        CertificateRevocationList crl = load(uri, timeout);
        // сравнение по времени выпуска списка
        Date remoteThisUpdate = crl.getCrlInfo().getThisUpdate();
        // Freshness is judged by thisUpdate alone; currentCrlSerial and isDeltaCrl are not
        // consulted here, unlike the file loader, which compares cRLNumber.
        if (remoteThisUpdate.after(currentCrlTime)) {
            return crl;
        } else {
            // загруженный список не новее текущего, обновления нет
            return null;
        }
    }
}
