package com.lorrivel.ccx509.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

public class HttpUtils {

  /** Функція повертає поточний proxy сервера, згідно із даними
   *  отриманими із системних настройок.
   *
   * @param url адреса сервера для проксі якого треба визначити
   * @return налаштування поточного проксі для вказаної адреси сервера
   * @throws MalformedURLException url is wrong format */
  public static Proxy getDefaultProxy(final URL url) throws MalformedURLException {
    Proxy        proxy = Proxy.NO_PROXY;
    ProxySelector proxy_selector = ProxySelector.getDefault();
    if (null != proxy_selector)
      try {
        proxy = proxy_selector.select(url.toURI()).get(0);
      } catch (URISyntaxException e) {
        MalformedURLException ex = new MalformedURLException(e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    return proxy;
  } // getDefaultProxy()


  /** Loads last modification time of Http resource.
   *
   * @param url url of http resource
   * @param timeout connection timeout
   * @return modification time
   * @throws IOException if error has been happened */
  public static Date getLastModifiedTime(final URL url,
          final ConnectionTimeout timeout)
        throws IOException {
    Proxy              proxy = getDefaultProxy(url);
    HttpURLConnection connection =
            (HttpURLConnection) url.openConnection(proxy);
    // Only positive timeouts are applied; zero or negative leaves the connection defaults.
    if (timeout.getConnectTimeout() > 0)
      connection.setConnectTimeout(timeout.getConnectTimeout());
    if (timeout.getReadTimeout() > 0)
      connection.setReadTimeout(timeout.getReadTimeout());
    // HEAD fetches headers only, so the Last-Modified value is read without downloading the body.
    connection.setRequestMethod("HEAD");
    connection.setDoInput(true);
    connection.setDoOutput(false);
    try (InputStream is = connection.getInputStream()) {
      // getLastModified returns 0 when the header is absent, giving a Date at the epoch rather
      // than null.
      long lastModified = connection.getLastModified();
      Date lastModifiedDate = new Date(lastModified);
      return lastModifiedDate;
    } finally {
      try {
        InputStream errorStream = connection.getErrorStream();
        if (null != errorStream) {
          byte[] buffer = new byte[1024];
          int bytesRead;
          // The error stream is read to end so the connection can be reused; any failure while
          // draining is ignored.
          do {
            bytesRead = errorStream.read(buffer);
          } while (bytesRead >= 0);
        }
      } catch (Exception e) {
        // do nothing
      }
    } // try with resources
  } // getLastModifiedTime()

} // HttpUtils class
