/*
 * Checks that a PKCS#12 container made by SelfSignedKeyMedia keeps its private key encrypted,
 * opens through KeyMediaFactory with its password and refuses a wrong one. It also checks that a
 * container saved and loaded without a password, then given one by changePassword and flush, ends
 * up holding its key encrypted under the new password. Key bytes taken from the original provider
 * are the reference: they must not appear anywhere in a written image, and they must match after
 * reopening. The provider helper reaches the key provider behind a KeyMedia, and contains searches
 * an image for those bytes.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyMedia;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * A PKCS#12 key container made and reopened through the library's key media factory.
 */
class PfxContainerTest
{
	/**
	 * Casting to KeyMediaBase throws ClassCastException for any other KeyMedia implementation.
	 */
	private static KeyMediaProvider provider(KeyMedia media)
	{
		return ((KeyMediaBase) media).getKeyProvider();
	}

	/**
	 * Plain byte-by-byte search: each start i is tried, and the labelled continue moves to the
	 * next start at the first mismatch. The loop bound keeps i + j inside haystack. For example,
	 * needle {2,3} in haystack {1,2,3} fails at i=0 and matches at i=1. An empty needle matches at
	 * i=0 and returns true.
	 */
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
		// the container SelfSignedKeyMedia makes is written with the password "password1"
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Pfx Owner,O=Test,C=UA"), Map.of());
		KeyMediaProvider created = provider(media.keyMedia);
		KeyIdentifier keyId = media.certificate.getSubjectKeyId();
		byte[] image = SelfSignedKeyMedia.containerBytes(media.keyMedia);
		// Plaintext key bytes from the provider that created the container, used by the byte
		// search and the comparisons below.
		byte[] keyBytes = created.getPrivateKey(keyId).getPrivateKeyInfo().getKeyBytes();

		// the key is stored encrypted, not in the clear
		assertFalse(contains(image, keyBytes));

		// Reopens from the image bytes alone with empty Properties, so the key can come only from
		// decrypting the container with "password1".
		KeyMediaProvider reopened = provider(
				KeyMediaFactory.getInstance(new Properties(), new ByteArrayContainerIO(image), "password1"));
		assertEquals(1, reopened.getPrivateKeyIds().size());
		assertArrayEquals(keyBytes, reopened.getPrivateKey(keyId).getPrivateKeyInfo().getKeyBytes());

		// A wrong password must end in CCX509InvalidPasswordException rather than a media with no
		// keys.
		assertThrows(CCX509InvalidPasswordException.class, () -> KeyMediaFactory.getInstance(new Properties(),
				new ByteArrayContainerIO(image), "wrong password"));
	}

	@Test
	void passwordGivenToAContainerWithoutOneIsSavedAndEncryptsItsKey() throws Exception
	{
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Pfx Owner,O=Test,C=UA"), Map.of());
		KeyIdentifier keyId = media.certificate.getSubjectKeyId();
		byte[] keyBytes = provider(media.keyMedia).getPrivateKey(keyId).getPrivateKeyInfo().getKeyBytes();
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		((PfxContainer) provider(media.keyMedia)).saveAs(plain, false);
		ByteArrayContainerIO io = new ByteArrayContainerIO(plain.toByteArray());
		// The String cast picks the loadFrom overload that takes a password, here null, matching
		// how the container was written by saveAs above.
		PfxContainer container = PfxContainer.loadFrom(CryptoPolicy.getDefaultPolicy().getCryptoConfig(), io, (String) null);

		// The old password passed is null because the container was loaded without one.
		container.changePassword(null, "password2");
		// Writes the changed container back through io; the checks below read io.getBytes(), so
		// they see the image flush produced.
		container.flush(false);

		assertFalse(contains(io.getBytes(), keyBytes));
		KeyMediaProvider reopened = provider(
				KeyMediaFactory.getInstance(new Properties(), new ByteArrayContainerIO(io.getBytes()), "password2"));
		assertArrayEquals(keyBytes, reopened.getPrivateKey(keyId).getPrivateKeyInfo().getKeyBytes());
	}
}
