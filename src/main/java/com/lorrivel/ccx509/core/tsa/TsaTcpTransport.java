package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

/**
 * Реалізує транспортний рівень для доступу до серверів TSA у протоколі TCP.
 * 
 * <p>
 * Для TCP-серверів TSA прийнятно використовувати URL-адреси виду
 * "tcp://host.example:port", "tsa://host.example:port" або
 * "tsp://host.example:port".
 */
public class TsaTcpTransport implements TsaTransport {

   public static final int TSA_DEFAULT_TIMEOUT = 30000; /* мсек */

   public static final int DEFAULT_TSA_PORT = 318;

   private final int timeout;

   private byte[] recv_reply_buffer;

   /**
    * Конструктор.
    * 
    * @param timeout
    *           таймаут підключення до сервера TSA у мілісекундах; від'ємне
    *           значення ініціює стандартне для реалізації значення таймауту.
    * 
    */
   public TsaTcpTransport(int timeout) {
      /* Приймаємо таймаути, або більші за мінімально допустиме значення 1 сек,
       * або "нескінченні" 0.
       */
      if (timeout < 1000) {
         // Values 1 to 999 are rejected, 0 is kept as no timeout, and any negative value falls
         // back to 30000 ms.
         if (timeout == 0)
            this.timeout = 0;
         else if (timeout >= 0)
            throw new IllegalArgumentException(
                  "Неприпустиме значення таймауту TSA: " + timeout);
         else
            this.timeout = TSA_DEFAULT_TIMEOUT;
      } else
         this.timeout = timeout;

      // Receive buffer template; each call of recv_reply reads into its own buffer of this size.
      recv_reply_buffer = new byte[16384];
   }

   /**
    * Підключається до сервера TSA для перетворення на позначку часу.
    * 
    * @throws CCX509TSAException
    *            якщо не вдалося встановити порт обміну з сервером TSA, або під
    *            час обміну даними сталася помилка. Конкретна причина за
    *            необхідності доступна через CCX509TSAException.getCause().
    * 
    */
   @Override
   public byte[] transact(String serverUrl, byte[] tsRequestBytes)
      throws CCX509TSAException {

      try {
         SocketConnection.AddressInfo addressInfo =
            new SocketConnection.AddressInfo(serverUrl, DEFAULT_TSA_PORT);

         SocketConnection connection = null;
         try {
            connection = new SocketConnection(addressInfo, timeout);
            byte[] response_bytes = transact_tsa_server(connection,
                  tsRequestBytes);
            return response_bytes;
         } finally {
            if (null != connection)
               connection.close();
         }
      } catch (MalformedURLException e) {
         throw new CCX509TSAException(
            "Неприпустимий URL сервера TSA: " + serverUrl, e);
      }
   }

   /**
    * Закриває задіяні транспортні ресурси.
    */
   @Override
   public void close() {
      /* Для TCP-транспорту дій поки не передбачено. */
   }

   /**
    * Зчитує з потоку відповідь сервера TSA.
    * 
    * <p>
    * Відповідь починається з 5-байтового заголовка: 4 байти довжини (з
    * урахуванням байта типу) у порядку від старшого до молодшого та 1 байт
    * типу (5 - відповідь, 6 - помилка). Далі йдуть дані відповіді.
    * 
    */
   private byte[] recv_reply(InputStream reply_stream)
      throws IOException, CCX509TSAException {
      byte[] recv_reply_buffer = new byte[this.recv_reply_buffer.length];
      byte[] hdr = new byte[5];
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      int hdr_remained = hdr.length; /* лічильник байтів для зчитування */
      int data_remained = 0; /* лічильник байтів для запису */

      while (true) {
         int recv_length = reply_stream.read(recv_reply_buffer);
         if (recv_length == -1) { /* кінець потоку */
            throw new IOException("З'єднання було закрито сервером "
                  + "позначок часу.");
         }
         int buf_ptr = 0; /* індекс у recv_reply_buffer */

         if (hdr_remained > 0) {
            /* зчитуємо заголовок */
            int bytes_to_copy =
               recv_length > hdr_remained ? hdr_remained : recv_length;

            /* не вийдемо за межі масиву байтів */
            System.arraycopy(
               recv_reply_buffer, 0,
               hdr, hdr.length - hdr_remained,
               bytes_to_copy);
            buf_ptr += bytes_to_copy;
            hdr_remained -= bytes_to_copy;
            recv_length -= bytes_to_copy;

            if (hdr_remained == 0) {
               /* заголовок зчитано повністю */
               data_remained =
                  (hdr[0] << 24) |
                  (hdr[1] << 16) & 0x00ff0000 |
                  (hdr[2] << 8) & 0x0000ff00 |
                  hdr[3] & 0x000000ff;

               /* не враховуємо байт типу в довжині даних */
               data_remained--;

               /* Довжина відповіді обмежена розміром буфера. */
               if (data_remained > 16384) {
                  throw new CCX509TSAException(
                     "Неприпустима довжина відповіді сервера позначок часу: "
                        + data_remained);
               }

               // Type 6 aborts with a plain error; the error payload that follows is not read.
               if (hdr[4] == 0x06) {
                  throw new CCX509TSAException(
                     "сервер позначок часу повернув помилку.");
               } else if (hdr[4] != 0x05) {
                  throw new CCX509TSAException(
                     "сервер позначок часу повернув непідтримуваний тип відповіді: "
                        + hdr[4]);
               }
            }
         }

         // Bytes left in the same chunk after the header are data and start at buf_ptr, not at 0.
         if (hdr_remained == 0 && recv_length > 0) {
            /* зчитано заголовок, переносимо дані відповіді */
            int bytes_to_copy =
               recv_length > data_remained ? data_remained : recv_length;

            os.write(recv_reply_buffer, buf_ptr, bytes_to_copy);
            data_remained -= bytes_to_copy;

            if (data_remained == 0)
               /* дані отримано цілком */
               return os.toByteArray();
         }
      }
   }

