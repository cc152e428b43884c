/*
 * Holds three settings: the hash family used with DSTU4145, whether digest length follows key
 * length, and a minimum signature digest length. From them it builds one CryptoConfig per policy.
 * There are two ready policies, one for each accepted family, and a process-wide default that
 * starts as the GOST34311 one. The default can be replaced by any policy or rebuilt from a family
 * name, and KeyMediaFactory reads it at call time through getDefaultPolicy.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.crypto.CryptoConfig;

import java.util.Objects;

public class CryptoPolicy {

	public static final String GOST34311_DIGEST_FAMILY_NAME = "GOST34311";
	public static final String DSTU7564_DIGEST_FAMILY_NAME = "DSTU7564";

	private static final boolean DEFAULT_ADADPT_DIGEST_LENGTH_TO_KEY_LENGTH = false;

	private static volatile String defaultDSTU4145DigestFamilyName = GOST34311_DIGEST_FAMILY_NAME;
	
	private static volatile boolean defaultAdaptDigestLengthToKeyLength = DEFAULT_ADADPT_DIGEST_LENGTH_TO_KEY_LENGTH;

	/**
	 * Static fields initialise in textual order, so this value is already 256 when the static
	 * blocks below build the two ready policies; placed after those blocks, the policies would
	 * capture 0.
	 */
	private static volatile int defaultMinimumSigDigestLength = 256;
	
	private static volatile CryptoPolicy defaultPolicy;
	
	private final String DSTU4145DigestFamilyName;
	
	private final boolean adaptDigestLengthToKeyLength;
	
	private final int minimumSigDigestLength;

	private final CryptoConfig cryptoConfig;

	public static final CryptoPolicy DSTU4145WithGOST34311;
	
	static {
		DSTU4145WithGOST34311 = new CryptoPolicy(GOST34311_DIGEST_FAMILY_NAME, defaultAdaptDigestLengthToKeyLength);
	}

	public static final CryptoPolicy DSTU4145WithDSTU7564;
	
	static {
		DSTU4145WithDSTU7564 = new CryptoPolicy(DSTU7564_DIGEST_FAMILY_NAME, defaultAdaptDigestLengthToKeyLength);
	}
	
	static {
		defaultPolicy = DSTU4145WithGOST34311;
	}
	
	/**
	 * Only the two family names pass, compared case-sensitively; a null name fails with
	 * NullPointerException from the equals call instead of IllegalArgumentException.
	 */
	private static final void assertValidDSTU4145DigestFamilyName(String dstu4145DigestFamilyName) {
		if (!(dstu4145DigestFamilyName.equals(GOST34311_DIGEST_FAMILY_NAME)
				| dstu4145DigestFamilyName.equals(DSTU7564_DIGEST_FAMILY_NAME))) {
			throw new IllegalArgumentException(String.format("Непідтримуваний алгоритм геша: %s", dstu4145DigestFamilyName));
		}
	}
	
	public CryptoPolicy(String dstu4145DigestFamilyName, boolean adaptDigestLengthToKeyLength) {
		assertValidDSTU4145DigestFamilyName(dstu4145DigestFamilyName);
		this.DSTU4145DigestFamilyName = dstu4145DigestFamilyName;
		this.adaptDigestLengthToKeyLength = adaptDigestLengthToKeyLength;
		// The minimum length is read from the static default at construction, so each policy keeps
		// whatever value was current when it was built.
		this.minimumSigDigestLength = defaultMinimumSigDigestLength;
		this.cryptoConfig = new CryptoConfig(this.DSTU4145DigestFamilyName, this.adaptDigestLengthToKeyLength,
				this.minimumSigDigestLength);
		this.cryptoConfig.setPreferKalynaEncryption(false);
	}

	public CryptoPolicy(String dstu4145DigestFamilyName) {
		this(dstu4145DigestFamilyName, defaultAdaptDigestLengthToKeyLength);
	}

	/**
	 * Validates first, so an invalid name leaves the stored value unchanged; otherwise the default
	 * policy becomes one of this family. Returns the value it replaced.
	 */
	public static final String setDefaultDSTU4145DigestFamily(String dstu4145DigestFamilyName)
			throws IllegalArgumentException {
		assertValidDSTU4145DigestFamilyName(dstu4145DigestFamilyName);
		String prevValue = defaultDSTU4145DigestFamilyName;
		defaultDSTU4145DigestFamilyName = dstu4145DigestFamilyName;
		defaultPolicy = new CryptoPolicy(defaultDSTU4145DigestFamilyName);
		return prevValue;
	}

	public CryptoConfig getCryptoConfig() {
		return cryptoConfig;
	}
	
	/**
	 * The stored family name is left unchanged, so a later setDefaultDSTU4145DigestFamily returns
	 * the name last set there, which can differ from this policy's family; a null policy fails
	 * before anything changes.
	 */
	public static final CryptoPolicy setDefaultPolicy(CryptoPolicy policy) {
		CryptoPolicy prevPolicy = defaultPolicy;
		defaultPolicy = Objects.requireNonNull(policy);
		return prevPolicy;
	}
	
	public static final CryptoPolicy getDefaultPolicy() {
		return defaultPolicy;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("{ DSTU4145DigestFamilyNAme: %s", DSTU4145DigestFamilyName));
		sb.append(String.format(", adaptiveDigestLength: %s\n", adaptDigestLengthToKeyLength));
		sb.append(String.format(", minDigestLength: %s\n", minimumSigDigestLength));
		sb.append("}");
		return sb.toString();
	}
}
