/*
 * Provides a JCE PublicKey for DSTU 4145 backed by a DSTU4145PublicKeySpec. Constructors and
 * getInstance only build or store that spec. The core key, the signature parameters, the encoding
 * and toString are all delegated to the spec.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public final class DSTU4145PublicKey implements PublicKey, DSTU4145Key {

	private static final long serialVersionUID = 8556905420649372897L;
	
	protected DSTU4145PublicKeySpec spec;
	
	/**
	 * Parsing and its errors are handled entirely by DSTU4145PublicKeySpec.getInstance.
	 */
	public static DSTU4145PublicKey getInstance( byte[] bytes ) throws IOException {
		DSTU4145PublicKeySpec spec;
		spec = DSTU4145PublicKeySpec.getInstance( bytes );
		return new DSTU4145PublicKey( spec );
	}
	
	public DSTU4145PublicKey( DSTU4145PublicKeySpec spec ) {
		this.spec = spec;
	}

	public DSTU4145PublicKey( DSTU4145AlgorithmParameterSpec params, byte[] pubkey_bytes ) throws InvalidKeyException {
		spec = new DSTU4145PublicKeySpec( params, pubkey_bytes );
	}
	
	public DSTU4145PublicKey( DSTUPublicKey pub_key ) {
		this.spec = new DSTU4145PublicKeySpec( pub_key );
	}
	
	public DSTU4145PublicKeySpec getSpec() {
		return this.spec;
	}

	public DSTUPublicKey getDSTUPiblicKey() {
		 return this.spec.get_pubkey();
	}
	
	public DSTUSignParams getParams() {
		return spec.getParams();
	}
	
	@Override
	public String getAlgorithm() {
		return "DSTU4145";
	}
	
	/**
	 * Возвращает формат SubjectPublicKeyInfo
	 */
	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		// Unlike the private key, no checked exception is caught here because the spec's
		// getEncoded declares none.
		return spec.getEncoded();
	}
	
	@Override
	public String toString() {
		return spec.toString();
	}
}
