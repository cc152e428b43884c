package com.lorrivel.ccx509.core.crypto.kdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.params.KeyParameter;

class PBKDF2FactoryTest {

	/**
	 * PBKDF2 з HMAC ГОСТ 34.311 (таблиця замін ДСТУ 4145 за замовчуванням), 3 ітерації, ключ довший
	 * за геш (два блоки), пароль у UTF-8. Очікуване значення: Bouncy Castle 1.87
	 * PKCS5S2ParametersGenerator з GOST3411Digest і тією ж таблицею (розгорнутою).
	 */
	@Test
	void derivesKnownKeyWithGost34311Prf() throws Exception {
		byte[] salt = "salt-for-pbkdf2!".getBytes(StandardCharsets.UTF_8);
		PBKDF2Parameters params = new PBKDF2Parameters(salt, 3, 0,
				new AlgorithmIdentifier(DSTUObjectIdentifiers.id_hmacGost34311));
		AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, params);

		// 384 bits are 48 bytes, one and a half 32-byte hash outputs. So two PRF blocks are
		// computed, and the second is cut to 16 bytes.
		KeyParameter key = (KeyParameter) PBKDF2Factory.getInstance()
				.getGenerator(algId, "пароль".toCharArray()).generateDerivedParameters(384);

		assertArrayEquals(HexFormat.of().parseHex("3b13794f1e78cf3025d0787baa236a3178b2fffff16a3786"
				+ "d59e0c1fa478078c50e422ab9cee76f14285de22dd2353bc"), key.getKey());
	}
}
