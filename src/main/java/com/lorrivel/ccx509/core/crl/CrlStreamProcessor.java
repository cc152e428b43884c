/*
 * HTTP download step for revocation lists. It adds nothing to the connection or request, accepts a
 * response by MIME type or by a "crl" file extension, and parses the body into a
 * CertificateRevocationList whose source is the connection URL.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

/**
 * Стандартний елемент обробки, що використовується для
 * завантаження списків відкликаних сертифікатів через Web Interface
 */
public class CrlStreamProcessor implements HttpStreamProcessor {
  /* *.crl - application/pkix-crl */
  private static final Set<String> validMimeTypes = new HashSet<String>();

  static {
    // contains is an exact, case-sensitive match on the whole content-type string.
    validMimeTypes.add("application/pkix-crl");
    validMimeTypes.add("application/octet-stream");
    validMimeTypes.add("application/binary");
  }

  @Override
  public void setupConnection(HttpURLConnection connection) throws IOException { }

  @Override
  public void sendRequest(HttpURLConnection connection) throws IOException { }

  @Override
  public void validateResponseContentType(String contentType, String fileExtension) throws IOException {
    // Either check is enough: type "text/plain" with extension "CRL" passes, while an unknown type
    // with a null extension is rejected.
    if (!validMimeTypes.contains(contentType)) {
      if (null == fileExtension || false == fileExtension.equalsIgnoreCase("crl")) {
        throw new IOException(String.format("Сервер повернув дані на запит про СВС непідтримуваного типу: '%s', розширення '%s'", contentType, fileExtension));
      }
    } 
  }

  @Override
  public Object processResponse(HttpURLConnection connection, InputStream is) throws IOException {
    // URL conversion errors and CRL format errors are both rethrown as IOException with the cause
    // kept.
    try {
      URI uri = connection.getURL().toURI();
      CertificateRevocationList crl = CertificateRevocationList.getInstance(is, uri);
      return crl;
    } catch (URISyntaxException e) {
      throw new IOException("Помилка перетворення URL в URI при завантаженні СВС: " + e.getLocalizedMessage(), e);
    } catch (CCX509InvalidFormatException e) {
      throw new IOException("Помилка завантаження СВС: " + e.getLocalizedMessage(), e);
    }
    
  }

}
