package com.lorrivel.ccx509.pades;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.TimestampRequestOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Содержит методы для создания и проверки цифровых подписей PAdES.

 * Позволяет работать как с сообщением, которое еще не имеет цифровых подписей, так и с тем, которое имеет.

 * Для сообщения с подписями можно:

 *  - Выполнить проверку их корректности;
 *  - Добавить отметку времени к существующей подписи;
 *  - Добавить к подписям справочную информацию;
 *  - Вставить в сообщение дополнительные подписи.

 * Параметры видимой подписи, в том числе ее изображение,
 * задаются в классе PAdESSignatureCreateProperties.
 * 
 */
public interface PAdESDocument extends AutoCloseable {

  /**
   * @return кол-во страниц в документе.
   */
  int getNumberOfPages();

  /**
   * @param pageNum Номер страницы
   * @return Информация о запрошенной странице
   * @throws IllegalArgumentException Если нет такой страницы
   */
  PDFPageInfo getPageInfo(int pageNum) throws IllegalArgumentException;

  /**
   * Returns true after close has been called; sign and timestampDocument throw
   * IllegalStateException on a closed document.
   */
  boolean isClosed();

  /**
   * Подпись существующего PAdES документа.
   * 
   * @param sigOptions Опции операции подписи
   * @param properties Свойства для изменения внешнего вида подписи
   * @param out Поток для сохранения результата
   * @throws CCX509NoActiveKeyException Если в контексте нет активного ключа подписи
   * @throws CCX509SignatureException Если во время подписи произошла ошибка
   * @throws IOException Если возникла ошибка ввода-вывода
   * @throws IllegalStateException Если документ закрыт (был вызван метод close)
   */
  void sign(final PAdESSignatureCreateOptions sigOptions,
          final PAdESSignatureCreateProperties properties,
          final OutputStream out)
          throws CCX509SignatureException, IOException, IllegalStateException, CCX509NoActiveKeyException;

  /**
   * Создание пустой формы для подписи.
   * Позволяет сформировать в документе пустое поле для последующего подписания
   * 
   * @param properties Свойства для изменения внешнего вида подписи
   * @throws CCX509SignatureException Если во время подписи произошла ошибка
   * @throws IllegalArgumentException Если переданы недопустимые параметры
   */
  void createEmptySignatureForm(final PAdESSignatureCreateProperties properties)
          throws CCX509SignatureException, IllegalArgumentException;
  
  /**
   * Returns the signature fields of the document, both signed ones and empty forms.
   */
  List<? extends PAdESSignatureFieldInfo> getSignatureFields();

  /**
   * Возвращает информацию о поле подписи по имени поля
   * 
   * @param fieldName Имя поля подписи
   * @return Информация о поле подписи или null, если такого поля нет
   */
  PAdESSignatureFieldInfo getSignatureFieldInfo(final String fieldName);
  

  /**
   * Сохраняет документ
   *  
   * @param out Поток для сохранения результата
   * @throws IOException Если возникла ошибка ввода-вывода
   */
  void save(final OutputStream out) throws IOException;

  /**
   * Добавляет в документ справочную информацию для валидации.

   * Перед использованием рекомендуется выполнить проверку всех
   * подписей вызовом метода {@link PAdESDocument#verifyAll()}.
   * 
   * @throws CCX509SignatureException Если при проверке подписей произошло исключение
   * @throws CCX509CertificateLoadException Если сертификат не загрузился
   * @throws CCX509InvalidSignatureFormatException Если неверный формат подписи
   * @throws CCX509CertificateNotValidException В случае, когда сертификат не действен
   * @throws CCX509TimeStampException Если при проверке данных отметки времени произошла ошибка
   * @throws CCX509OCSPException Если при проверке сертификата по OCSP произошла ошибка
   * @throws IllegalArgumentException Генерируется если не получается загрузить сертификат из заданных параметров контекста
   * @throws CCX509UnsupportedAlgorithmException Если алгоритм не подерживается
   * @throws CCX509ActionNotAllowedException Если выполняется недопустимое действие
   * @throws CCX509InvalidSignatureException Если подпись некорректна
   */

  void addValidationInfo() throws CCX509SignatureException, CCX509InvalidSignatureFormatException,
          CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509TimeStampException,
          CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException,
          CCX509ActionNotAllowedException, CCX509InvalidSignatureException;

  /**
   * Добавляет к подписям штамп времени.
   * 
   * @param timestampRequestOptions Опции запроса TSQ
   * @param out Поток для сохранения результата.
   * @throws IOException Ошибка ввода-вывода
   * @throws IllegalStateException Документ закрыт (был вызван метод close)
   * @throws CCX509NoActiveKeyException В контексте нет активного ключа подписи
   * @throws CCX509TimeStampException Ошибка при подаче запроса на время
   */
  void timestampDocument(final TimestampRequestOptions timestampRequestOptions,
          OutputStream out)
          throws IOException, IllegalStateException, CCX509NoActiveKeyException, CCX509TimeStampException;

  /**
   * Проверяет все подписи и возвращает результаты проверки.
   * 
   * @return Список результатов проверки каждой подписи.
   */
  List<PAdESVerificationResult> verifyAll();

  /**
   * Проверяет, есть ли к документу справочная информация для валидации документа.
   * 
   * @return true - документ содержит справочную информацию, false - если нет.
   */
  boolean hasValidationRelatedInfo();

}
