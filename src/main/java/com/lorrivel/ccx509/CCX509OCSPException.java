/*
 * Checked OCSP error built from a message, optionally with a cause; error_code stays 0.
 */
package com.lorrivel.ccx509;

public class CCX509OCSPException extends CCX509Exception
{
	private static final long serialVersionUID = 1L;

	public CCX509OCSPException(String reason)
    {
        super(reason);
    }

    public CCX509OCSPException(String reason, Throwable obj) {
        super(reason, obj);
    }

}
