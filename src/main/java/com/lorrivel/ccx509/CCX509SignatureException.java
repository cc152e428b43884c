/*
 * Signals a signature failure as a CCX509Exception. Each constructor only forwards its reason,
 * cause and optional integer error code to the matching superclass constructor, adding no state or
 * logic of its own.
 */
package com.lorrivel.ccx509;

public class CCX509SignatureException extends CCX509Exception {

	private static final long serialVersionUID = 3583435672150155797L;

	/**
	 * Construct a new exception.
	 *
	 * @param reason   Reason generating the exception
	 */
	public CCX509SignatureException( final String reason ) {
		super( reason );
	}
    
    public CCX509SignatureException(Throwable e) {
		super(e);
	}
    
    public CCX509SignatureException(int error_code, String reason) {
		super(error_code, reason);
	}

    public CCX509SignatureException(String reason, Throwable obj) {
		super(reason, obj);
	}
    
    public CCX509SignatureException(int error_code, String reason, Throwable obj) {
		super(error_code, reason, obj);
	}
}
