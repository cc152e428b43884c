package com.lorrivel.ccx509.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;

/** Клас для керування прокси. Він згідно вимог стандарту HTTP переадресує
 *  запит скільки необхідно. */
public class HttpStream {
  /** Максимального числа переадресувань запитів. Після його досягнення
   *  вважається, що збилось у нескінченну переадресацію, і переадресувань
   *  більше не буде */
  public static final int MAXIMUM_REDIRECT_FOLLOWS = 5;


  protected URL               url;
  protected HttpURLConnection connection;
  protected Proxy             proxy;
  protected int               connectTimeout;
  protected int               readTimeout;


  /** Конструктор
   *
   * @param url адреса сервера, до якого потрібно звернутись
   * @param proxy current proxy of server if Proxy == null then
   *        proxy setting read from system property */
  public HttpStream(URL url, Proxy proxy) throws MalformedURLException {
    // A null proxy is resolved here through the system ProxySelector, so the field is never null
    // after construction unless getDefaultProxy returns null.
    this.url = url;
    if (null == proxy) {
      this.proxy = getDefaultProxy(url);
    } else
      this.proxy = proxy;
    // Zero means the connection's own default timeouts are kept; transact only overrides a
    // non-zero connect timeout and a positive read timeout.
    this.readTimeout    = 0;
    this.connectTimeout = 0;
  } // HttpStream(2)


  public HttpStream(URL url) throws MalformedURLException {
    this(url, getDefaultProxy(url));
  } // HttpStream(1)


  public HttpStream(String serverUrlStr, Proxy proxy) throws MalformedURLException {
    this(new URL(serverUrlStr), proxy);
  } // HttpStream(2)


  public HttpStream(String serverUrlStr) throws MalformedURLException {
    this(new URL(serverUrlStr), null);
  } // HttpStream(1)


  /** Метод встановлює час, на який зависає
   *  очікування зєднання до сервера.
   *  За замовчанням (таймаут=0) час очікування дорівнює таймауту,
   *  встановленому операційною системою.
   *
   * @param timeout - в мілісекундах */
  public void setConnectTimeout(final int timeout) {
    connectTimeout = timeout;
  } // setConnectTimeout()


  /** Метод встановлює час, на який зависає
   *  перелік отримання даних від сервера.
   *  За замовчанням (таймаут=0) час очікування дорівнює таймауту,
   *  встановленому операційною системою.
   *
   * @param timeout - в мілісекундах */
  public void setReadTimeout(final int timeout) {
    readTimeout = timeout;
  } // setReadTimeout()


