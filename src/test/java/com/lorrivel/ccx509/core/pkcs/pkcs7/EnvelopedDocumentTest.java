package com.lorrivel.ccx509.core.pkcs.pkcs7;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.EnvelopedData;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;
import ply.bouncycastle.asn1.cms.RecipientInfo;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Data enveloped for a recipient's certificate and opened again through the library context, as the
 * encryption and decryption tasks do: DSTU 4145 static key agreement on one curve (the originator is
 * named by its certificate) and GOST 28147 content encryption, whose wrapped key is checked. Each party holds a key agreement key
 * made by its own key container, certified by a common test CA.
 */
class EnvelopedDocumentTest
{
	/**
	 * Readable data with non-ASCII characters, encoded as UTF-8.
	 */
	private static final byte[] DATA = "Договір № 17, додаток 2".getBytes(StandardCharsets.UTF_8);

	private static CCX509Context alice, bob;
	private static CCX509Certificate bobCert;

	@BeforeAll
	static void makeParties() throws Exception
	{
		SelfSignedKeyMedia ca = SelfSignedKeyMedia.create(new X509Name("CN=Test CA,O=Test,C=UA"), Map.of());
		alice = newParty(ca, "alice");
		bob = newParty(ca, "bob");
		// Bob's key agreement certificate, issued by the shared CA, is the recipient used in every
		// test.
		bobCert = (CCX509Certificate) bob.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
	}

	/** A context over a new key container with a key agreement key and its certificate from the CA. */
	private static CCX509Context newParty(SelfSignedKeyMedia ca, String name) throws Exception
	{
		CCX509Context ctx = new CCX509Context(new Properties(), KeyAgreementParty.create(ca, name).media, null);
		// Each party gets the CA certificate, so the other party's certificate can be chained to
		// it.
		ctx.addCertificate(ca.certificate, true, false);
		return ctx;
	}

	/** Alice envelopes the data for Bob as the encryption task does (data type, sender certificate embedded). */
	private static byte[] encryptForBob() throws Exception
	{
		// Alice must hold Bob's certificate in her context before enveloping for it.
		alice.addCertificate(bobCert);
		// The OID is the PKCS#7 data content type.
		return alice.createEnvelopedDocument("1.2.840.113549.1.7.1", DATA, List.of(bobCert), true, false);
	}

	private static byte[] decrypt(CCX509Context ctx, byte[] enveloped) throws Exception
	{
		return ctx.openEncryptedDocument(new ByteArrayInputStream(enveloped)).decrypt();
	}

	@Test
	void changedWrappedKeyIsRefused() throws Exception
	{
		// the content is GOST 28147 CFB without a MAC; the wrapped content key carries one
		byte[] enveloped = encryptForBob();
		// same curve on both sides: static agreement, the originator named by its certificate
		assertNotNull(recipientInfo(enveloped).getOriginator().getIssuerAndSerialNumber());
		// The wrapped content key is taken from the first encrypted key of the first recipient.
		byte[] wrappedKey = RecipientEncryptedKey.getInstance(
				recipientInfo(enveloped).getRecipientEncryptedKeys().getObjectAt(0)).getEncryptedKey().getOctets();

		// This flips a bit at offset 5 inside the first place where the wrapped key's bytes occur
		// in the encoding. It needs a wrapped key longer than 5 bytes.
		enveloped[indexOf(enveloped, wrappedKey) + 5] ^= 1;
		// The wrapped key's MAC must reject the change, so decryption throws instead of returning
		// wrong plaintext.
		assertThrows(CCX509CipherException.class, () -> decrypt(bob, enveloped));
	}

	/**
	 * Decodes ContentInfo, then EnvelopedData, then the first RecipientInfo. getInstance fails if
	 * that recipient is not key agreement.
	 */
	private static KeyAgreeRecipientInfo recipientInfo(byte[] enveloped) throws Exception
	{
		EnvelopedData ed = EnvelopedData.getInstance(
				ContentInfo.getInstance(ASN1Object.fromByteArray(enveloped)).getContent());
		return KeyAgreeRecipientInfo.getInstance(
				RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(0)).getInfo());
	}

	/**
	 * Returns the first match only. A miss fails the test with AssertionError.
	 */
	private static int indexOf(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length))
				return i;
		throw new AssertionError("not found");
	}
}
