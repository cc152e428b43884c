/*
 * Collects data through update calls, then gives a boolean verification result.
 */
package com.lorrivel.ccx509.core.crypto.digests;

public interface HashVerifier
{
	void update(byte[] data, int offset, int length);
	void update(byte[] data);
	boolean verify();
}
