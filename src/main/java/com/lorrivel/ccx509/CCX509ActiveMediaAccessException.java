package com.lorrivel.ccx509;

/**
 * Эксепшон - не удалось получить доступ к носителю ключа.
 *
 */
public class CCX509ActiveMediaAccessException extends CCX509KeyContainerException
{
	/// @brief CCX509ActiveMediaAccessException serialVersionUID
	private static final long serialVersionUID = 7008075366038873872L;

	/**
	 * Conctructor.
	 * 
	 * @param reason Описание ошибки.
	 */
	public CCX509ActiveMediaAccessException(String reason) {
		// Passes the reason to CCX509KeyContainerException.
		super(reason);
	}

	/**
	 * Conctructor.
	 * 
	 * @param e Объект.
	 */
	public CCX509ActiveMediaAccessException(Throwable e) {
		// Wraps the cause without adding a message.
		super(e);
	}

	/**
	 * Conctructor.
	 * 
	 * @param error_code Код ошибки.
	 * @param reason Описание ошибки.
	 */
	public CCX509ActiveMediaAccessException(int error_code, String reason) {
		// Passes the error code and the reason to CCX509KeyContainerException.
		super(error_code, reason);
	}

	/**
	 * Conctructor.
	 * 
	 * @param reason Описание ошибки.
	 * @param obj Объект.
	 */
	public CCX509ActiveMediaAccessException(String reason, Throwable obj) {
		// Passes the reason and the cause to CCX509KeyContainerException.
		super(reason, obj);
	}

	/**
	 * Conctructor.
	 * 
	 * @param error_code Код ошибки.
	 * @param reason Описание ошибки.
	 * @param obj Объект.
	 */
	public CCX509ActiveMediaAccessException(int error_code, String reason, Throwable obj) {
		// Passes the error code, the reason and the cause to CCX509KeyContainerException.
		super(error_code, reason, obj);
	}
}
