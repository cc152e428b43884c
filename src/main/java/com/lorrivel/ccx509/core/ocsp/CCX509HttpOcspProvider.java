/*
 * Sends an encoded OCSP request to a responder over HTTP and parses the reply. transact encodes
 * the request and hands the bytes to transact_http_ocsp_server, which posts them through an
 * HttpStream using one timeout value for both connecting and reading. The returned bytes are then
 * decoded into a CCX509OCSPResponse. The nested processor supplies the per-connection steps: it
 * disables caching, writes the POST body, checks the reply's content type against a default set
 * plus any configured extras, and reads the whole body.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

public class CCX509HttpOcspProvider implements OcspTransport {

  protected final int timeout;
  private final CCX509Config config;

  static class OcspStreamProcessor implements HttpStreamProcessor {

    /**
     * Shared by all processors and used directly when the configuration adds nothing. It is copied
     * before extras are added, so configured types never enter the shared default.
     */
    private static HashSet<String> defaultAcceptableContentTypes = new HashSet<String>();
    static {
      defaultAcceptableContentTypes.add("application/ocsp-response");
      defaultAcceptableContentTypes.add("application/octet-stream");
    }

    private final byte[] requestBytes;
    private final Set<String> acceptableContentTypes;

    public OcspStreamProcessor(CCX509Config config, byte[] requestBytes) {
      this.requestBytes = requestBytes;
      Set<String> additionalContentTypes = config.getOcspAllowedContentTypes();
      if (additionalContentTypes.isEmpty()) {
        acceptableContentTypes = defaultAcceptableContentTypes;
      } else {
        acceptableContentTypes = new HashSet<String>(defaultAcceptableContentTypes);
        acceptableContentTypes.addAll(additionalContentTypes);
      }
    }

    @Override
    public void setupConnection(HttpURLConnection connection) throws IOException {
      connection.setUseCaches(false);
    }

    @Override
    public void sendRequest(HttpURLConnection connection) throws IOException {
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/ocsp-request");
      // The length comes from the exact encoded request, which is written in full below.
      connection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
      connection.setDoInput(true);
      connection.setDoOutput(true);

      // write query
      OutputStream os = connection.getOutputStream();
      os.write(requestBytes);
      os.flush();
      os.close();
    }

    @Override
    public void validateResponseContentType(String contentType, String fileExtension) throws IOException {
      // The server's type is lowercased before the lookup, so "Application/OCSP-Response" is
      // accepted, for example.
      if (!acceptableContentTypes.contains(contentType.toLowerCase())) {
        throw new IOException("Сервер OCSP повернув дані непідтримуваного типу: " + contentType);
      }
    }

    @Override
    public Object processResponse(HttpURLConnection connection, InputStream is) throws IOException {
      byte[] responseBytes = HttpStream.readFully(connection);
      return responseBytes;
    }
  }

  public CCX509HttpOcspProvider(CCX509Config config, int timeout) {
    this.timeout = timeout;
    this.config = config;
  }

  protected byte[] transact_http_ocsp_server(String serverUrlStr, byte[] requestBytes) throws CCX509OCSPException {
    final String methodName = "CCX509HttpOcspProvider:transact_http_ocsp_server: ";

    try {
      if (DebugHelper.debugging()) {
        DebugHelper.println(methodName + "requesting from " + serverUrlStr);
        DebugHelper.println(methodName + "request: " + DSTUUtils.toHex(requestBytes));
      }

      // send request
      OcspStreamProcessor ocspStreamProcessor = new OcspStreamProcessor(config, requestBytes);
      HttpStream httpStream = new HttpStream(serverUrlStr);
      httpStream.setReadTimeout(timeout);
      // The same timeout value bounds both connecting and reading.
      httpStream.setConnectTimeout(timeout);

      long startTime = System.currentTimeMillis();
      byte[] responseBytes = (byte[]) httpStream.transact(ocspStreamProcessor);

      if (DebugHelper.debugging()) {
        long spentTime = System.currentTimeMillis() - startTime;
        DebugHelper.println(String.format(methodName + "got response in %d ms.", spentTime));
        DebugHelper.println(methodName + "response: " + DSTUUtils.toHex(responseBytes));
      }

      return responseBytes;
    } catch (MalformedURLException e) {
      throw new CCX509OCSPException(
          "Помилка у адресі сервера OCSP: " + e.getLocalizedMessage(), e);
    } catch (IOException e) {
      throw new CCX509OCSPException(
          "Помилка взаємодії з сервером OCSP URL=" + serverUrlStr + ": " + e.getLocalizedMessage(), e);
    }
  }

  @Override
  public CCX509OCSPResponse transact(String ocsp_url, CCX509OCSPRequest request) throws CCX509OCSPException {
    byte[] request_bytes = null;
    try {
      request_bytes = request.getEncoded();
    } catch (IOException e) {
      // Encoding happens before any network call, so a bad request fails without contacting the
      // server.
      throw new CCX509OCSPException(
          "Помилка кодування запиту до серверу OCSP: " + e, e);
    }

    byte[] response_bytes = transact_http_ocsp_server(ocsp_url, request_bytes);

    if (DebugHelper.debugging()) {
      DebugHelper.println(String.format("OCSP response[%d]: %s",
          response_bytes.length,
          DSTUUtils.toHex(response_bytes)));
    }

    // A reply that cannot be decoded fails here, after the transport has already succeeded.
    CCX509OCSPResponse resp = CCX509OCSPResponse.getInstance(response_bytes);
    return resp;
  }

  @Override
  public void close() {
  }
}
