package com.lorrivel.ccx509;

/// @brief Эксепшон загрузки СОС.
public class CCX509CRLLoadException extends CCX509Exception
{
	/// @brief SVUID
	private static final long serialVersionUID = 1L;
	
	/// @brief Адрес.
	private final String url;
	
	/**
	 * @brief Конструктор.
	 * @param reason Причина ошибки.
	 * @param url Адрес.
	 */
	public CCX509CRLLoadException(String reason, String url) {
		// The URL is kept alongside the message so callers can report which address failed to
		// load.
		super(reason);
		this.url = url;
	}
	/**
	 * @brief Конструктор.
	 * @param reason Причина ошибки.
	 * @param url Адрес.
	 * @param obj объект.
	 */
	public CCX509CRLLoadException(String reason, String url, Throwable obj) {
		super(reason, obj);
		this.url = url;
	}
	
	/**
	 * @brief Получить адрес.
	 * @return Адрес.
	 */
	public String getUrl() {
		// May be null if the caller passed null.
		return url;
	}
}
