/*
 * Sends a certificate request as one HTTP POST to the fixed proxy URL. Both public methods build
 * the file name from the identifier and the format's extension and pass the matching MIME type to
 * a shared send routine. That routine turns every I/O failure and every non-2xx status into
 * SendCertificationRequestException.
 */
package com.lorrivel.x509.rest.common.certmaintenance;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Доставка запитів на сертифікат через проксі генерації ключів: запит надсилається методом POST
 * на адресу проксі, ім'я файлу запиту ("ідентифікатор.розширення") передається в заголовку
 * Content-Disposition.
 */
public class ProxyCertificationRequestTransport implements ICertificationRequestTransport {

    private final URL proxyUrl;

    public ProxyCertificationRequestTransport(URL aProxyUrl) {
        this.proxyUrl = aProxyUrl;
    }

    @Override
    public void sendPkcs7Request(byte[] aRequest, String aId) throws SendCertificationRequestException {
        // With an id of "ab12" and the default extension, the file name becomes "ab12.p7s".
        send(aRequest, aId + "." + getPkcs7FileExtension(), "application/pkcs7-mime");
    }

    @Override
    public void sendPkcs10Request(byte[] aRequest, String aId) throws SendCertificationRequestException {
        send(aRequest, aId + "." + getPkcs10FileExtension(), "application/pkcs10");
    }

    private void send(byte[] aRequest, String aFileName, String aContentType) throws SendCertificationRequestException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) proxyUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", aContentType);
            connection.setRequestProperty("Content-Disposition", "attachment; filename=\"" + aFileName + "\"");
            // Fixed-length mode sends a Content-Length of exactly the request's size instead of
            // chunking the body.
            connection.setFixedLengthStreamingMode(aRequest.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(aRequest);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 201 / 100 = 2 passes, while 302 / 100
            // = 3 and 404 / 100 = 4 fail with the localized message filled with the code and the
            // reason text. This exception is not an IOException, so the catch below lets it
            // through unchanged.
            if (code / 100 != 2) {
                throw new SendCertificationRequestException(String.format(
                        ResourceHelper.getInstance().getLocalizedString(getClass(), "proxyRejectedRequest"),
                        code, connection.getResponseMessage()));
            }
            try (InputStream is = connection.getInputStream()) {
                // The response body is read to the end and discarded; only the status decides
                // success.
                is.readAllBytes();
            }
        } catch (IOException e) {
            throw new SendCertificationRequestException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
