package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

/**
 * Генерується, коли статус сертифіката невідомий.
 *
 */

public class CCX509UnknownCertificateStatusException extends CCX509CertificateNotValidException{

	/**
	 * This constant is fixed at 0, so it does not change when the class changes.
	 */
	private static final long serialVersionUID = 0L;
	
	/**
	 * @param certificate_context сертифікат.
	 * @param reason причина винятку.
	 */
	public CCX509UnknownCertificateStatusException(CCX509Certificate certificate_context, String reason){

		super(certificate_context, reason);

	}

	/**
	 * @param certificate_context сертифікат.
	 * @param causer причина винятку; її повідомлення стає повідомленням винятку.
	 */
	public CCX509UnknownCertificateStatusException(CCX509Certificate certificate_context, Throwable causer){

		// A null causer throws NullPointerException here before the superclass constructor runs.
		super(certificate_context, causer.getMessage(), causer);

	}

	/**
	 * @param certificate_context сертифікат.
	 * @param error_code код помилки.
	 * @param reason причина винятку.
	 */
	public CCX509UnknownCertificateStatusException(CCX509Certificate certificate_context, int error_code, String reason){

		super(certificate_context, reason);
		// error_code is inherited and assigned after the super call, overriding whatever default
		// the superclass set.
		this.error_code = error_code;

	}

	/**
	 * @param certificate_context сертифікат.
	 * @param reason причина винятку.
	 * @param obj причина винятку.
	 */
	public CCX509UnknownCertificateStatusException(CCX509Certificate certificate_context, String reason, Throwable obj){

		super(certificate_context, reason, obj);

	}

	/**
	 * @param certificate_context сертифікат
	 * @param error_code код помилки.
	 * @param reason причина винятку.
	 * @param obj причина винятку.
	 */
	public CCX509UnknownCertificateStatusException(CCX509Certificate certificate_context, int error_code, String reason, Throwable obj) {
		super(certificate_context, reason, obj);
		this.error_code = error_code;
	}

}
