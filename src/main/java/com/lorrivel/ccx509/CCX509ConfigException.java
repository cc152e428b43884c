/*
 * Checked configuration error with the same five constructors as CCX509Exception, each delegating
 * unchanged.
 */
package com.lorrivel.ccx509;

public class CCX509ConfigException extends CCX509Exception {

	
	private static final long serialVersionUID = 1L;


	public CCX509ConfigException(String s) {
        super(s);
	    }

	    /**
	     * Only this form and the three-argument one set error_code; the others leave it at 0.
	     */
	    public CCX509ConfigException(int error_code, String s) {
	        super(error_code, s);
	    }

	    public CCX509ConfigException(String s, Throwable obj) {
	        super(s, obj);
	    }

	    public CCX509ConfigException(Throwable e) {
	        super(e);
	    }

	    public CCX509ConfigException(int error_code, String s, Throwable obj) {
	        super(error_code, s, obj);
	    }

}
