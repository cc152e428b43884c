package com.lorrivel.ccx509;

import java.util.Date;

/**
 * Provides the time of a timestamp.
 *
 */
public interface CCX509TimestampInfo {

	
	/**
	 * Returns the time of the timestamp.
	 * 
	 * @return the timestamp time
	 */
	public Date getTime();
	
}
