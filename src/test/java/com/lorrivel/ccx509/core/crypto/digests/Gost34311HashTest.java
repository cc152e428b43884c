package com.lorrivel.ccx509.core.crypto.digests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ixrodor.security.G28147Sblock;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

class Gost34311HashTest {

	/**
	 * A table other than the default (the "E-A" table) travels in the encoded identifier; the
	 * hasher made from the identifier read back uses it; the message of two whole blocks comes in
	 * two pieces. Expected value: Bouncy Castle 1.87 GOST3411Digest with the same table.
	 */
	@Test
	void hashesWithTheTableOfItsEncodedIdentifier() throws Exception {
		G28147Sblock sblock = new G28147Sblock(HexFormat.of().parseHex(
				"96328b17a4efc0d537e98af0526cb4d1e462b3d8cf5a0719e7acd13902b4f856"
				+ "b5198df0e423c7a63adc120b75948fe61d297a608c45f3bebaf50ce8623917d4"));
		byte[] message = new byte[64];
		for (int i = 0; i < message.length; i++) {
			// The bytes run 3, 10, 17 and on. The cast keeps the low 8 bits, so i = 37 gives 262 -
			// 256 = 6.
			message[i] = (byte) (i * 7 + 3);
		}

		byte[] encodedAlgId = new Gost34311Hash(sblock).getAlgId().getDEREncoded();
		AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(ASN1Object.fromByteArray(encodedAlgId));
		Gost34311Hash hash = Gost34311Hash.getInstance(algId, null);
		// 20 + 44 = 64 bytes. The split falls inside the first 32-byte block, so the hasher must
		// buffer across update calls.
		hash.update(message, 0, 20);
		hash.update(message, 20, 44);

		assertArrayEquals(HexFormat.of().parseHex("66816e4532e05fb6c8533c93f0dd4b3a72a2465582bc51cf439b1db0733e4331"), hash.doFinal());
	}
}
