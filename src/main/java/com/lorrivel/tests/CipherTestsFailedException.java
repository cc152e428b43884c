/*
 * Unchecked exception thrown when a built-in cryptographic self-test fails; its four constructors
 * pass the message and cause straight to RuntimeException.
 */
package com.lorrivel.tests;

public class CipherTestsFailedException extends RuntimeException {
	static final long serialVersionUID = 7564456782091495482L;
	
	public CipherTestsFailedException() {
		super();
	}
	  
	public CipherTestsFailedException(String message) {
		super(message);
	}
	  
	public CipherTestsFailedException(Throwable cause) {
		super(cause);
	}
	  
	public CipherTestsFailedException(String message, Throwable cause) {
		super(message, cause);
	}	
}
