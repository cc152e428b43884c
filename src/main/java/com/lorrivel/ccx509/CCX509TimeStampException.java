/*
 * Signals a timestamp failure. Each of its three constructors passes the reason, the cause or both
 * straight to CCX509Exception.
 */
package com.lorrivel.ccx509;

public class CCX509TimeStampException extends CCX509Exception
{

  private static final long serialVersionUID = 1L;

  public CCX509TimeStampException(String reason)
  {
    super(reason);
  }

  public CCX509TimeStampException(String reason, Throwable obj)
  {
    super(reason, obj);
  }

  public CCX509TimeStampException(Throwable e)
  {
    super(e);
  }

}
