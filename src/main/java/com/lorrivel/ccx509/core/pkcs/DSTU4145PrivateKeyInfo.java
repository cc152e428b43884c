/*
 * Holds a DSTU 4145 private key both as the stored key bytes and as a DSTUPrivateKey built from
 * them. Both conversions pass the bytes through DSTUUtils.reverseArray, so each form maps to the
 * other.
 */
package com.lorrivel.ccx509.core.pkcs;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Collection;

import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.pkcs.Attribute;

public class DSTU4145PrivateKeyInfo extends PrivateKeyInfo {

	/**
	 * Initialized after the superclass constructor returns, so getAlgId() already yields the
	 * identifier given to super; the copy constructor relies on this when reading
	 * algId.get_parameters().
	 */
	protected DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(getAlgId());

	protected DSTUPrivateKey privateKey;

	private static byte[] convertPrivateKeyBytesToInternalForm(byte[] privateKeyBytes) {
		return DSTUUtils.reverseArray(privateKeyBytes);
	}

	private static byte[] convertPrivateKeyBytesToExternalForm(byte[] privateKeyBytes) {
		return DSTUUtils.reverseArray(privateKeyBytes);
	}

	public DSTU4145PrivateKeyInfo(DSTU4145AlgorithmIdentifier algId, DSTUPrivateKey privateKey,
			Collection<? extends Attribute> attributes) {
		// The superclass receives the external form, derived from the DSTUPrivateKey encoding.
		super(algId, convertPrivateKeyBytesToExternalForm(privateKey.getEncoded()), attributes);
		this.privateKey = privateKey;
	}

	public DSTU4145PrivateKeyInfo(PrivateKeyInfo privateKeyInfo) {
		super(DSTU4145AlgorithmIdentifier.getInstance(privateKeyInfo.getAlgId()), privateKeyInfo.getKeyBytes(),
				privateKeyInfo.getAttributes());
		final byte[] keyBytes = convertPrivateKeyBytesToInternalForm(privateKeyInfo.getKeyBytes());
		// Signum 1 reads the converted bytes as a non-negative big-endian value, so a set top bit
		// cannot make d negative.
		final BigInteger d = new BigInteger(1, keyBytes);
		try {
			this.privateKey = new DSTUPrivateKey(algId.get_parameters(), d);
		} catch (InvalidKeyException e) {
			// Rewrapped as an unchecked IllegalArgumentException, which getInstance also lets
			// through.
			throw new IllegalArgumentException("Помилка у форматі особистого ключа: " + e.getLocalizedMessage(), e);
		}
	}

	public DSTU4145AlgorithmIdentifier getDSTU4145AlgId() {
		return algId;
	}

	public DSTUPrivateKey getPrivateKey() {
		return privateKey;
	}

	public static DSTU4145PrivateKeyInfo getInstance(Object obj) {
		PrivateKeyInfo priKeyInfo = PrivateKeyInfo.getInstance(obj);
		return new DSTU4145PrivateKeyInfo(priKeyInfo);
	}

}
