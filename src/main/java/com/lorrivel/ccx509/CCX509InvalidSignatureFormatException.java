package com.lorrivel.ccx509;

/**
 * ОШИБКА ПРИ ПАРСИНГЕ ЭЛЕКТРОННОЙ ПОДПИСИ
 */

public class CCX509InvalidSignatureFormatException extends
		CCX509InvalidFormatException
{
	/**
	 * Extends the format exception, so a general format handler also catches signature parsing
	 * errors.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Конструктор
     * @param reason сообщение с комментарием
     */
    public CCX509InvalidSignatureFormatException(String reason)
    {
        super(reason);
    }

    public CCX509InvalidSignatureFormatException(String reason, Throwable e) {
        super(reason, e);
    }

    /**
     * Конструктор
     * @param e причина
     */
	public CCX509InvalidSignatureFormatException(Throwable e)
    {
        super(e);
    }

}
