/*
 * Known-answer tests for the G28147 cipher in three ways, plus a check of key equality. Feedback
 * gamma is driven through the static CoderGammaFB call. Simple substitution goes through the
 * cipher SPI. Gamma mode runs through the stream processor, which takes its mode, S-block and IV
 * from an algorithm identifier. Each cipher test encrypts to fixed expected bytes and then
 * decrypts them back to the message, and every test uses the same 32-byte key.
 */
package com.ixrodor.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147CipherSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

class G28147Test {

	/** Expected value: Bouncy Castle 1.87 CFBBlockCipher(GOST28147Engine, 64) with the DSTU 4145 default DKE. */
	@Test
	void feedbackGammaEncryptsToKnownAnswerAndDecryptsBackInPlace() throws Exception {
		G28147Key key = new G28147Key(HexFormat.of().parseHex("b2f1e35c0a9d4687c1d2e3f40516273849a5b6c7d8e9fa0b1c2d3e4f50617283"));
		G28147Sblock sblock = new G28147Sblock();
		byte[] iv = HexFormat.of().parseHex("1a2b3c4d5e6f7081");
		byte[] plain = "GOST 28147-89 CFB: three".getBytes(StandardCharsets.US_ASCII);
		byte[] data = plain.clone();

		// The same array is passed as input and output, so the data is encrypted in place. The
		// 24-byte message is three 8-byte blocks, which is the 3 passed here. The IV goes in as
		// two 32-bit words built by le.
		G28147.CoderGammaFB(G28147.G28147_ENCRYPTION, data, data, 0, 3, 0, new int[] { le(iv, 0), le(iv, 4) }, key, sblock);
		assertArrayEquals(HexFormat.of().parseHex("1299a81e1b21ba9614a9c5cc4c746ca08faa42f3dbe07abd"), data);

		// A new IV word array is built from the same bytes, so decryption starts from the IV that
		// encryption used.
		G28147.CoderGammaFB(G28147.G28147_DECRYPTION, data, data, 0, 3, 0, new int[] { le(iv, 0), le(iv, 4) }, key, sblock);
		assertArrayEquals(plain, data);
	}

	/** Expected value: Bouncy Castle 1.87 GOST28147Engine with the DSTU 4145 default DKE over the zero-filled message. */
	@Test
	void simpleSubstitutionGivesOutTheWholeLastBlockAndDecryptsItBack() throws Exception {
		G28147Key key = new G28147Key(HexFormat.of().parseHex("b2f1e35c0a9d4687c1d2e3f40516273849a5b6c7d8e9fa0b1c2d3e4f50617283"));
		byte[] plain = "GOST 28147-89 ECB tail".getBytes(StandardCharsets.US_ASCII);
		G28147CipherSpi spi = new G28147CipherSpi();
		spi.engineInit(Cipher.ENCRYPT_MODE, key, new SecureRandom());
		// The message is 22 bytes, so it fills two blocks and 6 bytes of a third. The output is a
		// whole 24 bytes, with the last block completed by zero bytes before it is encrypted.
		byte[] encrypted = spi.engineDoFinal(plain, 0, plain.length);
		assertArrayEquals(HexFormat.of().parseHex("65be30365e10c98944b1f7380abc04d2f084362949a0c9e5"), encrypted);

		spi.engineInit(Cipher.DECRYPT_MODE, key, new SecureRandom());
		// Decryption gives back all 24 bytes and does not trim them. The expected value is the
		// message with two zero bytes appended, which is what Arrays.copyOf to 24 produces.
		assertArrayEquals(Arrays.copyOf(plain, 24), spi.engineDoFinal(encrypted, 0, encrypted.length));
	}

	/** Expected value: Bouncy Castle 1.87 GOFBBlockCipher(GOST28147Engine) with the DSTU 4145 default DKE. */
	@Test
	void gammaModeOfEnvelopesEncryptsToKnownAnswerAndDecryptsBack() throws Exception {
		G28147Key key = new G28147Key(HexFormat.of().parseHex("b2f1e35c0a9d4687c1d2e3f40516273849a5b6c7d8e9fa0b1c2d3e4f50617283"));
		byte[] iv = HexFormat.of().parseHex("1a2b3c4d5e6f7081");
		byte[] plain = "GOST 28147-89 gamma, not a multiple of 8".getBytes(StandardCharsets.US_ASCII);
		byte[] expected = HexFormat.of().parseHex("28c45b946f93b9a0f926d119aff042fc3da2df539581ee915e0f8beeeb33234995c62af78ae3c99b");

		// The OID selects the mode, and the parameters carry the S-block and the IV, so cryptData
		// needs only the identifier and the key.
		Gost28147AlgorithmIdentifier algId = new Gost28147AlgorithmIdentifier(DSTUObjectIdentifiers.gost28147_ofb,
				new Gost28147AlgorithmParameters(new Gost28147AlgorithmParameterSpecOld(new G28147Sblock(), iv)));
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The first argument true means encrypt. The output has exactly the input's length, with
		// no padding added.
		Gost28147StreamProcessor.cryptData(true, new ByteArrayInputStream(plain), encrypted, algId, key);
		assertArrayEquals(expected, encrypted.toByteArray());

		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		Gost28147StreamProcessor.cryptData(false, new ByteArrayInputStream(expected), decrypted, algId, key);
		assertArrayEquals(plain, decrypted.toByteArray());
	}

	/** Equal keys are found in a hash set; a longer key never equals its 32-byte prefix. */
	@Test
	void equalKeysMatchInHashSetAndLongerKeyDiffers() throws Exception {
		byte[] bytes = HexFormat.of().parseHex("b2f1e35c0a9d4687c1d2e3f40516273849a5b6c7d8e9fa0b1c2d3e4f50617283");
		// The set holds one key, and the lookup uses a key built from a separate copy of the
		// bytes. It only succeeds if hashCode and equals both depend on the byte contents and not
		// on the array's identity.
		assertTrue(new HashSet<>(List.of(new G28147Key(bytes))).contains(new G28147Key(bytes.clone())));
		// These 40 bytes start with the same 32 bytes as the key above, plus 8 more.
		G28147Key longer = new G28147Key(HexFormat.of().parseHex("b2f1e35c0a9d4687c1d2e3f40516273849a5b6c7d8e9fa0b1c2d3e4f506172830102030405060708"));
		assertFalse(longer.equals(new G28147Key(bytes)));
		// Equality is checked in both directions, so neither side may compare only the shorter
		// length.
		assertFalse(new G28147Key(bytes).equals(longer));
	}

	/**
	 * Reads four bytes as a little-endian int, so 1a 2b 3c 4d becomes 0x4d3c2b1a. The & 0xff on
	 * each byte stops sign extension: byte 0x81 would otherwise widen to 0xffffff81 and set every
	 * high bit. The shifts bind tighter than the ORs, so no parentheses are needed.
	 */
	private static int le(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
