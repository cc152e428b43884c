package com.lorrivel.ccx509.core.crypto.ciphers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.lorrivel.ccx509.core.crypto.DataIntegrityException;

import org.junit.jupiter.api.Test;

class Gost28147WrapTest {

	@Test
	void unwrapRejectsCorruptedWrappedKey() throws Exception {
		byte[] cek = new byte[32];
		byte[] kekBytes = new byte[32];
		for (int i = 0; i < 32; i++) {
			cek[i] = (byte) (3 * i + 1);
			kekBytes[i] = (byte) (0xA5 ^ i);
		}
		G28147Key kek = new G28147Key(kekBytes);
		G28147Sblock sbox = new G28147Sblock();

		byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
		byte[] wrapped = Gost28147Wrap.wrap(cek, iv, kek, sbox);
		assertArrayEquals(cek, Gost28147Wrap.unwrap(wrapped.clone(), kek, sbox));

		wrapped[wrapped.length / 2] ^= 1;
		assertThrows(DataIntegrityException.class, () -> Gost28147Wrap.unwrap(wrapped, kek, sbox));
	}
}
