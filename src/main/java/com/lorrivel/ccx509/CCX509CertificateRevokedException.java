package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509RevokedInfo;

/// @brief Эксепшон - сертификат аннулирован.
public class CCX509CertificateRevokedException extends CCX509CertificateNotValidException
{
	/// @brief svuid
	private static final long serialVersionUID = 1L;

	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param reason Причина отзыва сертификата.
	 */
	public CCX509CertificateRevokedException(CCX509Certificate cert, String reason) {
		// Without revocation info, the reason code is 0 and the revocation date is null.
		super(cert, reason);
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param info Информация об СОС.
	 */
	public CCX509CertificateRevokedException(CCX509Certificate cert, CCX509RevokedInfo info) {
		// Keeps the revocation reason and date for get_reason_code and get_revocation_date.
		super(cert, info);
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param reason Причина отзыва сертификата.
	 * @param obj Объект.
	 */
	public CCX509CertificateRevokedException(CCX509Certificate cert, String reason, Throwable obj) {
		// Also keeps the cause; revocation info stays null.
		super(cert, reason, obj);
	}
}
