/*
 * Hashes the 64 bytes 00..3F through a stream digest function and parses the result with
 * MessageDigestFunctionHelper into a map keyed by algorithm identifier. The Kupyna-256 entry must
 * match the standard example. The algorithm list is passed in both encodings the helper offers,
 * getEncodedAlgIds and getEncodedAlgIdsList.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.MessageDigestGenerator;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.jce.CipherJCEProvider;

import java.io.ByteArrayInputStream;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

class MessageDigestFunctionHelperTest {

	/**
	 * ДСТУ 7564:2014, приклад для 512-бітного повідомлення 00 01 ... 3F.
	 */
	private static final byte[] KUPYNA256_OF_00_3F = HexFormat.of()
			.parseHex("08F4EE6F1BE6903B324C4E27990CB24EF69DD58DBE84813EE0A52F6631239875");

	@BeforeAll
	static void registerProvider() {
		// Runs once before the tests, so the provider is registered before any digest is computed.
		CipherJCEProvider.init();
	}

	private static MessageDigestFunction digestFunction() {
		byte[] message = new byte[64];
		for (int i = 0; i < message.length; i++) {
			message[i] = (byte) i;
		}
		// Each call wraps the same bytes in a new stream, because a stream that has been read
		// cannot be read again; the second assertion therefore needs its own call.
		return MessageDigestGenerator.getStreamMessageDigestFunction(new ByteArrayInputStream(message));
	}

	@Test
	void digestFunctionResultIsFoundByRequestedAlgorithm() throws Exception {
		AlgorithmIdentifier algId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);

		// The map is queried with the same algId that was requested, so the parsed key must
		// compare equal to it.
		byte[] encodedList = digestFunction().digest(MessageDigestFunctionHelper.getEncodedAlgIds(algId));
		assertArrayEquals(KUPYNA256_OF_00_3F,
				MessageDigestFunctionHelper.parseDigestInfoList(encodedList).get(algId).getDigest());

		assertArrayEquals(KUPYNA256_OF_00_3F, MessageDigestFunctionHelper.parseDigestInfoList(
				digestFunction().digest(MessageDigestFunctionHelper.getEncodedAlgIdsList(algId))).get(algId).getDigest());
	}
}
