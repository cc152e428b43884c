package com.lorrivel.ccx509.core.pkcs.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTCTime;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.EnvelopedData;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;
import ply.bouncycastle.asn1.cms.RecipientInfo;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Data enveloped for a recipient's certificate and opened again through the library context, as the
 * encryption and decryption tasks do: DSTU 4145 static key agreement on one curve (the originator is
 * named by its certificate) and GOST 28147 content encryption. Each party holds a key agreement key
 * made by its own key container, certified by a common test CA.
 */
class EnvelopedDocumentTest
{
	private static final byte[] DATA = "Договір № 17, додаток 2".getBytes(StandardCharsets.UTF_8);

	private static CCX509Context alice, bob, eve;
	private static CCX509Certificate bobCert;

	@BeforeAll
	static void makeParties() throws Exception
	{
		SelfSignedKeyMedia ca = SelfSignedKeyMedia.create(new X509Name("CN=Test CA,O=Test,C=UA"), Map.of());
		alice = newParty(ca, "alice");
		eve = newParty(ca, "eve");
		bob = newParty(ca, "bob");
		bobCert = (CCX509Certificate) bob.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
	}

	/** A context over a new key container with a key agreement key and its certificate from the CA. */
	private static CCX509Context newParty(SelfSignedKeyMedia ca, String name) throws Exception
	{
		KeyMediaBase media = (KeyMediaBase) KeyMediaFactory.createNew(new ByteArrayContainerIO(), "password1");
		KeyMediaProvider provider = media.getKeyProvider();
		PublicKeyWithKeyId key = provider.generateAsymKey(AsymKeyGenerationParameters.getBuilder()
				.setAlgorithm(ca.certificate).setKeyType(KeyType.KEY_AGREEMENT).build());

		X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
		extensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyAgreement));
		extensions.addExtension(X509Extension.subjectKeyIdentifier, false,
				new SubjectKeyIdentifier(key.getKeyId().getBytes()));
		extensions.addExtension(X509Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(ca.certificate.getSubjectKeyID()));
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
		tbsGen.setIssuer(ca.certificate.getCertificate().getSubject());
		tbsGen.setSubject(new X509Name("CN=" + name + ",O=Test,C=UA"));
		tbsGen.setSerialNumber(new DERInteger(name.hashCode() & 0x7fffffff));
		tbsGen.setStartDate(new DERUTCTime(new Date(now - 3600_000L)));
		tbsGen.setEndDate(new DERUTCTime(new Date(now + 86400_000L)));
		tbsGen.setSubjectPublicKeyInfo(JCEHelper.getSpkiFromPublicKey(key.getPubKey()));
		tbsGen.setExtensions(extensions.generate());

		KeyMediaProvider caProvider = ((KeyMediaBase) ca.keyMedia).getKeyProvider();
		SignatureProvider signer = caProvider.initSign(
				caProvider.getCryptoConfig().getSigAlgOidFromKeyCert(ca.certificate, true),
				ca.certificate.getSubjectKeyId());
		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(signer.getSigAlgorithmOid());
		tbsGen.setSignature(sigAlgId);
		TBSCertificateStructure tbs = tbsGen.generateTBSCertificate();
		signer.update(tbs.getDEREncoded());
		ASN1EncodableVector cert = new ASN1EncodableVector();
		cert.add(tbs);
		cert.add(sigAlgId);
		cert.add(new DERBitString(signer.sign()));
		provider.addCertificate(CCX509Certificate.getInstance(new DERSequence(cert)), true);

		CCX509Context ctx = new CCX509Context(new Properties(), media, null);
		ctx.addCertificate(ca.certificate, true, false);
		return ctx;
	}

	/** Alice envelopes the data for Bob as the encryption task does (data type, sender certificate embedded). */
	private static byte[] encryptForBob() throws Exception
	{
		alice.addCertificate(bobCert);
		return alice.createEnvelopedDocument("1.2.840.113549.1.7.1", DATA, List.of(bobCert), true, false);
	}

	private static byte[] decrypt(CCX509Context ctx, byte[] enveloped) throws Exception
	{
		return ctx.openEncryptedDocument(new ByteArrayInputStream(enveloped)).decrypt();
	}

	@Test
	void recipientDecryptsWhatWasEncryptedForIt() throws Exception
	{
		byte[] enveloped = encryptForBob();
		assertArrayEquals(DATA, decrypt(bob, enveloped));
		// same curve on both sides: static agreement, the originator named by its certificate
		assertNotNull(recipientInfo(enveloped).getOriginator().getIssuerAndSerialNumber());
	}

	@Test
	void otherKeyCannotDecrypt() throws Exception
	{
		byte[] enveloped = encryptForBob();
		// Eve knows Bob's certificate but holds only her own key agreement key
		eve.addCertificate(bobCert);
		assertThrows(CCX509CipherException.class, () -> decrypt(eve, enveloped));
	}

	@Test
	void changedWrappedKeyIsRefused() throws Exception
	{
		// the content is GOST 28147 CFB without a MAC; the wrapped content key carries one
		byte[] enveloped = encryptForBob();
		byte[] wrappedKey = RecipientEncryptedKey.getInstance(
				recipientInfo(enveloped).getRecipientEncryptedKeys().getObjectAt(0)).getEncryptedKey().getOctets();

		enveloped[indexOf(enveloped, wrappedKey) + 5] ^= 1;
		assertThrows(CCX509CipherException.class, () -> decrypt(bob, enveloped));
	}

	private static KeyAgreeRecipientInfo recipientInfo(byte[] enveloped) throws Exception
	{
		EnvelopedData ed = EnvelopedData.getInstance(
				ContentInfo.getInstance(ASN1Object.fromByteArray(enveloped)).getContent());
		return KeyAgreeRecipientInfo.getInstance(
				RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(0)).getInfo());
	}

	private static int indexOf(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length))
				return i;
		throw new AssertionError("not found");
	}
}
