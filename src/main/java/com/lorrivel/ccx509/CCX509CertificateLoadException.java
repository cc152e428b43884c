/*
 * Signals a certificate load failure; each constructor only forwards its message, error code and
 * cause to CCX509Exception, so callers pick the form matching what they know.
 */
package com.lorrivel.ccx509;

public class CCX509CertificateLoadException extends CCX509Exception
{
	/// @brief svuid
	private static final long serialVersionUID = 3770533367767228770L;

	public CCX509CertificateLoadException(String s) {
		super(s);
	}

	public CCX509CertificateLoadException(int error_code, String s) {
		super(error_code, s);
	}

	public CCX509CertificateLoadException(String s, Throwable obj) {
		super(s, obj);
	}

	public CCX509CertificateLoadException(Throwable obj) {
		super(obj);
	}

	public CCX509CertificateLoadException(int error_code, String s,	Throwable obj) {
		super(error_code, s, obj);
	}
}
