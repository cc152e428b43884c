package com.lorrivel.DSTU4145Core;

/**
 * Exception to indicate that the system parameters for DSTU 4145 are
 * not correct.
 *
 */
public class DSTUInvalidDomainParamsException extends Exception
{
	private static final long serialVersionUID = -6002031997529358063L;

	/**
	 * Carries no message.
	 */
	public DSTUInvalidDomainParamsException() {}

	/**
	 * Generates a exception object with specific text explanation.
	 *
	 *  It defines the circumstances that led to the generation of the exception.
	 */
	public DSTUInvalidDomainParamsException(String s)
	{
		super(s);
	}
}
