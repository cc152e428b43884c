/*
 * Tests that CMS signed documents work when made in one signer's context and opened in another's.
 * A signature must verify and name its signer from the embedded certificate. Changed content must
 * fail. A detached signature must verify only against its own data. A second signature by the same
 * signer is refused when duplicates are off. Two static signers are made once before all tests and
 * shared by every test, each with its own context.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * CMS signatures made and checked through the library context: each signer is a key container
 * holding a DSTU 4145 key made by the container itself and a self-issued certificate for it.
 */
class SignedDocumentImplTest
{
	private static Signer alice;
	private static Signer bob;

	/**
	 * The UTF-8 text is non-ASCII, so its bytes differ from its character count.
	 */
	private static final byte[] DATA = "Договір № 17".getBytes(StandardCharsets.UTF_8);

	/** Certificates are self-issued, so their path is not validated against a trust list. */
	private static final SignatureVerifyOptions VERIFY = SignatureVerifyOptions.getBuilder()
			.setSkipValidityCheck(true).build();

	/**
	 * Signing skips certificate validation and embeds only the signer's own certificate in the
	 * document.
	 */
	private static final SignatureCreateOptions SIGN = new SignatureCreateOptions.Builder()
			.setSkipCertValidation(true)
			.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT).build();

	private record Signer(CCX509Context ctx, CCX509Certificate cert) {}

	@BeforeAll
	static void makeSigners() throws Exception
	{
		alice = newSigner("alice");
		bob = newSigner("bob");
	}

	private static Signer newSigner(String name) throws Exception
	{
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=" + name + ",O=Test,C=UA"), Map.of());
		// The context has no settings and no proxy transport, so it works only from its own key
		// container and the documents given to it.
		return new Signer(new CCX509Context(new Properties(), media.keyMedia, null), media.certificate);
	}

	private static byte[] signEmbedded(Signer signer) throws Exception
	{
		SignedDocument sdoc = signer.ctx().create_signed_document(DATA);
		assertTrue(sdoc.sign(SIGN));
		// The encoding includes the data, because the document was created with it.
		return sdoc.get_encoded();
	}

	@Test
	void signatureVerifiesAndNamesTheSigner() throws Exception
	{
		byte[] encoded = signEmbedded(alice);

		// opened by another party, which knows the signer only from the document
		SignedDocument sdoc = bob.ctx().open_signed_document(encoded);
		assertEquals(1, sdoc.get_signers_count());
		CCX509SignerInfo si = sdoc.get_signer_info(0);
		assertTrue(si.verify(VERIFY));
		assertEquals(alice.cert(), si.get_signing_certificate_info());
		// The cast reaches the implementation's signer path. Bob's container does not hold alice's
		// certificate, so the path's user certificate is the one embedded in the document.
		assertEquals(alice.cert(), ((SignedDocumentImpl.SignerInfo) si).getSignerCertPath().getUserCert());
	}

	@Test
	void signerPathRequiresEmbeddedCertificatesOnlyWhenAsked() throws Exception
	{
		SignedDocument created = alice.ctx().create_signed_document(DATA);
		// With NONE, no certificate goes into the document.
		assertTrue(created.sign(new SignatureCreateOptions.Builder().setSkipCertValidation(true)
				.embedCertificates(SignatureCreateOptions.EmbedOption.NONE).build()));

		// alice's key container holds the certificate that the document leaves out
		SignedDocumentImpl.SignerInfo si = (SignedDocumentImpl.SignerInfo) alice.ctx()
				.open_signed_document(created.get_encoded()).get_signer_info(0);
		// With USE, the certificate held in alice's own container completes the path. With
		// REQUIRE, the path must come from the document, which has none, so it throws.
		assertEquals(alice.cert(), si.getSignerCertPath(IgnoreUseRequire.USE).getUserCert());
		assertThrows(CCX509CertificateNotFoundException.class, () -> si.getSignerCertPath(IgnoreUseRequire.REQUIRE));
	}

	@Test
	void changedContentFailsVerification() throws Exception
	{
		SignedDocument sdoc = bob.ctx().open_signed_document(signEmbedded(alice));
		// The content is copied before one bit is flipped. The change then reaches the document
		// only through encapsulateContentData.
		byte[] changed = sdoc.detachContentData().clone();
		changed[0] ^= 1;
		sdoc.encapsulateContentData(changed);

		// The signature was made over the original content, so the changed content fails
		// verification.
		assertFalse(sdoc.get_signer_info(0).verify(VERIFY));
	}

	@Test
	void detachedSignatureVerifiesAgainstItsData() throws Exception
	{
		// A null content makes the signature detached, and the data is passed as a stream when
		// signing.
		SignedDocument created = alice.ctx().create_signed_document((byte[]) null);
		assertTrue(created.sign(new ByteArrayInputStream(DATA), SIGN));

		SignedDocument sdoc = bob.ctx().open_signed_document(created.get_encoded());
		// The opened document carries no content.
		assertNull(sdoc.get_content_data());
		CCX509SignerInfo si = sdoc.get_signer_info(0);
		assertTrue(si.verify(VERIFY, new ByteArrayInputStream(DATA)));
		// A message with two digits swapped must not verify.
		assertFalse(si.verify(VERIFY, new ByteArrayInputStream("Договір № 71".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void sameSignerIsRefusedWhenDuplicatesAreOff() throws Exception
	{
		SignedDocument sdoc = alice.ctx().open_signed_document(signEmbedded(alice));
		SignatureCreateOptions noDuplicates = new SignatureCreateOptions.Builder()
				.setSkipCertValidation(true).enableDuplicateSigners(false).build();

		// Alice already signed this document, so signing it again with duplicates off is refused
		// and the signer count stays at 1.
		assertFalse(sdoc.sign(noDuplicates));
		assertEquals(1, sdoc.get_signers_count());
		SignedDocument other = bob.ctx().open_signed_document(sdoc.get_encoded());
		// Bob is a different signer, so his signature is added even with duplicates off.
		assertTrue(other.sign(noDuplicates));
		assertEquals(2, other.get_signers_count());
		// Reopening from the encoding makes both signer infos come from the parsed bytes, not from
		// the object that was signed.
		SignedDocument cosigned = bob.ctx().open_signed_document(other.get_encoded());
		Set<Object> signers = new HashSet<>();
		for (int i = 0; i < 2; i++)
		{
			CCX509SignerInfo si = cosigned.get_signer_info(i);
			assertTrue(si.verify(VERIFY));
			signers.add(si.get_signing_certificate_info());
		}
		// The set holds both signing certificates, so each signer info names a different signer.
		assertEquals(Set.of(alice.cert(), bob.cert()), signers);
	}

	@Test
	void certificateOfAnotherSignatureByTheSameSignerIsKeptWhenOneDropsItsOwn() throws Exception
	{
		// Alice signs twice, with her certificate embedded each time.
		SignedDocument twice = alice.ctx().open_signed_document(signEmbedded(alice));
		assertTrue(twice.sign(SIGN));
		SignedDocument sdoc = alice.ctx().open_signed_document(twice.get_encoded());
		// Only the first signer info has its embedded certificates removed.
		sdoc.get_signer_info(0).removeEmbeddedCertificates(true, false);

		SignedDocument opened = bob.ctx().open_signed_document(sdoc.get_encoded());
		// Bob does not hold alice's certificate, so the second signature verifies only if the
		// shared certificate is still in the document.
		assertTrue(opened.get_signer_info(1).verify(VERIFY));
	}
}
