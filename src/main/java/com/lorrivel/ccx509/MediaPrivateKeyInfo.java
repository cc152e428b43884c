/*
 * Describes a private key on media: whether it is local, its identifier and its algorithm.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public interface MediaPrivateKeyInfo {

	public boolean isLocal();
	
	public KeyIdentifier getKeyId();
	
	public AlgorithmIdentifier getAlgId();
	
}
