/*
 * Self-test of the block cipher in simple-substitution mode: it encrypts a fixed 16-byte plaintext
 * under a fixed 32-byte key and the default substitution table, compares the result with a stored
 * reference ciphertext, then decrypts it back and compares with the plaintext. It returns true
 * only when both comparisons match, and prints the outcome unless silent.
 */
package com.lorrivel.tests;

import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.HexFormat;

public class TestGOST28147 {
	public static boolean Test(boolean silent) {
		if (!silent) {
			System.out.print("Тест ГОСТ 28147-89 (простая замена): ");
		}

		try {
			G28147Key key = new G28147Key(HexFormat.of().parseHex("2d3f4e5a6b7c8d9e0f1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f70"));
			G28147Sblock sblock = new G28147Sblock();
			byte[] plain = HexFormat.of().parseHex("00112233445566778899aabbccddeeff");
			// Эталон: Bouncy Castle 1.87 GOST28147Engine с той же таблицей замен (ДСТУ 4145 по умолчанию)
			byte[] cipherRef = HexFormat.of().parseHex("c4446c409a4ec279bf2d845b1c95813a");
			byte[] cipher = new byte[plain.length];
			byte[] decrypted = new byte[plain.length];

			// The block count is the byte length divided by the 8-byte block size, here 16 / 8 =
			// 2.
			G28147.CoderSS(G28147.G28147_ENCRYPTION, plain, cipher, 0, plain.length / 8, 0, key, sblock);
			G28147.CoderSS(G28147.G28147_DECRYPTION, cipher, decrypted, 0, cipher.length / 8, 0, key, sblock);

			if (!Arrays.equals(cipherRef, cipher) || !Arrays.equals(plain, decrypted)) {
				if (!silent) {
					System.out.println("тест НЕ ПРОШЁЛ");
				}

				return false;
			}
		} catch (InvalidKeyException e) {
			if (!silent) {
				System.out.println("тест НЕ ПРОШЁЛ: " + e.getMessage());
			}

			return false;
		}

		if (!silent) {
			System.out.println("тест прошёл");
		}

		return true;
	}
}
