/*
 * Holds a public key and its key identifier as a pair of final references, the result type of
 * asymmetric key generation; toString prints the id and the key's encoding as hex.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.security.PublicKey;

public class PublicKeyWithKeyId
{
	protected final PublicKey pubKey;
	protected final KeyIdentifier keyId;

	public PublicKeyWithKeyId(PublicKey pubKey, KeyIdentifier keyId)
	{
		this.pubKey = pubKey;
		this.keyId = keyId;
	}

	/**
	 * @invariant != null
	 */
	public PublicKey getPubKey()
	{
		return pubKey;
	}

	/**
	 * @invariant != null
	 */
	public KeyIdentifier getKeyId()
	{
		return keyId;
	}

	@Override
	public String toString()
	{
		// Both fields are dereferenced here, so a pair built with a null key or id throws
		// NullPointerException.
		String s = String.format("keyId=%s der=%s", keyId.toString(), DSTUUtils.toHex(pubKey.getEncoded()));
		return s;
	}
}
