package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

/// @brief Эксепшон просрочки сертификата.
public class CCX509CertificateExpiredException extends CCX509CertificateNotValidException
{
	/// @brief CCX509CertificateExpiredException serialVersionUID
	private static final long serialVersionUID = 2377801181063102217L;

	/**
	 * @brief Конструктор.
	 * @param cert Сертификат открытого ключа.
	 * @param reason Причина просрочки сертификата.
	 */
	public CCX509CertificateExpiredException(CCX509Certificate cert, String reason) {
		// Passes the certificate and reason on; no revocation info is set, so the reason code is
		// 0.
		super(cert, reason);
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Сертификат открытого ключа.
	 * @param reason Причина просрочки сертификата.
	 * @param obj Причина (исключение).
	 */
	public CCX509CertificateExpiredException(CCX509Certificate cert, String reason, Throwable obj) {
		// Also keeps the causing exception.
		super(cert, reason, obj);
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Сертификат открытого ключа.
	 * @param obj Причина (исключение).
	 */
	public CCX509CertificateExpiredException(CCX509Certificate cert, Throwable obj) {
		// Only the cause supplies the message.
		super(cert, obj);
	}
}
