/*
 * Cross-checks DSTU 4145 signing and key compression against Bouncy Castle on one curve, with
 * fresh random keys and data on each run.
 */
package com.lorrivel.DSTU4145Core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ua.DSTU4145NamedCurves;
import org.bouncycastle.asn1.ua.DSTU4145PointEncoder;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSTU4145Signer;
import org.junit.jupiter.api.Test;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;

class DSTUSignEngineTest {

	private static final SecureRandom RND = new SecureRandom();

	/**
	 * Curve 257 (trinomial basis, A = 0): Bouncy Castle's DSTU 4145 verifier accepts the signature,
	 * and its point compression gives the bytes of the compressed public key.
	 */
	@Test
	void signatureAndCompressedKeyAgreeWithBouncyCastle() throws Exception {
		DSTUSignParams params = DSTUSignParams.getNamedInstance(6);
		ECDomainParameters bcParams = DSTU4145NamedCurves.getByOID(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.1.1.2.6"));
		KeyPair pair = new DSTUKeyPairGenerator(RND).generate(params);
		DSTUPublicKey pubKey = (DSTUPublicKey) pair.getPublic();
		ECPoint q = pubKey.toECPoint();
		// The public point is rebuilt on the Bouncy Castle curve from its affine coordinates, so
		// verification does not rest on either point encoding.
		org.bouncycastle.math.ec.ECPoint bcQ = bcParams.getCurve().createPoint(q.getX().toBigInteger(), q.getY().toBigInteger());

		// The signed value is 32 random bytes, passed to the engine and the verifier without a
		// hash step.
		byte[] hash = new byte[32];
		RND.nextBytes(hash);
		DSTUSignEngine engine = new DSTUSignEngine(RND);
		engine.init(true, (DSTUPrivateKey) pair.getPrivate());
		// DSTUSignature splits the engine output into r and s, which Bouncy Castle's verifier
		// takes separately.
		DSTUSignature sign = new DSTUSignature(engine.sign(hash));

		DSTU4145Signer verifier = new DSTU4145Signer();
		verifier.init(false, new ECPublicKeyParameters(bcQ, bcParams));
		assertTrue(verifier.verifySignature(hash, sign.getR(), sign.getS()));

		byte[] compressed = pubKey.getEncoded();
		assertArrayEquals(DSTU4145PointEncoder.encodePoint(bcQ), compressed);
		// Decoding the compressed bytes must give back the original point, closing the round trip.
		assertEquals(q, new DSTUPublicKey(params, new DSTUPoint(compressed), true).toECPoint());
	}
}
