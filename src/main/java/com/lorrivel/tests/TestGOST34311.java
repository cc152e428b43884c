/*
 * Self-test of the hash: it hashes a fixed 50-byte ASCII message with the default substitution
 * table and compares the 32-byte digest with a stored reference value. It returns true only on an
 * exact match and prints the outcome unless silent.
 */
package com.lorrivel.tests;

import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

public class TestGOST34311 {
	public static boolean Test(boolean silent) {
		if (!silent) {
			System.out.print("Тест ГОСТ 34.311-95: ");
		}

		byte[] message = "Suppose the original message has length = 50 bytes".getBytes(StandardCharsets.US_ASCII);
		// Эталон: Bouncy Castle 1.87 GOST3411Digest с той же таблицей замен (ДСТУ 4145 по умолчанию)
		byte[] hashRef = HexFormat.of().parseHex("3087537a2bb2b9e986fddcc5ed136fd94ac29b9b5ad13f204a66fc631704f3ab");

		G3411Hash hash = new G3411Hash(new G28147Sblock());
		hash.Update(message, 0, message.length);
		// The digest is read and compared only after Final closes the hashing.
		hash.Final();

		if (!Arrays.equals(hashRef, hash.GetHash())) {
			if (!silent) {
				System.out.println("тест НЕ ПРОШЁЛ");
			}

			return false;
		}

		if (!silent) {
			System.out.println("тест прошёл");
		}

		return true;
	}
}
