/*
 * Stub key medium that pairs in-memory byte-array I/O with a NullKeyContainer built from the
 * crypto config; it holds no private keys and reports the CCX509 container type.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.KeyContainerType;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

/**
 * Заглушка для носителя.
 */
public class NullKeyMedia extends KeyMediaBase
{
	public NullKeyMedia(CryptoConfig cryptoConfig)
	{
		super(new ByteArrayContainerIO(), new NullKeyContainer(cryptoConfig), "");
	}

	/**
	 * @return тип контейнера "CCX509"
	 */
	@Override
	public KeyContainerType getContainerType()
	{
		return KeyContainerType.CONTAINER_CCX509;
	}
}
