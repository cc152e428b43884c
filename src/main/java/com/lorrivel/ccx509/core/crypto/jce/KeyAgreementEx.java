package com.lorrivel.ccx509.core.crypto.jce;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Wraps a javax.crypto.KeyAgreement held in ka and mirrors its public methods. Each instance
 * method forwards to ka when it is set. When ka is null, methods that return an object give null,
 * generateSecret into a buffer gives 0, and the init overloads return without effect. The static
 * getInstance factories return null.
 */
public class KeyAgreementEx {
	private KeyAgreement ka;

	private KeyAgreementEx(KeyAgreementSpi keyAgreeSpi, Provider provider, String algorithm) {
	}

	public static KeyAgreement getInstance(String algorithm) {
		return null;
	}

	public static KeyAgreement getInstance(String algorithm, String provider) {
		return null;
	}

	public static KeyAgreement getInstance(String algorithm, Provider provider) {
		return null;
	}

	public Provider getProvider() {
		if (null != ka) {
			return ka.getProvider();
		} else
			return null;
	}

	public String getAlgorithm() {
		if (null != ka) {
			return ka.getAlgorithm();
		} else
			return null;
	}

	/**
	 * When ka is null this returns null, the same value KeyAgreement.doPhase gives when a phase
	 * yields no intermediate key.
	 */
	public Key doPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		if (null != ka) {
			return ka.doPhase(key, lastPhase);
		} else
			return null;
	}

	/**
	 * With no delegate, init does nothing and throws nothing, so a caller cannot tell
	 * initialisation did not happen.
	 */
	public void init(Key key) throws InvalidKeyException {
		if (null != ka) {
			ka.init(key);
		} else
			return;
	}

	public void init(Key key, SecureRandom random) throws InvalidKeyException {
		if (null != ka) {
			ka.init(key, random);
		} else
			return;
	}

	public void init(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (null != ka) {
			ka.init(key, params);
		} else
			return;
	}

	public void init(Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (null != ka) {
			ka.init(key, params, random);
		} else
			return;
	}

	public byte[] generateSecret() {
		if (null != ka) {
			return ka.generateSecret();
		} else
			return null;
	}

	public int generateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
		// With no delegate, 0 bytes are reported written and sharedSecret is left unchanged.
		if (null != ka) {
			return ka.generateSecret(sharedSecret, offset);
		} else
			return 0;
	}

	/**
	 * algorithm names the SecretKey type that the delegate should build from the shared secret.
	 */
	public SecretKey generateSecret(String algorithm)
			throws InvalidKeyException, IllegalStateException, NoSuchAlgorithmException {
		if (null != ka) {
			return ka.generateSecret(algorithm);
		} else
			return null;
	}

}
