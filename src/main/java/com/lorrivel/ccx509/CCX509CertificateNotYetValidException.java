package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509RevokedInfo;

/// @brief Исключение. Сертификат ещё не является действительным.
public class CCX509CertificateNotYetValidException extends CCX509CertificateNotValidException
{
	/// @brief svuid
	private static final long serialVersionUID = -5219386398449455323L;

	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param reason Причина.
	 */
	public CCX509CertificateNotYetValidException(CCX509Certificate cert, String reason) {
		// Stores the certificate and reason in the parent; no revocation info is attached.
		super(cert, reason);
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param info Информация об СОС.
	 */
	public CCX509CertificateNotYetValidException(CCX509Certificate cert, CCX509RevokedInfo info) {
		// The message is built from info and the certificate; info must not be null.
		super(cert, info);
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param reason Причина.
	 * @param obj Объект.
	 */
	public CCX509CertificateNotYetValidException(CCX509Certificate cert, String reason, Throwable obj) {
		// Also keeps the causing exception.
		super(cert, reason, obj);
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param obj Объект.
	 */
	public CCX509CertificateNotYetValidException(CCX509Certificate cert, Throwable obj) {
		// Only the cause supplies the message.
		super(cert, obj);
	}
}
