package com.lorrivel.ccx509;

/**
 * НЕКОРРЕКТНАЯ ЭЛЕКТРОННАЯ ПОДПИСЬ
 */

public class CCX509InvalidSignatureException extends CCX509Exception
{
	/**
	 * This covers a signature that fails verification; a signature that cannot be parsed uses the
	 * signature format exception.
	 */
	private static final long serialVersionUID = 1L;


    /**
     * Конструктор
     * @param reason - сообщение с комментарием
     */
    public CCX509InvalidSignatureException(String reason)
    {
        super(reason);
    }

    /**
     * Конструктор
     * @param e - причина
     */
    public CCX509InvalidSignatureException(Throwable e)
    {
        super(e);
    }

    public CCX509InvalidSignatureException(String reason, Throwable obj) {
        super(reason, obj);
    }
    
}
