package com.lorrivel.ccx509.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Callbacks invoked by HttpStream.transact in order: setupConnection, sendRequest,
 * validateResponseContentType, then processResponse, repeated from the start on each redirect hop.
 * processResponse receives an open stream that transact closes afterwards.
 */
public interface HttpStreamProcessor {

  /** Метод налаштовує HTTP зєднаннь до перед зверненням до
   *  сервера
   * @param connection поточний http connection
   * @throws IOException помилка зєднаннся
   */
  public abstract void setupConnection(HttpURLConnection connection)
        throws IOException;


  /** Метод відправляє запит до сервера
   *
   * @param connection поточний http connection
   * @throws IOException помилки зєднаннся
   */
  public abstract void sendRequest(HttpURLConnection connection)
        throws IOException;


  /** Перед отриманням тела відповіді сервера функція перевіряє
   *  тип вмісту, і, якщо він не вірний, викидає IOException.
   *
   * @param contentType тип вмісту
   * @param fileExtension розширення файлу
   * @throws IOException тип вмісту не вірний
   */
  public abstract void validateResponseContentType(String contentType,
          String fileExtension)
        throws IOException;


  /** Метод парсить відповідь сервера і повертає об'єкт, представляючий
   *  отриманий вміст http body.
   *
   * @param connection поточний http connection
   * @param responseStream потік відповіді сервру
   * @return розібраний результат
   * @throws IOException помилки чтання
   */
  public abstract Object processResponse(HttpURLConnection connection,
          InputStream responseStream)
        throws IOException;

} // HttpStreamProcessor interface
