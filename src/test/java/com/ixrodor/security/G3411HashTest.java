package com.ixrodor.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class G3411HashTest {

	/**
	 * A table given in the compressed form of the DSTU 4145 parameters (here the "E-A" table),
	 * a message of two whole blocks fed in two pieces. Expected value: Bouncy Castle 1.87
	 * GOST3411Digest with the same table.
	 */
	@Test
	void hashesToKnownAnswerWithTableFromParameters() throws Exception {
		G28147Sblock sblock = new G28147Sblock(HexFormat.of().parseHex(
				"96328b17a4efc0d537e98af0526cb4d1e462b3d8cf5a0719e7acd13902b4f856"
				+ "b5198df0e423c7a63adc120b75948fe61d297a608c45f3bebaf50ce8623917d4"));
		byte[] message = new byte[64];
		for (int i = 0; i < message.length; i++) {
			message[i] = (byte) (i * 7 + 3);
		}

		G3411Hash hash = new G3411Hash(sblock);
		hash.Update(message, 0, 20);
		hash.Update(message, 20, 44);
		hash.Final();

		assertArrayEquals(HexFormat.of().parseHex("66816e4532e05fb6c8533c93f0dd4b3a72a2465582bc51cf439b1db0733e4331"), hash.GetHash());
	}
}
