package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.x509.rest.common.core.task.IDsEmbedTimestampVerifyResult;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;

import java.math.BigInteger;
import java.util.Date;
import java.util.Optional;

/**
 * Клас DsEmbedTimestampVerifyResult - допоміжний клас для опису результатів перевірки електронної позначки часу. Клас є службовим і у зовнішній світ
 * не експортується.
 * 
 */
class DsEmbedTimestampVerifyResult implements IDsEmbedTimestampVerifyResult
{
    /**
     * Дата/час створення ел. позначки часу
     */
    private final Date createdDateTime;

    /**
     * Позначка дійсності (результат перевірки ел. підпису позначки)
     */
    private boolean isValid;

    /**
     * Помилка в процесі перевірки позначки
     */
    private boolean isFailure;

    /**
     * Серійний номер сертифікату TSA, яким підписано позначку
     */
    private BigInteger tsaCertificateSerialNumber;

    /**
     * Конструктор
     * 
     * @param aTimestamp
     *            п-ка на об'єкт, що описує позначку часу
     * @param forceVerify
     *            true, якщо необхідно виконувати перевірку цілісності позначки на коректність її ел. підпису
     */
    public DsEmbedTimestampVerifyResult(CCX509Timestamp aTimestamp, boolean forceVerify)
    {
        createdDateTime = aTimestamp.getTime(); // дата/час створення
        try
        {
            // With forceVerify false the signature is not checked and the mark counts as valid;
            // only an exception from the library makes it invalid.
            isValid = forceVerify ? aTimestamp.verifySignature() : true; // перевірка позначки
            isFailure = false;
            // If this lookup throws, the catch below marks the whole mark as a failure even when
            // the signature itself verified.
            tsaCertificateSerialNumber = aTimestamp.getSignerInfo().get_signing_certificate_info().get_subject_serial_number(); // инфа по
                                                                                                                                // TSA-сертифікату
        }
        catch (CCX509Exception aE)
        {
            // A failure in verification or in reading the signer leaves isValid false and
            // isFailure true; the creation time is already set above.
            LoggerHelper.getLogger().error("Помилка в процесі перевірки електронної позначки часу.", aE);
            isValid = false;
            isFailure = true;
        }

        try
        {
            // The serial number is read again apart from verification, so a failed check can still
            // report which TSA certificate signed the mark; a failure here is only logged and
            // leaves the serial null.
            tsaCertificateSerialNumber = aTimestamp.getSignerInfo().get_signing_certificate_info().get_subject_serial_number(); // инфа по
                                                                                                                                // TSA-сертифікату
                                                                                                                                // (повторно,
                                                                                                                                // бо вище)
        }
        catch (CCX509Exception aE)
        {
            LoggerHelper.getLogger().error("Помилка в процесі отримання сертифікату серверу позначок часу (TSA).", aE);
        }
    }

    @Override
    public Date getCreatedDateTime()
    {
        return createdDateTime;
    }

    @Override
    public boolean isValid()
    {
        return isValid;
    }

    @Override
    public boolean isFailure()
    {
        return isFailure;
    }

    @Override
    public Optional<BigInteger> getTsaCertificateSerialNumber()
    {
        // The serial stays null when both reads failed, so callers get an empty Optional.
        return Optional.ofNullable(tsaCertificateSerialNumber);
    }

}
