/*
 * Adapts DSTU 4145 Diffie-Hellman agreement to the JCE key agreement interface. engineInit unwraps
 * the private key and builds a DSTU4145DHProtocol object, engineDoPhase stores the other party's
 * public key, and each engineGenerateSecret variant asks that protocol for the shared value. Calls
 * must come in that order: init, then one last-phase doPhase, then any number of generateSecret
 * calls, each recomputing the secret from the stored keys. The secret-key variant also runs a KDF
 * over the raw value and the UKM from the parameter spec.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.agreement.DSTU4145DHProtocol;
import com.lorrivel.ccx509.core.crypto.agreement.kdf.Dstu4145DhKdf;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import ply.bouncycastle.crypto.agreement.kdf.DHKDFParameters;

public class DSTU4145DHKeyAgreement extends KeyAgreementSpi {
	/**
	 * Set only by engineDoPhase and never cleared, so once the phase is done every later
	 * generateSecret call is allowed.
	 */
	protected boolean last_phase;
	protected DSTUPrivateKey pri_key;
	protected DSTUPublicKey party_pub_key;
	protected DSTU4145DHProtocol dh;
	/**
	 * Stays false as set in the constructor and is passed to the protocol at init.
	 */
	protected boolean using_cofactor;
	/**
	 * Supplies the UKM for the KDF; replaced with a default instance on every init unless a spec
	 * is given.
	 */
	protected DSTU4145DHAlgorithmParameterSpec algParamSpec;
	
   public DSTU4145DHKeyAgreement(){
	   last_phase = false;
	   pri_key = null;
	   party_pub_key = null;
	   dh = null;
	   using_cofactor = false;
	   algParamSpec = new DSTU4145DHAlgorithmParameterSpec();
   }
   
	@Override
	protected Key engineDoPhase(Key key, boolean last_phase)
			throws InvalidKeyException, IllegalStateException {
		// Only one phase is supported, so a non-final call is rejected before any state changes.
		if(!last_phase) throw new IllegalStateException("Допускается только последняя фаза согласования ключа.");

		this.last_phase = last_phase;
		
		DSTUPublicKey pub_key;
		// Both the JCE wrapper and the core public key type are accepted; the wrapper is unwrapped
		// to its core key through its spec.
		if(key instanceof DSTU4145PublicKey)
		    pub_key = ( (DSTU4145PublicKey) key).getSpec().get_pubkey();
		else if(key instanceof DSTUPublicKey)
			 pub_key = (DSTUPublicKey) key;
		else throw new InvalidKeyException("Неподдерживаемый тип открытого ключа: "+key.getClass().getName());
		
		this.party_pub_key = pub_key;		
		// No intermediate key is produced, since there is only one phase.
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if(!last_phase) throw new IllegalStateException("Не достигнута последняя фаза согласования ключа.");
		
		byte[] secret;
		try {
			secret = dh.generate_secret(party_pub_key);
		}
		catch(InvalidKeyException inv_key_ex){
			// The checked key error is rethrown as unchecked because this overload cannot declare
			// InvalidKeyException.
			throw new IllegalStateException("Ошибка в открытом ключе: " + inv_key_ex.getMessage(),inv_key_ex);
		}
		
		return secret;
	}


	@Override
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {
		if(!last_phase) throw new IllegalStateException("Не достигнута последняя фаза согласования ключа.");		
		// Accepted names are "GOST28147" in any letter case, or one of the listed GOST 28147 OID
		// strings matched exactly.
		if(!algorithm.equalsIgnoreCase("GOST28147")
		 &&!algorithm.equals(CryptoOids.id_gost28147.getId())
		 &&!algorithm.equals(CryptoOids.id_gost28147_ecb.getId())
		 &&!algorithm.equals(CryptoOids.id_gost28147_cfb.getId())
		 &&!algorithm.equals(CryptoOids.id_gost28147_ofb.getId())
		 &&!algorithm.equals(CryptoOids.id_gost28147_wrap.getId()))
			   throw new NoSuchAlgorithmException("Непідтримуваний алгоритм таємного ключа: "+algorithm);

		byte[] ukm = algParamSpec.getUkm();
		byte[] z = dh.generate_secret(party_pub_key);
		
		// The hash uses the S-block from the peer key's parameters, and the KDF gets the wrap OID,
		// a 256-bit length, the raw secret z and the UKM, yielding the 32 bytes of a GOST 28147
		// key.
		Dstu4145DhKdf kdf = new Dstu4145DhKdf(new Gost34311Hash(party_pub_key.getParams().getSblock()));
		DHKDFParameters kdf_params = new DHKDFParameters(CryptoOids.id_gost28147_wrap,256,z,ukm);
		kdf.init(kdf_params);
		byte[] key_bytes = new byte[32];
		kdf.generateBytes(key_bytes, 0, key_bytes.length);
		return new Gost28147SecretKey(key_bytes);
	}

	@Override
	protected int engineGenerateSecret(byte[] shared_secret, int offset)
			throws IllegalStateException, ShortBufferException {

		if(!last_phase) throw new IllegalStateException("Не достигнута последняя фаза согласования ключа.");		
		// Free space after offset; for a 64-byte array and offset 40 it is 24, so a 32-byte secret
		// throws ShortBufferException before anything is copied.
		int buffer_size = shared_secret.length - offset;
		
		byte[] secret;
		try {
			secret = dh.generate_secret(party_pub_key);
		}
		catch(InvalidKeyException inv_key_ex){
			throw new IllegalStateException("Ошибка в открытом ключе: " + inv_key_ex.getMessage(),inv_key_ex);
		}
		
		if(secret.length > buffer_size)
			 throw new ShortBufferException("Требуется размер буфера не меньше "+secret.length+"байт.");
		
		System.arraycopy(secret, 0, shared_secret, offset, secret.length);
		return secret.length;
	}

	@Override
	protected void engineInit(Key key, SecureRandom random)
			throws InvalidKeyException {
		if(key instanceof DSTU4145PrivateKey)
			pri_key = ((DSTU4145PrivateKey)key).getSpec().get_prikey();
		else if(key instanceof DSTUPrivateKey)
				pri_key = (DSTUPrivateKey)key;
		else throw new InvalidKeyException("Неподдерживаемый тип секретного ключа: "+key.getClass().getName());
		
		// The protocol object is rebuilt on every init, discarding any earlier private key.
		dh = new DSTU4145DHProtocol(pri_key, using_cofactor);
		// Resets the UKM so parameters from an earlier init do not carry over.
		algParamSpec = new DSTU4145DHAlgorithmParameterSpec();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec param_spec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		// A null spec is rejected with NullPointerException rather than
		// InvalidAlgorithmParameterException.
		if(null == param_spec) throw new NullPointerException("param_spec cannot be null.");
		
		if(!(param_spec instanceof DSTU4145DHAlgorithmParameterSpec))
			 throw new InvalidAlgorithmParameterException("параметр param_spec повинен мати тип DSTU4145DHAlgorithmParameterSpec, отриманий тип: "+param_spec.getClass().getName());
		
		// the two-argument init resets the parameter spec, so it is applied afterwards
		engineInit(key, random);
		algParamSpec = (DSTU4145DHAlgorithmParameterSpec)param_spec;
	}
}
