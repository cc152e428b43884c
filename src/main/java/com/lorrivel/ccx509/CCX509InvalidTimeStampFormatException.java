/*
 * Format error for time stamps, raised as a CCX509TimeStampException so its handlers catch it;
 * both constructors pass their arguments straight up.
 */
package com.lorrivel.ccx509;

public class CCX509InvalidTimeStampFormatException extends
		CCX509TimeStampException
{
	private static final long serialVersionUID = 1L;

    /**
     * Конструктор
     * @param reason сообщение с комментарием
     */
	public CCX509InvalidTimeStampFormatException(String reason)
	{
		super(reason);
	}

	public CCX509InvalidTimeStampFormatException(String reason,
												 Throwable e)
	{
    	 super(reason, e);
    }
	   
}
