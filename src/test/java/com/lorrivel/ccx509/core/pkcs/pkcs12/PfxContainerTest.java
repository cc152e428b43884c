package com.lorrivel.ccx509.core.pkcs.pkcs12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyMedia;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.gen.KeyAlgorithmIdentifier;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A PKCS#12 key container made and reopened through the library's key media factory.
 */
class PfxContainerTest
{
	private static KeyMediaProvider provider(KeyMedia media)
	{
		return ((KeyMediaBase) media).getKeyProvider();
	}

	private static boolean contains(byte[] haystack, byte[] needle)
	{
		outer:
		for (int i = 0; i + needle.length <= haystack.length; i++)
		{
			for (int j = 0; j < needle.length; j++)
				if (haystack[i + j] != needle[j])
					continue outer;
			return true;
		}
		return false;
	}

	@Test
	void containerWrittenWithPasswordOpensWithItAndRefusesAWrongOne() throws Exception
	{
		ByteArrayContainerIO io = new ByteArrayContainerIO();
		KeyMediaProvider created = provider(KeyMediaFactory.createNew(io, "right password"));
		CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
		AlgorithmIdentifier keyAlgId = new AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_le,
				new DERSequence(DSTUObjectIdentifiers.dstu4145_pb_le_nc_257));
		KeyIdentifier keyId = created.generateAsymKey(AsymKeyGenerationParameters.getBuilder()
				.setAlgorithm((KeyGenAlgorithm) new KeyAlgorithmIdentifier(cryptoConfig, keyAlgId))
				.setKeyType(KeyType.SIGNATURE).build()).getKeyId();
		created.flush(false);
		byte[] image = io.getBytes();
		byte[] keyBytes = created.getPrivateKey(keyId).getPrivateKeyInfo().getKeyBytes();

		// the key is stored encrypted, not in the clear
		assertFalse(contains(image, keyBytes));

		KeyMediaProvider reopened = provider(
				KeyMediaFactory.getInstance(new Properties(), new ByteArrayContainerIO(image), "right password"));
		assertEquals(1, reopened.getPrivateKeyIds().size());
		assertArrayEquals(keyBytes, reopened.getPrivateKey(keyId).getPrivateKeyInfo().getKeyBytes());

		assertThrows(CCX509InvalidPasswordException.class, () -> KeyMediaFactory.getInstance(new Properties(),
				new ByteArrayContainerIO(image), "wrong password"));
	}
}
