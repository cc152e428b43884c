/*
 * Holds a private key's algorithm identifier, its key identifier and a flag saying whether the key
 * is local, exposed through MediaPrivateKeyInfo.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.MediaPrivateKeyInfo;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class MediaPrivateKey implements MediaPrivateKeyInfo {

	private AlgorithmIdentifier algId;
	private KeyIdentifier keyId;
	private final boolean localKey;

	public MediaPrivateKey(AlgorithmIdentifier algId, KeyIdentifier keyId, 
			boolean localKey) {

		this.algId = algId;
		this.keyId = keyId;
		this.localKey = localKey;
	}

	public AlgorithmIdentifier getAlgId() {
		return algId;
	}

	public KeyIdentifier getKeyId() {
		return keyId;
	}

	public final boolean isLocal() {
		return localKey;
	}

	@Override
	public int hashCode() {
		// The hash depends only on keyId, which must be non-null here.
		return keyId.hashCode();
	}

	@Override
	public String toString() {
		// Prints the algorithm OID in dotted form; algId must be non-null.
		return String.format("algId=%s keyId=%s", 
				algId.getAlgorithm().getId(), keyId);
	}
	
}
