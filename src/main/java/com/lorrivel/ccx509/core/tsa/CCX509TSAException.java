/*
 * Time-stamp exception subtype for failures in talking to a TSA server, built from reason text and
 * optionally a wrapped cause.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509TimeStampException;

public class CCX509TSAException extends CCX509TimeStampException
{
	private static final long serialVersionUID = 1L;

	public CCX509TSAException(String reason)
	{
		super(reason);
	}

   public CCX509TSAException(String reason, Throwable cause)
   {
      super(reason, cause);
   }
}
