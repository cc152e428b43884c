/*
 * Unchecked exception outside the CCX509Exception hierarchy, so it carries no error_code; its four
 * constructors mirror RuntimeException.
 */
package com.lorrivel.ccx509;

public class CCX509RuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CCX509RuntimeException() {
		super();
	}

	public CCX509RuntimeException(String arg0) {
		super(arg0);
	}

	public CCX509RuntimeException(Throwable arg0) {
		super(arg0);
	}

	public CCX509RuntimeException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
