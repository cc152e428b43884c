package com.lorrivel.DSTU4145Core;

/**
 * Exception to indicate that the parameter is not a correct irreducible
 * polynomial for DSTU 4145.
 *
 */
public class DSTUInvalidPolyException extends Exception
{
	private static final long serialVersionUID = -7863863154522582314L;

	/**
	 * Carries no message.
	 */
	public DSTUInvalidPolyException() {}

	/**
	 * Generates a exception object with specific text explanation.
	 *
	 *  It defines the circumstances that led to the generation of the exception.
	 */
	public DSTUInvalidPolyException(String s)
	{
		super(s);
	}
}
