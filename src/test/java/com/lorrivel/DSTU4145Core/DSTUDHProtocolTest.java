/*
 * Checks the DSTU Diffie-Hellman code against Bouncy Castle. Two random key pairs are generated,
 * and the shared point is derived from one private key and the other's public key. Its x
 * coordinate is then compared with Bouncy Castle's cofactor agreement.
 */
package com.lorrivel.DSTU4145Core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ua.DSTU4145NamedCurves;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.jupiter.api.Test;

class DSTUDHProtocolTest {

	private static final SecureRandom RND = new SecureRandom();

	/**
	 * Curve 257 (A = 0, cofactor 4): the shared point is Bouncy Castle's cofactor Diffie-Hellman
	 * value for the same keys, with the public key taken from its compressed encoding.
	 */
	@Test
	void sharedPointAgreesWithBouncyCastleCofactorDH() throws Exception {
		// Index 6 here and the OID ending in 6 below must name the same curve, or the two
		// computations cannot agree.
		DSTUDHDomainParams params = DSTUDHDomainParams.getNamedInstance(6);
		ECDomainParameters bcParams = DSTU4145NamedCurves.getByOID(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.1.1.2.6"));
		DSTUDHKeyPairGenerator generator = new DSTUDHKeyPairGenerator(RND);
		KeyPair a = generator.generate(params);
		KeyPair b = generator.generate(params);
		// The same compressed bytes feed both sides, so Bouncy Castle's decodePoint must read this
		// encoding.
		byte[] aPub = ((DSTUDHPublicKey) a.getPublic()).getEncoded(true);

		DSTUPoint shared = new DSTUDHProtocol((DSTUDHPrivateKey) b.getPrivate())
				.getSharedPoint(new DSTUDHPublicKey(params, aPub, true));

		ECDHCBasicAgreement agreement = new ECDHCBasicAgreement();
		agreement.init(new ECPrivateKeyParameters(((DSTUDHPrivateKey) b.getPrivate()).getPrivateKey(), bcParams));
		BigInteger expected = agreement.calculateAgreement(
				new ECPublicKeyParameters(bcParams.getCurve().decodePoint(aPub), bcParams));
		// Only x is compared because ECDHCBasicAgreement returns the x coordinate of the shared
		// point.
		assertEquals(expected, shared.getX());
	}
}
