package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;

/**
 * PKCS#12 object location, that contains a private key that could not be indexed by its id.
 */
public class PrivateKeyInfoWithLocation extends PfxObjectLocation
{
	/**
	 * The key is held as a PrivateKeyInfo because no id could be attached to it. The inherited
	 * location still lets its bag be moved or removed.
	 */
	protected PrivateKeyInfo privateKeyInfo;

	/**
	 * Create new location.
	 * @param privateKeyInfo Private key.
	 * @param owningSafeContents SafeContents that holds the key, or null.
	 * @param owningSafeBag SafeBag that holds the key, or null.
	 */
	public PrivateKeyInfoWithLocation( PrivateKeyInfo privateKeyInfo, SafeContents owningSafeContents, SafeBag owningSafeBag )
	{
		super( owningSafeContents, owningSafeBag );
		this.privateKeyInfo = privateKeyInfo;
	}

	public PrivateKeyInfo getPrivateKeyInfo()
	{
		return privateKeyInfo;
	}
}
