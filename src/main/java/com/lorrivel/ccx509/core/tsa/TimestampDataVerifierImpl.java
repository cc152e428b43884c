/*
 * Checks data against a time-stamp message imprint: the imprint's hash algorithm and hashed value
 * seed a digest verifier. Callers feed data through the update methods, and verify returns that
 * verifier's outcome. An unsupported algorithm surfaces from the constructor.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.TimestampDataVerifier;
import com.lorrivel.ccx509.core.crypto.digests.DigestVerifierImpl;
import com.lorrivel.ccx509.core.crypto.digests.HashVerifier;

import ply.bouncycastle.asn1.tsp.MessageImprint;

public class TimestampDataVerifierImpl implements TimestampDataVerifier {
	
	private HashVerifier hashVerifier;
	
	public TimestampDataVerifierImpl(MessageImprint messageImprint)
			throws CCX509UnsupportedAlgorithmException {
		hashVerifier = new DigestVerifierImpl(messageImprint.getHashAlgorithm(), messageImprint.getHashedMessage());
	}
	
	@Override
	public void update(byte[] data, int offset, int length) {
		hashVerifier.update(data, offset, length);
	}
	
	@Override
	public void update(byte[] data) {
		hashVerifier.update(data);
	}
	
	@Override
	public boolean verify() {
		return hashVerifier.verify();
	}
}
