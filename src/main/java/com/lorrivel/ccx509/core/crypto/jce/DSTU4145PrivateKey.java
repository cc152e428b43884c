/*
 * Provides a JCE PrivateKey for DSTU 4145 whose state is one DSTU4145PrivateKeySpec. Each
 * constructor and getInstance only builds or stores that spec. getEncoded passes through to the
 * spec's PrivateKeyInfo encoding.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

public final class DSTU4145PrivateKey implements PrivateKey, DSTU4145Key {

	private static final long serialVersionUID = 2617202965604376361L;
	
	protected DSTU4145PrivateKeySpec spec;
	
	public DSTU4145PrivateKey( DSTU4145AlgorithmParameterSpec params, byte[] prikey_bytes ) throws InvalidKeyException {
		spec = new DSTU4145PrivateKeySpec( params, prikey_bytes );
	}
	
	public DSTU4145PrivateKey( DSTUPrivateKey pri_key ) {
		spec = new DSTU4145PrivateKeySpec(pri_key);
	}
	
	public DSTU4145PrivateKey( DSTU4145PrivateKeySpec spec ) {
		this.spec = spec;
	}
	
	public static DSTU4145PrivateKey getInstance( byte[] bytes ) throws IOException {
		DSTU4145PrivateKeySpec spec;
		spec = DSTU4145PrivateKeySpec.getInstance(bytes);
		return new DSTU4145PrivateKey( spec );
	}
	
	public DSTU4145PrivateKeySpec getSpec() {
		return this.spec;
	}
	
	@Override
	public String getAlgorithm() {
		return "DSTU4145";
	}

	@Override
	public byte[] getEncoded() {
		// The PrivateKey interface cannot throw checked exceptions, so an IOException from
		// encoding is rethrown unchecked.
		try {
			return spec.getEncoded();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getFormat() {
		// Matches the PrivateKeyInfo structure the spec encodes.
		return "PKCS#8";
	}

}
