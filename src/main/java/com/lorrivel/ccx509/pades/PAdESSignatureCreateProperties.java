package com.lorrivel.ccx509.pades;

import com.lorrivel.ccx509.CCX509InvalidFormatException;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Содержит информацию о параметрах цифровой подписи сообщения.
 *
 */
public class PAdESSignatureCreateProperties {
    /**
     * A null field name together with a null rectangle is allowed only when there is no visible
     * image.
     */
    private final String signatureFieldName;
    private final Rectangle2D visibleSigRect;
    /** Изображение видимой подписи. */
    private final BufferedImage visibleSignature;
    /** Номер страницы документа. */
    private final int pageNum;
    /** Коэффициент увеличения изображения, в %. */
    private final int zoom;
    /** Строка с указанием причины подписи. */
    private final String reason;

    /**
     * Конструктор.
     * 
     * @param pageNum Номер страницы документа
     * @param sigFieldName Имя поля подписи
     * @param visbleSigRect Прямоугольник размещения видимой подписи
     * @param visibleSignature Изображение видимой подписи
     * @param zoom Коэффициент увеличения изображения
     * @param reason Строка с указанием причины подписи
     */
    PAdESSignatureCreateProperties(int pageNum, 
                                   final String sigFieldName, 
                                   final Rectangle2D visbleSigRect, 
                                   final BufferedImage visibleSignature, 
                                   int zoom, 
                                   final String reason) {
        this.pageNum = pageNum;
        this.signatureFieldName = sigFieldName;
        this.visibleSigRect = visbleSigRect;
        this.zoom = zoom;
        this.reason = reason;
        this.visibleSignature = visibleSignature;
    }
    
    /**
     * Возвращает номер страницы документа, на которой будет расположена видимая подпись.
     * @return the pageNum
     */
    public int getPageNum() {
        return pageNum;
    }
    
    /**
     * @return Имя поля подписи
     */
    public String getSigFieldName() {
        return signatureFieldName;
    }
    
    /**
     * @return Прямоугольник размещения видимой подписи
     */
    public Rectangle2D getVisibleSigRect() {
        return visibleSigRect;
    }

    /**
     * Возвращает изображение видимой подписи.
     * @return Изображение видимой подписи.
     */
    public BufferedImage getVisibleSignature() {
        return visibleSignature;
    }
    
    /**
     * Возвращает коэффициент увеличения изображения видимой подписи в процентах.
     * @return the zoom
     */
    public int getZoom() {
        return zoom;
    }

    /**
     * @return the reason
     */
    public String getReason() {
        return reason;
    }
    
    /**
     * @return Фабрика для создания объекта параметров цифровой подписи.
     */
    public static final Builder getBuilder(){
        return new Builder();
    }

    public static class Builder {
        private int pageNum;
        private String signatureFieldName;
        private Rectangle2D visibleSigRect;
        private BufferedImage visibleSignature;
        /**
         * A zoom of 0 is the value used unless it is set; this builder has no zoom setter.
         */
        private int zoom = 0;
        private String sigReason;
        
        /**
         * Конструктор по-умолчанию
         */
        Builder(){
        }
        
        /**
         * Устанавливает номер страницы документа, на которой будет размещена видимая подпись.
         * @param pageNum Номер страницы.
         * @return Фабрика.
         */
        public Builder setPageNum(int pageNum) {
            this.pageNum = pageNum;
            return this;
        }

        /**
         * Задает имя поля подписи.
         * @param signatureFieldName Имя поля подписи
         * @return Фабрика
         */
        public Builder setSigFieldName(final String signatureFieldName) {
            this.signatureFieldName = signatureFieldName;
            return this;
        }

        /**
         * Задает координаты прямоугольника, в котором помещается видимая подпись
         * @param visibleSigRect Прямоугольник размещения видимой подписи
         * @return Фабрика
         */
        public Builder setVisibleSigRect(final Rectangle2D visibleSigRect) {
            this.visibleSigRect = visibleSigRect;
            return this;
        }

        /**
         * Задает изображение видимой подписи.
         * Тип изображения определяется утилитой ImageIO автоматически.
         * @param visibleSigImage Байтовое представление изображения видимой ЦП
         * @return Фабрика
         * @throws CCX509InvalidFormatException Ошибка чтения изображения
         */
        public Builder setVisibleSigImage(final byte[] visibleSigImage) throws CCX509InvalidFormatException {
            if (null != visibleSigImage) {
                try {
                    // ImageIO.read returns null for bytes that no installed reader recognises, so
                    // that case is checked separately from IOException.
                    this.visibleSignature = ImageIO.read(new ByteArrayInputStream(visibleSigImage));
                    if (null == this.visibleSignature) {
                        throw new CCX509InvalidFormatException("Помилка у форматі зображення видимого підпису.");
                    }
                } catch (IOException e) {
                    throw new CCX509InvalidFormatException("Помилка у форматі зображення видимого підпису: " + e.getLocalizedMessage(), e);
                }
            } else {
                // Passing null clears any image set earlier, which makes the signature invisible.
                this.visibleSignature = null;
            }
            return this;
        }
        
        /**
         * Задает изображение видимой подписи
         * @param visibleSignature Изображение видимой подписи
         * @return Фабрика
         */
        public Builder setVisibleSigImage(final BufferedImage visibleSignature) {
            this.visibleSignature = visibleSignature;
            return this;
        }
        
        /**
         * Задает параметр подписи /Reason - причину подписи - краткое сообщение о цели подписи документа
         * 
         * @param reason Причина подписи.
         * @return Фабрика
         */
        public Builder setReason(final String reason) {
            this.sigReason = reason;
            return this;
        }
        
        /**
         * Создает объект параметров цифровой подписи.
         * 
         * @return Объект параметров цифровой подписи
         * @throws IllegalStateException Ошибка параметров
         */
        public PAdESSignatureCreateProperties build() throws IllegalStateException {
            // A visible image needs somewhere to go: either an existing field name or a rectangle.
            // An invisible signature needs neither.
            if ((null != visibleSignature) && (null == signatureFieldName) && (null == visibleSigRect)) {
                throw new IllegalStateException(
                        "Для видимого підпису необхідно вказати або існуюче поле підпису або координати."
                );
            }
            
            return new PAdESSignatureCreateProperties(
                    pageNum, 
                    signatureFieldName, 
                    visibleSigRect, 
                    visibleSignature, 
                    zoom, 
                    sigReason);
        }
    }
}
