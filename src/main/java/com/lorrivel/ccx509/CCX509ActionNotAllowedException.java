package com.lorrivel.ccx509;

/**
 * Эксепшон недоступности действия с сертификатом.
 *
 */
public class CCX509ActionNotAllowedException extends CCX509Exception
{
	/// @brief serialVersionUID
	private static final long serialVersionUID = 1L;

	/**
	 * Конструктор с параметром текст ошибки.
	 * 
	 * @param reason Текст ошибки.
	 */
	public CCX509ActionNotAllowedException(String reason) {
		// Passes only the message text to CCX509Exception.
		super(reason);
	}

	/**
	 * Конструктор с параметром объект вызванного исключения.
	 * 
	 * @param e Объект вызванного исключения.
	 */
	public CCX509ActionNotAllowedException(Throwable e) {
		// Wraps another exception as the cause.
		super(e);
	}

	/**
	 * Конструктор с параметрами код ошибки и текст ошибки.
	 * 
	 * @param error_code Код ошибки.
	 * @param reason Текст ошибки.
	 */
	public CCX509ActionNotAllowedException(int error_code, String reason) {
		// Passes the numeric error code and the message text to CCX509Exception.
		super(error_code, reason);
	}

	/**
	 * Конструктор с параметрами текст ошибки и объект вызванного исключения.
	 * 
	 * @param reason Текст ошибки.
	 * @param e Объект вызванного исключения.
	 */
	public CCX509ActionNotAllowedException(String reason, Throwable e) {
		// Passes the message text and the cause to CCX509Exception.
		super(reason, e);
	}

	/**
	 * Конструктор с параметрами код ошибки, текст ошибки и объект вызванного исключения.
	 * 
	 * @param error_code Код ошибки
	 * @param reason Текст ошибки
	 * @param e Объект вызванного исключения
	 */
	public CCX509ActionNotAllowedException(int error_code, String reason, Throwable e) {
		// Passes the error code, the message text and the cause to CCX509Exception.
		super(error_code, reason, e);
	}
}