  /** Метод встановлює  таймаут для зєднання до сервера і
   *  таймаут отримання відповіді від сервера
   *
   * @param timeout - connection and read timeout in milliseconds */
  public void setTimeout(final ConnectionTimeout timeout) {
    connectTimeout = timeout.getConnectTimeout();
    readTimeout    = timeout.getReadTimeout();
  } // setTimeout()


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
        // Only the first proxy the selector offers is used; the remaining entries are never tried
        // when it fails.
        proxy = proxy_selector.select(url.toURI()).get(0);
      } catch (URISyntaxException e) {
        // URISyntaxException is rewrapped so callers deal with one exception type for bad
        // addresses, with the original kept as cause.
        MalformedURLException ex = new MalformedURLException(e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    return proxy;
  } // getDefaultProxy()


  /** Функцыя витягує із заголовків відповіді сервера name файла,
   *  а потім витягує із нього розширення файлу.
   *
   * @param connection поточний http connection
   * @return витягнуте розширення файлу або null */
  public static String getContentExtension(final HttpURLConnection connection) {
    String disposition = connection.getHeaderField("Content-Disposition");
    if (null == disposition)
      return null;
    // Lowercasing makes the match case-insensitive but also lowercases the returned extension, so
    // "report.PDF" yields "pdf".
    disposition = disposition.toLowerCase();
    int index = disposition.indexOf("filename");
    if (index < 0)
      return null;
    // Skips past the eight characters of "filename"; indexOf also matches "filename*", which then
    // fails the '=' check and returns null.
    index += 8; // довжина рядка filename
    // витрати пробіли
    for (; (index < disposition.length()) &&
                    (Character.isWhitespace(disposition.charAt(index)));
                    index++);
    if ((index >= disposition.length()) || (disposition.charAt(index) != '='))
      return null;
    index++;
    // тепер має бути file name
    int semicolonIndex = disposition.indexOf(';', index);
    String tmp;
    if (semicolonIndex >= 0)
      tmp = disposition.substring(index, semicolonIndex);
    else
      tmp = disposition.substring(index);
    tmp = tmp.trim();
    if (!tmp.isEmpty() && (tmp.charAt(0) == '"')) {
      index = tmp.indexOf('"', 1);
      if (index < 0)
        return null;
      // For a quoted value only the text between the first pair of quotes is kept, e.g.
      // "\"a.tar.gz\"" gives "a.tar.gz".
      tmp = tmp.substring(1, index).trim();
    }
    // The extension is everything after the last dot, e.g. "a.tar.gz" gives "gz"; a name ending in
    // a dot gives null.
    index = tmp.lastIndexOf('.');
    if (index < 0)
      return null;
    String extension = tmp.substring(index+1);
    if (extension.isEmpty())
      return null;
    return extension;
  } // getContentExtension()


  /** Procedure do transaction with HTTP server.
   *
   * @param processor Http streams processor
   * @return result of proccesing response
   * @throws IOException something error occured */
  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  public Object transact(final HttpStreamProcessor processor)
        throws IOException {
    int followsCounter = 0; // to prevent infine follows
    URL currentUrl = url;
    URL orgUrl     = url;
    InputStream is = null;
    for(;;) {
      // A new connection is opened on every pass, so setup and request are repeated for each
      // redirect hop through the same proxy; getInputStream and readAll read the latest one.
      connection = (HttpURLConnection) currentUrl.openConnection(proxy);
      if (connectTimeout != 0)
        connection.setConnectTimeout(connectTimeout);
      if (readTimeout > 0)
        connection.setReadTimeout(readTimeout);
      connection.setDoInput(true);
      processor.setupConnection(connection);
      // Set after setupConnection so the processor cannot turn automatic redirects back on; this
      // loop counts and follows them itself.
      connection.setInstanceFollowRedirects(false);
      processor.sendRequest(connection);
      is = connection.getInputStream();
      // Only 301 and 302 are followed here; other 3xx codes fall through to the status error
      // below.
      int responseCode = connection.getResponseCode();
      if ((HttpURLConnection.HTTP_MOVED_PERM == responseCode) ||
          (HttpURLConnection.HTTP_MOVED_TEMP == responseCode)) {
        // At most MAXIMUM_REDIRECT_FOLLOWS hops are taken; the sixth redirect raises an error
        // naming the first address.
        if (followsCounter >= MAXIMUM_REDIRECT_FOLLOWS)
          throw new IOException("Забагато переадресувань запиту до сервера. "
                  + "url=" + orgUrl);
        String location = connection.getHeaderField("Location");
        if (null == location)
          throw new IOException("Сервер вимагає переадресування запиту, "
                  + "але не вказав нову адресу: url=" + url);
        try {
          // Location is resolved against the current address, so relative redirects work;
          // re-parsing the external form normalises the result.
          URL next = new URL(currentUrl, location);
          currentUrl = new URL(next.toExternalForm());
          followsCounter += 1;
        } catch (MalformedURLException e) {
          throw new IOException("Помилка у форматі адреси при переадресуванні "
                               + "запиту: "  + e.getLocalizedMessage(), e);
        }
        continue;
      }
      // Accepts 200 and 201 plus 209..299; 202..208 (accepted, no content, partial and similar)
      // are treated as failures.
      if ((responseCode >= HttpURLConnection.HTTP_OK) &&
          (responseCode < 300) &&
          ((responseCode < 202) || (responseCode > 208)))
        try {
          String contentType = connection.getContentType();
          if (null != contentType) {
            // Parameters such as charset are stripped, e.g. "text/html; charset=UTF-8" becomes
            // "text/html".
            int index = contentType.indexOf(';');
            if (index >= 0)
              contentType = contentType.substring(0, index).trim();
            else
              contentType = contentType.trim();
          }
          String fileExtension = getContentExtension(connection);
          processor.validateResponseContentType(contentType, fileExtension);
          // The finally block closes the stream after processResponse returns, so the processor
          // must consume it fully before returning.
          return processor.processResponse(connection, is);
        } finally {
          try {
            InputStream errorStream = connection.getErrorStream();
            if (null != errorStream) {
              // The error stream is drained before closing so the underlying connection can be
              // reused.
              while (errorStream.available() > 0)
                errorStream.skip(4096);
              errorStream.close();
            }
          } catch(IOException e) {
            // ignore it
          }
          try {
            if (null != is)
              is.close();
          } catch(IOException e) {
            // ignore it
          }
        } // finally
      // Reached for any status outside the accepted success range that is not a followed redirect.
      throw new IOException("Сервер повернув HTTP статус " + responseCode);
    } // loop
  } // transact()


  /** Метод повертає потік для зчитування даних відповіді сервера (HTTP body)
   *
   * @return Потік для зчитування даних відповіді сервера
   * @throws IOException помилки зчитування даних від сервера */
  public InputStream getInputStream() throws IOException {
    // Uses the connection that transact opened last, so transact must be called first; its
    // stream stays open while the processor handles the response.
    return connection.getInputStream();
  } // getInputStream()


  /** Метод зчитує і повертає всі дані із відповіді сервера (HTTP body)
   *
   * @return масив байт відповіді сервера
   * @throws IOException помилки зчитування даних від сервера */
  public byte[] readAll() throws IOException {
    InputStream is = getInputStream();
    int   content_length = connection.getContentLength();
    byte  responseBytes[];
    // A negative content length means the length is unknown, so the body is read in 4096-byte
    // blocks until end of stream.
    if (content_length < 0) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (;;) {
        int bytes_read = is.read(buffer);
        if (bytes_read < 0) {
          responseBytes = bos.toByteArray();
          bos.close();
          return responseBytes;
        }
        if (bytes_read > 0)
          bos.write(buffer, 0, bytes_read);
      } // read blocks loop;
    }
    // With a known length exactly that many bytes are read; a larger body is left unread and a
    // shorter one fails.
    responseBytes = new byte[content_length];
    int bytes_was_read;
    for (int bytes_to_read=content_length;
         bytes_to_read > 0;
         bytes_to_read -= bytes_was_read) {
      // The offset advances by bytes already read, since a single read may return fewer bytes than
      // requested.
      bytes_was_read = is.read(responseBytes,
                  content_length - bytes_to_read, bytes_to_read);
      if (bytes_was_read < 0)
        throw new IOException("Довжина відповіді сервера менша ніж очікувана. "
                            + "Отримано " + (content_length-bytes_to_read)
                            + " із " + content_length + ".");
    } // for bytes to read
    return responseBytes;
  } // readAll()


  /** Функція зчитує всі дані із потоку і повертає масив байт.
   *
   * @param connection поточний http connection
   * @return масив байт відповіді сервера
   * @throws IOException помилки отримання відповіді сервера */
  public static byte[] readFully(final HttpURLConnection connection) throws IOException {
    // Same reading rules as readAll, but for any connection the caller supplies.
    InputStream is = connection.getInputStream();
    int   content_length = connection.getContentLength();
    byte  responseBytes[];
    if (content_length < 0) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (;;) {
        int bytes_read = is.read(buffer);
        if (bytes_read < 0) {
          responseBytes = bos.toByteArray();
          bos.close();
          return responseBytes;
        }
        if (bytes_read > 0)
          bos.write(buffer, 0, bytes_read);
      } // read blocks
    }
    responseBytes = new byte[content_length];
    int bytes_was_read;
    for (int bytes_to_read=content_length;
         bytes_to_read > 0;
         bytes_to_read -= bytes_was_read) {
      bytes_was_read = is.read(responseBytes,
                  content_length - bytes_to_read, bytes_to_read);
      if (bytes_was_read < 0)
        throw new IOException("Довжина відповіді сервера менша ніж очікувана. "
                            + "Отримано " + (content_length-bytes_to_read)
                            + " із " + content_length + ".");
    } // for bytes to read
    return responseBytes;
  } // readFully()


} // HttpStream class
