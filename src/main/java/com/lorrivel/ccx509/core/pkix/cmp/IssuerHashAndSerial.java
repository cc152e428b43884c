/*
 * Immutable pair of an issuer hash and a certificate serial number, with null rejected for any
 * supplied value.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import java.math.BigInteger;
import java.util.Objects;

public class IssuerHashAndSerial {

	private final byte[] issuerHash;
	private final BigInteger serial;

	public IssuerHashAndSerial(byte[] issuerHash, BigInteger serial) {
		this.issuerHash = Objects.requireNonNull(issuerHash);
		this.serial = Objects.requireNonNull(serial);
	}
	
	public IssuerHashAndSerial(BigInteger serial) {
		this.issuerHash = new byte[32];
		this.serial = Objects.requireNonNull(serial);
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getIssuerHash() {
		return issuerHash;
	}
	
	public BigInteger getSerial() {
		return serial;
	}
}
