/*
 * Key media over a CCX509 key container, with all container, provider and password handling
 * inherited from KeyMediaBase.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.KeyContainerType;

public class CipherKeyMedia extends KeyMediaBase
{
	
	public CipherKeyMedia(CCX509KeyContainerIO containerIO, KeyMediaProvider provider, String password) 
	{
		super(containerIO, provider, password);
	}
	
	@Override
	public KeyContainerType getContainerType()
	{
		return KeyContainerType.CONTAINER_CCX509;
	}
}
