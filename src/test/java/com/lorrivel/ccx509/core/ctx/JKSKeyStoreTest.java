/*
 * Writes a JKS key store with the JDK's own implementation, holding an RSA private key and a
 * one-certificate chain. The library's JKSKeyStore then reads the store and recovers the key. The
 * store password and the key password differ, which lets the test show which of them protects the
 * entry.
 */
package com.lorrivel.ccx509.core.ctx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrivel.ccx509.SelfSignedKeyMedia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The key store is written by the JDK's own JKS implementation; the library must recover the
 * private key it protects.
 */
class JKSKeyStoreTest {

	@Test
	void recoversKeyProtectedByTheJdkAndRejectsWrongPassword() throws Exception {
		char[] storePassword = "store-pass".toCharArray();
		char[] keyPassword = "key-pass".toCharArray();

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		PrivateKey privateKey = kpg.generateKeyPair().getPrivate();
		// setKeyEntry needs a certificate chain. This certificate comes from a self-signed test
		// container, and its key has nothing to do with the RSA key generated above.
		byte[] certBytes = SelfSignedKeyMedia.create(new X509Name("CN=JKS Entry,C=UA"), Collections.emptyMap())
				.certificate.getEncoded();
		// The DER bytes are turned into a JDK Certificate so the JDK key store can accept them.
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));

		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setKeyEntry("entry", privateKey, keyPassword, new Certificate[] { cert });
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		jks.store(bos, storePassword);

		JKSKeyStore store = JKSKeyStore.getInstance(new ByteArrayInputStream(bos.toByteArray()), storePassword);
		JKSKeyStore.ProtectedEntry entry = store.getKeys().get("entry");
		// The recovered bytes must equal the key's encoding as the JDK gives it, which for an RSA
		// private key is PKCS#8.
		assertArrayEquals(privateKey.getEncoded(), entry.recover(keyPassword));
		// The store password opened the store but must not unlock the entry.
		assertThrows(UnrecoverableKeyException.class, () -> entry.recover(storePassword));
	}
}
