/*
 * Generates DSTU 4145 key pairs for the JCE by wrapping the core library's generator. The
 * constructor picks named parameter set 0 and a DSTUSecureRandom; either initialize overload can
 * replace the parameters and random source, and generateKeyPair wraps the core keys in this
 * provider's key types.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public final class DSTU4145KeyPairGenerator extends KeyPairGeneratorSpi {
	protected DSTUSignParams params;
	protected SecureRandom rnd;
	protected DSTUKeyPairGenerator key_gen;
	
	public DSTU4145KeyPairGenerator() {
		super();
		params = DSTUSignParams.getNamedInstance(0);
		rnd = new DSTUSecureRandom();
		key_gen = new DSTUKeyPairGenerator(rnd);
	}

	@Override
	public KeyPair generateKeyPair() {

		// The core keys are cast to the core DSTU types and wrapped, so the returned pair holds
		// only this provider's classes.
		KeyPair pair = key_gen.generate(params);		
		DSTU4145PrivateKey pri_key  = new  DSTU4145PrivateKey((DSTUPrivateKey)pair.getPrivate());
		DSTU4145PublicKey  pub_key  = new  DSTU4145PublicKey ((DSTUPublicKey )pair.getPublic());
		
		return new KeyPair(pub_key, pri_key);
	}

	@Override
	public void initialize(int key_size, SecureRandom rnd) {

		// The random source and generator are replaced before the size check, so they stay in
		// effect even if the size is rejected.
		key_gen = new DSTUKeyPairGenerator(rnd);
		this.rnd = rnd;
		
		// pick the first named parameter set whose field degree covers the requested size
		DSTUSignParams params = null;
		// Scans named sets 0 through 9 and stops at the first whose field degree m is at least
		// key_size; if none qualifies, params is left at set 9 and the check below throws.
		for(int size=0;size<=9;size++){
			params = DSTUSignParams.getNamedInstance(size);
			if(params.getField().getM() >= key_size) break;
		}
		
		if(params.getField().getM() < key_size)
		   throw new RuntimeException("Запрашиваемая длина ключа ("+key_size+" битов) больше максимальной поддерживаемой.");
		
		this.params = params;
	}
	

	@Override
	public void initialize(AlgorithmParameterSpec params_spec, SecureRandom rnd)
			throws InvalidAlgorithmParameterException {
		
		// A null spec keeps the current parameters and a null random keeps the current generator,
		// so each can be changed alone.
		if(params_spec != null){
			if(!(params_spec instanceof DSTU4145AlgorithmParameterSpec))
				throw new InvalidAlgorithmParameterException("Неподдерживаемый тип параметров алгоритма: "+params_spec.getClass().getName());
			else this.params = ((DSTU4145AlgorithmParameterSpec) params_spec).get_params();
		}
		
		if(rnd != null){
			this.rnd = rnd;
			key_gen  = new DSTUKeyPairGenerator(rnd);
		}		
	}
	
}
