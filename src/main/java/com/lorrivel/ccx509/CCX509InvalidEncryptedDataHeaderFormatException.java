package com.lorrivel.ccx509;

/**
 * ОШИБКА ПРИ ПАРСИНГЕ ЗАГОЛОВКА ЗАШИФРОВАННЫХ ДАННЫХ
 */
public class CCX509InvalidEncryptedDataHeaderFormatException extends CCX509Exception
{
	private static final long serialVersionUID = 1L;

    /**
     * Конструктор
     * @param reason сообщение с описанием
     */
    public CCX509InvalidEncryptedDataHeaderFormatException(String reason)
    {
        // Subclass of the base exception, not of the format exception, so format handlers do not
        // catch it.
        super(reason);
    }
    
}
