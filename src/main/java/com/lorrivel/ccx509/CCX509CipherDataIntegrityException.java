package com.lorrivel.ccx509;

/**
 * ОШИБКА ЦЕЛОСТНОСТИ ЗАШИФРОВАННЫХ ДАННЫХ
 */

public class CCX509CipherDataIntegrityException extends CCX509CipherException
{

	/**
	 * Subclass of the cipher exception, so handlers of CCX509CipherException also catch integrity
	 * failures.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Конструктор
	 * @param msg - сообщение с комментарием
	 */
    public CCX509CipherDataIntegrityException(String msg)
    {
        super(msg);
    }
    /**
     * Конструктор
     * @param msg - сообщение с комментарием
     * @param e - причина
     */
	public CCX509CipherDataIntegrityException(String msg, Throwable e) {
		super(msg, e);
	}
}
