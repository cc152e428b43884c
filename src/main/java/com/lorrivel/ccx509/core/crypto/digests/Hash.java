/*
 * Adds whole-array update, allocating doFinal, block length and the digest's algorithm identifier
 * to ExtendedDigest.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.ExtendedDigest;

public interface Hash
	extends  ExtendedDigest
{
	int getBlockLength();
	void update(byte[] data);
	byte[] doFinal();
	AlgorithmIdentifier getAlgId();
}
