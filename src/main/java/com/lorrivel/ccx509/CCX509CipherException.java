/*
 * Checked exception for cipher failures; both constructors pass straight to CCX509Exception, so
 * error_code stays 0.
 */
package com.lorrivel.ccx509;

/**
 * Исключение, связанное с ошибками шифрования
 * */
public class CCX509CipherException extends CCX509Exception {

	private static final long serialVersionUID = 1L;

	public CCX509CipherException(String message) {
		super(message);
	}
	
    public CCX509CipherException(String message, Throwable e) {
       super(message, e);
   }
	
	

}
