package com.lorrivel.ccx509.pades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.utils.ByteRange;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;

/**
 * Интерфейс для получения информации о подписи, находящейся в поле
 * PDF-документа.
 */
public interface PAdESSignatureFieldInfo {

    /**
     * Возвращает имя поля подписи.
	 *
	 * @return Имя поля подписи.
     */
    String getFieldName();

    /**
     * Возвращает координаты графической отметки подписи.
	 *
	 * @return Координаты графической отметки.
     */
    Rectangle2D getRect();

    /**
     * Проверяет, пусто ли это поле.
	 *
	 * @return True, если поле пусто.
     */
    boolean isEmpty();

    /**
     * Узнаёт, содержит ли поле отметку о подписи.
	 *
	 * @return True, если поле содержит отметку о подписи.
     */
    boolean isSignature();

    /**
     * Узнаёт, содержит ли поле отметку времени.
	 *
	 * @return True, если поле содержит отметку времени.
     */
    boolean isTimeStamp();

    /**
     * Возвращает массив, описывающий защищаемый подписью диапазон.
	 *
	 * @return Массив, описывающий защищаемый диапазон.
     */
    int[] getProtectedRange();

    /**
     * Возвращает время подписания.
	 *
	 * @return Время подписания.
     */
    Date getSigningTime();

    /**
     * Возвращает картинку поля подписи.
	 *
	 * @return Картинка поля подписи.
     */
    BufferedImage getVisualSignature();

    /**
     * Получение подписи из поля подписи.
	 *
	 * @return The signature.
	 * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException
     */
    SignedDocument getSignature() throws CCX509InvalidSignatureFormatException;

    /**
     * Получение ОТ из поля подписи.
	 *
	 * @return ОТ.
	 * @throws com.lorrivel.ccx509.CCX509TimeStampException
     */
    CCX509Timestamp getTimeStamp() throws CCX509TimeStampException;

    /**
     * Возвращает диапазон байт ревизии, к которой относится подпись.
	 *
	 * @return Диапазон байт ревизии, к которой относится подпись.
     */
    ByteRange getsignedDocRevisionRange();

    /**
     * Возвращает источник ревизии, к которой относится подпись.
	 *
	 * @return Источник ревизии, к которой относится подпись.
	 * @throws java.io.IOException
     */
    PDFSource getSignedDocRevisionSource() throws IOException;

    /**
     * Возвращает поток подписанных данных.
	 *
	 * @return Поток подписанных данных.
	 * @throws java.io.IOException
     */
    InputStream getSignedContentStream() throws IOException;

    /**
     * Аналогично {@link #getSignatureLevel()}, но параметры проверки
     * задаются явно.
	 *
	 * @param checkRevocation Проверять ли статус отзыва сертификатов.
	 * @param trustedSources Список доверенных источников.
     * @return the signature level
	 * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException
	 * @throws com.lorrivel.ccx509.CCX509TimeStampException
     */
    SignatureLevel getSignatureLevel(boolean checkRevocation, Collection<String> trustedSources) throws CCX509InvalidSignatureFormatException, CCX509TimeStampException;

    /**
     * Возвращает уровень данной подписи.
	 *
	 * @return Уровень данной подписи.
	 * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException
	 * @throws com.lorrivel.ccx509.CCX509TimeStampException
     */
    SignatureLevel getSignatureLevel() throws CCX509InvalidSignatureFormatException, CCX509TimeStampException;

}
