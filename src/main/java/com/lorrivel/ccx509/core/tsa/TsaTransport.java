package com.lorrivel.ccx509.core.tsa;

/**
 * A transport carries encoded time-stamp requests and responses by URL scheme; it is released
 * through close().
 */
public interface TsaTransport {

   /**
    * Відправляє серіалізований запит на перетворення даних на позначку часу TSA
    * серверу за вказаною URL-адресою та повертає серіалізовану відповідь.
    * 
    * @return серіалізований об'єкт відповіді TSA.
    * 
    * @throws CCX509TSAException
    *            у разі помилки обміну з сервером TSA.
    * 
    */
   byte[] transact(String serverUrl, byte[] tsRequestBytes)
      throws CCX509TSAException;

   /**
    * Закриває задіяні транспортні ресурси.
    */
   void close();

   /**
    * Повідомляє про назви схем, що їх підтримує транспорт.
    * 
    * @return масив назв, наприклад {"tsa", "tcp"}
    * 
    */
   String[] getSupportedSchemes();

   /**
    * Визначає, чи підтримується цим транспортом зазначена схема URL.
    */
   boolean isSchemeSupported(String scheme);
}
