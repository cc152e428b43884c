package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;

/**
 * PKCS#12 object location, that contains a decrypted private key with its id.
 */
public class PrivateKeyWithLocation extends PfxObjectLocation
{
	/**
	 * The key together with its id. The inherited location names the SafeContents and bag that
	 * hold it, and both are null when the key is not yet written.
	 */
	protected PrivateKeyWithId privateKey;

	/**
	 * Create new location.
	 * @param owningSafeContents SafeContents that holds the key, or null.
	 * @param owningSafeBag SafeBag that holds the key, or null.
	 * @param privateKey Private key with its id.
	 */
	public PrivateKeyWithLocation( SafeContents owningSafeContents, SafeBag owningSafeBag, PrivateKeyWithId privateKey )
	{
		super( owningSafeContents, owningSafeBag );
		this.privateKey = privateKey;
	}

	public PrivateKeyWithId getPrivateKey()
	{
		return privateKey;
	}
}