   public byte[] transact_tsa_server(SocketConnection connection,
         byte[] request_bytes) throws CCX509TSAException {

      try {
         int retry_count = 0;

         /* У разі помилки введення-виведення обмін повторюється,
          * загалом до трьох спроб.
          */
         while (true) {
            try {
               ByteArrayOutputStream bos = new ByteArrayOutputStream();

               /* Довжина повідомлення (запит і байт типу), 4 байти від
                * старшого до молодшого.
                */
               byte[] b = new byte[4];
               // The length field counts the request plus the one type byte, e.g. a 100-byte
               // request sends 00 00 00 65.
               int messageSize = request_bytes.length + 1;
               b[0] = (byte) (messageSize >>> 24);
               b[1] = (byte) (messageSize >>> 16);
               b[2] = (byte) (messageSize >>> 8);
               b[3] = (byte) (messageSize >>> 0);
               bos.write(b);

               /* байт типу повідомлення */
               bos.write(0);

               bos.write(request_bytes);

               // Header, type and request are sent in one write so the frame is not split across
               // several writes.
               connection.getOutputStream().write(bos.toByteArray());
               /* отримуємо відповідь з приймального порту */
               long startTime = 0;
               if (DebugHelper.debugging()) {
                  startTime = System.currentTimeMillis();
                  DebugHelper.println(String.format("Requesting TSA %s:",
                        connection.get_address().toString()));
               }

               byte[] reply_bytes = recv_reply(connection.getInputStream());
               if (DebugHelper.debugging()) {
                  long spentTime = System.currentTimeMillis() - startTime;
                  DebugHelper.println(
                        String.format("Got a response from TSA in %d ms.",
                              spentTime));
               }

               return reply_bytes;
            } catch (IOException e) {
               // Up to three attempts in all; on an IOException the connection is closed before
               // the next attempt, and the third failure is rethrown.
               if (++retry_count < 3) {
                  /* retry attempt */
                  connection.close();
               }
               else {
                  throw e;
               }
            }
         }
      } catch (IOException e) {
         SocketConnection.AddressInfo addressInfo =
            connection.get_address();

         String serverAddress;
         if (null != addressInfo)
            serverAddress = addressInfo.get_address();
         else
            serverAddress = "n/a";

         // Every I/O failure becomes CCX509TSAException with the server address in the text and
         // the original exception as its cause.
         throw new CCX509TSAException(String.format(
               "Помилка з'єднання з сервером позначок часу %s: %s",
               serverAddress, e.getLocalizedMessage()), e);
      }
   }

   private static final String[] supportedSchemes = new String[] {
      "tcp", "tsa", "tsp"
   };

   @Override
   public String[] getSupportedSchemes() {
      // The shared array is returned itself, so a caller changing it changes the schemes seen by
      // isSchemeSupported.
      return supportedSchemes;
   }

   @Override
   public boolean isSchemeSupported(String scheme) {
      String[] schemes = getSupportedSchemes();
      for (int i = 0; i < schemes.length; i++) {
         // Schemes are matched ignoring case, so "TCP" is accepted as well.
         if (schemes[i].equalsIgnoreCase(scheme)) {
            return true;
         }
      }
      return false;
   }
}
