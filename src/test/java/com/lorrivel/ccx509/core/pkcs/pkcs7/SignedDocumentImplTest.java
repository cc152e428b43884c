package com.lorrivel.ccx509.core.pkcs.pkcs7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyMedia;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.gen.KeyAlgorithmIdentifier;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * CMS signatures made and checked through the library context: each signer is a key container
 * holding a DSTU 4145 key made by the container itself and a self-issued certificate for it.
 */
class SignedDocumentImplTest
{
	@TempDir
	static Path dir;

	private static Signer alice;
	private static Signer bob;

	private static final byte[] DATA = "Договір № 17".getBytes(StandardCharsets.UTF_8);

	/** Certificates are self-issued, so their path is not validated against a trust list. */
	private static final SignatureVerifyOptions VERIFY = SignatureVerifyOptions.getBuilder()
			.setSkipValidityCheck(true).build();

	private static final SignatureCreateOptions SIGN = new SignatureCreateOptions.Builder()
			.setSkipCertValidation(true)
			.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT).build();

	private static final class Signer
	{
		CCX509Context ctx;
		CCX509Certificate cert;
	}

	@BeforeAll
	static void makeSigners() throws Exception
	{
		alice = newSigner("alice");
		bob = newSigner("bob");
	}

	private static Signer newSigner(String name) throws Exception
	{
		Properties cfg = new Properties();
		KeyMedia media = KeyMediaFactory.createNew(cfg,
				new CCX509FileContainerIO(dir.resolve(name + ".pfx").toString()), "test-" + name);
		KeyMediaProvider provider = ((KeyMediaBase) media).getKeyProvider();
		CryptoConfig cryptoConfig = provider.getCryptoConfig();

		// DSTU 4145 key on the standard 257-bit curve, little-endian form
		AlgorithmIdentifier keyAlgId = new AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_le,
				new DERSequence(DSTUObjectIdentifiers.dstu4145_pb_le_nc_257));
		AsymKeyGenerationParameters keyGenParams = AsymKeyGenerationParameters.getBuilder()
				.setAlgorithm((KeyGenAlgorithm) new KeyAlgorithmIdentifier(cryptoConfig, keyAlgId))
				.setKeyType(KeyType.SIGNATURE)
				.setCryptoPolicy(CryptoPolicy.getDefaultPolicy())
				.build();
		PublicKeyWithKeyId key = provider.generateAsymKey(keyGenParams);
		KeyIdentifier keyId = key.getKeyId();

		X509Name subject = new X509Name("CN=" + name + ",O=Test,C=UA");
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
		gen.setSerialNumber(new DERInteger(BigInteger.valueOf(now)));
		gen.setIssuer(subject);
		gen.setSubject(subject);
		gen.setStartDate(new Time(new Date(now - 86400000L)));
		gen.setEndDate(new Time(new Date(now + 86400000L)));
		gen.setSubjectPublicKeyInfo(JCEHelper.getSpkiFromPublicKey(key.getPubKey()));
		X509ExtensionsGenerator extGen = new X509ExtensionsGenerator();
		extGen.addExtension(X509Extension.subjectKeyIdentifier, false,
				new SubjectKeyIdentifier(keyId.getBytes()));
		extGen.addExtension(X509Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		gen.setExtensions(extGen.generate());

		ASN1ObjectIdentifier sigAlgOid = cryptoConfig.getSigAlgOidFromKey(key.getPubKey());
		SignatureProvider signer = provider.initSign(sigAlgOid, keyId);
		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(signer.getSigAlgorithmOid());
		gen.setSignature(sigAlgId);
		TBSCertificateStructure tbs = gen.generateTBSCertificate();
		signer.update(tbs.getDEREncoded());
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(sigAlgId);
		v.add(new DERBitString(signer.sign()));
		CCX509Certificate cert = CCX509Certificate.getInstance(new DERSequence(v));

		provider.addCertificate(cert, true);
		provider.selectKey(KeyType.SIGNATURE, keyId);

		Signer s = new Signer();
		s.ctx = new CCX509Context(cfg, media, null);
		s.cert = cert;
		return s;
	}

	private static byte[] signEmbedded(Signer signer) throws Exception
	{
		SignedDocument sdoc = signer.ctx.create_signed_document(DATA);
		assertTrue(sdoc.sign(SIGN));
		return sdoc.get_encoded();
	}

	@Test
	void signatureVerifiesAndNamesTheSigner() throws Exception
	{
		byte[] encoded = signEmbedded(alice);

		// opened by another party, which knows the signer only from the document
		SignedDocument sdoc = bob.ctx.open_signed_document(encoded);
		assertEquals(1, sdoc.get_signers_count());
		CCX509SignerInfo si = sdoc.get_signer_info(0);
		assertTrue(si.verify(VERIFY));
		assertEquals(alice.cert, si.get_signing_certificate_info());
		assertEquals(alice.cert, ((SignedDocumentImpl.SignerInfo) si).getSignerCertPath().getUserCert());
	}

	@Test
	void changedContentFailsVerification() throws Exception
	{
		SignedDocument sdoc = bob.ctx.open_signed_document(signEmbedded(alice));
		byte[] changed = sdoc.detachContentData().clone();
		changed[0] ^= 1;
		sdoc.encapsulateContentData(changed);

		assertFalse(sdoc.get_signer_info(0).verify(VERIFY));
	}

	@Test
	void detachedSignatureVerifiesAgainstItsData() throws Exception
	{
		SignedDocument created = alice.ctx.create_signed_document((byte[]) null);
		assertTrue(created.sign(new ByteArrayInputStream(DATA), SIGN));

		SignedDocument sdoc = bob.ctx.open_signed_document(created.get_encoded());
		assertNull(sdoc.get_content_data());
		CCX509SignerInfo si = sdoc.get_signer_info(0);
		assertTrue(si.verify(VERIFY, new ByteArrayInputStream(DATA)));
		assertFalse(si.verify(VERIFY, new ByteArrayInputStream("Договір № 71".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void sameSignerIsRefusedWhenDuplicatesAreOff() throws Exception
	{
		SignedDocument sdoc = alice.ctx.open_signed_document(signEmbedded(alice));
		SignatureCreateOptions noDuplicates = new SignatureCreateOptions.Builder()
				.setSkipCertValidation(true).enableDuplicateSigners(false).build();

		assertFalse(sdoc.sign(noDuplicates));
		assertEquals(1, sdoc.get_signers_count());
		SignedDocument other = bob.ctx.open_signed_document(sdoc.get_encoded());
		assertTrue(other.sign(noDuplicates));
		assertEquals(2, other.get_signers_count());
	}

	@Test
	void secondSignerIsListedAndBothVerify() throws Exception
	{
		SignedDocument cosigned = bob.ctx.open_signed_document(signEmbedded(alice));
		assertTrue(cosigned.sign(SIGN));

		SignedDocument sdoc = alice.ctx.open_signed_document(cosigned.get_encoded());
		assertEquals(2, sdoc.get_signers_count());
		Set<Object> signers = new HashSet<>();
		for (int i = 0; i < 2; i++)
		{
			CCX509SignerInfo si = sdoc.get_signer_info(i);
			assertTrue(si.verify(VERIFY));
			signers.add(si.get_signing_certificate_info());
		}
		assertEquals(Set.of(alice.cert, bob.cert), signers);
	}
}
