package com.lorrivel.ccx509.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidTimeStampFormatException;
import com.lorrivel.ccx509.CCX509Timestamp;

import java.io.IOException;

/**
 * A time stamp entry. It shares reference checks and file access with signatures through
 * AsicECAdESeal; verify takes no options and can fail on the stamp's own certificate.
 */
public interface AsicECAdESTimeStamp extends AsicECAdESeal {

   /**
     * Повертає маркер часу контейнера
     * @return маркер часу
     * @throws CCX509InvalidTimeStampFormatException помилка у форматі маркера часу
     */
    CCX509Timestamp getTimeStamp() throws CCX509InvalidTimeStampFormatException;

    /**
     * Проведення перевірки коректності маркера часу
     * @return результат перевірки тайм штампа
     * @throws IOException помилка вводу
     * @throws CCX509CertificateNotFoundException не вдалося знайти сертифікат у маркері часу
     * @throws CCX509CertificateLoadException    сертифікат не вдалося завантажити
     * @throws CCX509CertificateNotValidException    сертифікат не дійсний або протермінований
     * @throws CCX509Exception                   загальна помилка
     */
    boolean verify() throws IOException, CCX509CertificateNotFoundException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, CCX509Exception;
}
