package com.lorrivel.ccx509.core.crypto.jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CipherJCEProviderTest {

	@BeforeAll
	static void registerProvider() {
		CipherJCEProvider.init();
	}

	private static KeyPair dstu4145KeyPair() throws Exception {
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
		byte[] plain = "Відкритий текст не кратний блоку".getBytes(StandardCharsets.UTF_8);

		Cipher enc = Cipher.getInstance("GOST28147/CFB/NoPadding", CipherJCEProvider.provider_name);
		enc.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = enc.doFinal(plain);
		assertFalse(java.util.Arrays.equals(plain, encrypted));

		Cipher dec = Cipher.getInstance("GOST28147/CFB/NoPadding", CipherJCEProvider.provider_name);
		dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
		assertArrayEquals(plain, dec.doFinal(encrypted));
	}

	@Test
	void dstu4145KeyAgreementGivesBothSidesOneKey() throws Exception {
		KeyPair alice = dstu4145KeyPair();
		KeyPair bob = dstu4145KeyPair();

		KeyAgreement ka = KeyAgreement.getInstance("DSTU4145DH", CipherJCEProvider.provider_name);
		ka.init(alice.getPrivate());
		ka.doPhase(bob.getPublic(), true);
		SecretKey aliceKey = ka.generateSecret("GOST28147");

		KeyAgreement kb = KeyAgreement.getInstance("DSTU4145DH", CipherJCEProvider.provider_name);
		kb.init(bob.getPrivate());
		kb.doPhase(alice.getPublic(), true);
		SecretKey bobKey = kb.generateSecret("GOST28147");

		assertEquals(32, aliceKey.getEncoded().length);
		assertArrayEquals(aliceKey.getEncoded(), bobKey.getEncoded());
	}

	/**
	 * ДСТУ 7564:2014, приклад для 512-бітного повідомлення 00 01 ... 3F.
	 */
	@Test
	void kupyna256GivesStandardExampleValue() throws Exception {
		byte[] message = new byte[64];
		for (int i = 0; i < message.length; i++) {
			message[i] = (byte) i;
		}
		MessageDigest md = MessageDigest.getInstance(AlgNames.DIGEST_KUPYNA256, CipherJCEProvider.provider_name);
		assertArrayEquals(hex("08F4EE6F1BE6903B324C4E27990CB24EF69DD58DBE84813EE0A52F6631239875"), md.digest(message));
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
