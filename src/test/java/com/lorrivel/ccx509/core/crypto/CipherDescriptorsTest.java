/*
 * Checks block ciphers obtained from CipherDescriptors by OID. Kalyna with a 128-bit block and key
 * is checked against a fixed output for counting key and plaintext bytes. GOST 28147 in CFB mode
 * is checked by a round trip through two separate cipher instances.
 */
package com.lorrivel.ccx509.core.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.ua.UAObjectIdentifiers;
import ply.bouncycastle.crypto.BlockCipher;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithIV;

class CipherDescriptorsTest {

	/**
	 * ДСТУ 7624:2014, приклад для блока і ключа 128 біт.
	 */
	@Test
	void kalyna128GivesStandardExampleValue() throws Exception {
		// The loop fills the key with 00..0F and the plaintext with 10..1F; the expected block
		// holds only for these inputs.
		byte[] key = new byte[16];
		byte[] plain = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) i;
			plain[i] = (byte) (0x10 + i);
		}
		BlockCipher cipher = CipherDescriptors.getDesc(UAObjectIdentifiers.dstu7624ecb_128).getCipher();
		cipher.init(true, new KeyParameter(key));
		byte[] out = new byte[16];
		cipher.processBlock(plain, 0, out, 0);

		assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0xBF, 0x1C, 0x7D, 0x77, (byte) 0x9B, (byte) 0xAC, 0x20,
				(byte) 0xE1, (byte) 0xC9, (byte) 0xEA, 0x39, (byte) 0xB4, (byte) 0xD2, (byte) 0xAD, 0x06 }, out);
	}

	@Test
	void gost28147CfbDecryptsWhatItEncrypted() throws Exception {
		byte[] key = new byte[32];
		byte[] iv = new byte[8];
		byte[] plain = new byte[16];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) i;
		}
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (0x10 + i);
		}
		ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);
		// Each getCipher call yields its own object, so encryption and decryption state stay
		// apart. Both get the same key and the same 8-byte IV.
		CipherDescriptor desc = CipherDescriptors.getDesc(CryptoOids.id_gost28147_cfb);
		BlockCipher enc = desc.getCipher();
		enc.init(true, params);
		BlockCipher dec = desc.getCipher();
		dec.init(false, params);
		byte[] encrypted = new byte[16];
		byte[] decrypted = new byte[16];
		// Blocks of 8 bytes go through both ciphers in order. The 16-byte plaintext gives two
		// steps, at offsets 0 and 8, and CFB chaining makes the order of the steps matter.
		for (int off = 0; off < plain.length; off += 8) {
			enc.processBlock(plain, off, encrypted, off);
			dec.processBlock(encrypted, off, decrypted, off);
		}

		assertArrayEquals(plain, decrypted);
	}
}
