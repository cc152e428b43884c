/*
 * Narrower load failure for a certificate that was not found; extending
 * CCX509CertificateLoadException lets existing load handlers also catch it, and each constructor
 * forwards to that parent.
 */
package com.lorrivel.ccx509;

/// @brief Серт не найден.
public class CCX509CertificateNotFoundException extends CCX509CertificateLoadException
{
	/// @brief svuid
	private static final long serialVersionUID = -7034344729631988574L;

	public CCX509CertificateNotFoundException(String s) {
		super(s);
	}

	public CCX509CertificateNotFoundException(int error_code, String s) {
		super(error_code, s);
	}

	public CCX509CertificateNotFoundException(String s, Throwable obj) {
		super(s, obj);
	}

	public CCX509CertificateNotFoundException(int error_code, String s, Throwable obj) {
		super(error_code, s, obj);
	}
}
