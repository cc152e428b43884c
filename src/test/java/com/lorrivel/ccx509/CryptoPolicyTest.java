/*
 * Checks that changing the default digest family changes the digest OID that the default policy
 * reports.
 */
package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bouncycastle.asn1.ua.UAObjectIdentifiers;
import org.junit.jupiter.api.Test;

class CryptoPolicyTest {

	@Test
	void defaultDigestFamilyReachesTheDefaultPolicy() {
		CryptoPolicy prevPolicy = CryptoPolicy.getDefaultPolicy();
		// The call returns the previous family, and the finally block restores it with the
		// previous policy, so other tests see the defaults.
		String prevFamily = CryptoPolicy.setDefaultDSTU4145DigestFamily(CryptoPolicy.DSTU7564_DIGEST_FAMILY_NAME);
		try {
			assertEquals(UAObjectIdentifiers.dstu7564digest_256.getId(),
					CryptoPolicy.getDefaultPolicy().getCryptoConfig().getDefaultDSTU4145DigestAlgOid().getId());
		} finally {
			CryptoPolicy.setDefaultDSTU4145DigestFamily(prevFamily);
			CryptoPolicy.setDefaultPolicy(prevPolicy);
		}
	}
}
