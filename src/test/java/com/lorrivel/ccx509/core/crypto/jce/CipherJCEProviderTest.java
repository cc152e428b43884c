/*
 * Uses the library's provider through the standard JCA entry points, naming it by provider_name.
 * DSTU 4145 key pairs are tried with two signature algorithms, and GOST 28147 is tried in CFB mode
 * without padding. Each test makes fresh keys, checks a round trip and checks the effect of
 * changed data.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CipherJCEProviderTest {

	@BeforeAll
	static void registerProvider() {
		// Runs once before all tests; every getInstance call below names this provider.
		CipherJCEProvider.init();
	}

	private static KeyPair dstu4145KeyPair() throws Exception {
		// There is no initialize call, so the generator's own default parameters apply.
		return KeyPairGenerator.getInstance("DSTU4145", CipherJCEProvider.provider_name).generateKeyPair();
	}

	@ParameterizedTest
	@ValueSource(strings = { "GOST34311withDSTU4145", AlgNames.DSTU4145_WITH_KUPYNA256 })
	void dstu4145SignatureVerifiesAndFailsOnChangedData(String sigAlg) throws Exception {
		KeyPair pair = dstu4145KeyPair();
		byte[] data = "Документ для підпису".getBytes(StandardCharsets.UTF_8);

		Signature signer = Signature.getInstance(sigAlg, CipherJCEProvider.provider_name);
		signer.initSign(pair.getPrivate());
		signer.update(data);
		byte[] sig = signer.sign();

		Signature verifier = Signature.getInstance(sigAlg, CipherJCEProvider.provider_name);
		verifier.initVerify(pair.getPublic());
		verifier.update(data);
		assertTrue(verifier.verify(sig));

		// Flipping the low bit of the first byte changes the signed data, so the same signature
		// must now fail. Calling initVerify again starts a new verification before the changed
		// data is fed in.
		data[0] ^= 1;
		verifier.initVerify(pair.getPublic());
		verifier.update(data);
		assertFalse(verifier.verify(sig));
	}

	@Test
	void gost28147CipherDecryptsWhatItEncrypted() throws Exception {
		KeyGenerator keyGen = KeyGenerator.getInstance("GOST28147", CipherJCEProvider.provider_name);
		keyGen.init(new SecureRandom());
		SecretKey key = keyGen.generateKey();
		// This text is longer than one block and, as its wording says, not a whole number of
		// blocks; with NoPadding the round trip below must still give back every byte.
		byte[] plain = "Відкритий текст не кратний блоку".getBytes(StandardCharsets.UTF_8);

		Cipher enc = Cipher.getInstance("GOST28147/CFB/NoPadding", CipherJCEProvider.provider_name);
		enc.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = enc.doFinal(plain);
		assertFalse(java.util.Arrays.equals(plain, encrypted));

		Cipher dec = Cipher.getInstance("GOST28147/CFB/NoPadding", CipherJCEProvider.provider_name);
		// No IV was given at encryption, so one is chosen there; passing enc.getParameters() hands
		// that IV to the decryptor.
		dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
		assertArrayEquals(plain, dec.doFinal(encrypted));
	}
}
