/*
 * Tests ASiC-S containers. A detached signature over DATA is made through a shared context and
 * packed with the data into a container, either in memory or in a file, then opened again and
 * checked. media and ctx are set up once in @BeforeAll and closed in @AfterAll, so every test uses
 * the same selected key. Each test makes its own signature through detachedSignature. The last
 * test builds a ZIP by hand whose mimetype names ASiC-E and expects the library to refuse it.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.AsicSContainer;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * ASiC-S containers made and read through the library context.
 */
class AsicSContainerTest
{
	/**
	 * The bytes every signature covers; data read back from a container is compared with them.
	 */
	private static final byte[] DATA = "Акт приймання № 5".getBytes(StandardCharsets.UTF_8);

	/** The certificate is self-issued, so its path is not validated against a trust list. */
	private static final SignatureVerifyOptions VERIFY = SignatureVerifyOptions.getBuilder()
			.setSkipValidityCheck(true).build();

	private static SelfSignedKeyMedia media;
	private static CCX509Context ctx;

	/**
	 * JUnit gives each test a new temporary directory here and removes it afterwards.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void makeSigner() throws Exception
	{
		media = SelfSignedKeyMedia.create(new X509Name("CN=ASiC Signer,O=Test,C=UA"), Collections.emptyMap());
		ctx = media.openContext();
		// Selecting the key here, before any test signs, is what makes sign in detachedSignature
		// use this key.
		ctx.selectPrivateKey(KeyType.SIGNATURE, media.certificate);
	}

	@AfterAll
	static void closeContext() throws Exception
	{
		ctx.close();
	}

	private static SignedDocument detachedSignature() throws Exception
	{
		// The cast picks the byte[] overload. The data reaches the signature only through the
		// stream given to sign.
		SignedDocument sdoc = ctx.create_signed_document((byte[]) null);
		assertTrue(sdoc.sign(new ByteArrayInputStream(DATA), new SignatureCreateOptions.Builder()
				.setSkipCertValidation(true).build()));
		return sdoc;
	}

	private static boolean verify(AsicSContainer asic) throws Exception
	{
		// The container's data stream is fed to the verifier and closed afterwards. The outcome is
		// returned as a boolean, not thrown.
		try (InputStream data = asic.getSignedDataStream())
		{
			// Only signer info 0 is checked, because the signatures made here have one signer.
			return asic.getSignature().get_signer_info(0).verify(VERIFY, data);
		}
	}

	@Test
	void containerWithDataAndSignatureReadsBackAndVerifies() throws Exception
	{
		SignedDocument sdoc = detachedSignature();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ctx.asicsCreate(bos, sdoc, new ByteArrayInputStream(DATA), "act.txt");
		try (AsicSContainer asic = ctx.asicOpen(bos.toByteArray()))
		{
			assertEquals("act.txt", asic.getSignedDataFileName());
			// DATA.length counts UTF-8 bytes, not characters, so the Cyrillic text gives a larger
			// number than its letter count.
			assertEquals(DATA.length, asic.getSignedDataSize());
			try (InputStream is = asic.getSignedDataStream())
			{
				assertArrayEquals(DATA, is.readAllBytes());
			}
			assertTrue(verify(asic));
		}

		// The file lies in this test's temporary directory.
		File file = dir.resolve("act.asics").toFile();
		ctx.asicsCreateFile(file, sdoc, new ByteArrayInputStream(DATA), "act.txt");
		try (AsicSContainer asic = ctx.asicOpen(file))
		{
			assertEquals("act.txt", asic.getSignedDataFileName());
			assertTrue(verify(asic));
		}
	}

	@Test
	void containerWhoseDataDiffersFromTheSignedDataFailsVerification() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The signature covers DATA but the container holds different text, so verify must return
		// false rather than throw.
		ctx.asicsCreate(bos, detachedSignature(),
				new ByteArrayInputStream("Акт приймання № 6".getBytes(StandardCharsets.UTF_8)), "act.txt");
		try (AsicSContainer asic = ctx.asicOpen(bos.toByteArray()))
		{
			assertFalse(verify(asic));
		}
	}

	@Test
	void containerOfAnotherTypeIsRefused() throws Exception
	{
		// The container holds a data file and a signature under META-INF, but its mimetype names
		// ASiC-E, so asicOpen is expected to refuse it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos))
		{
			zos.putNextEntry(new ZipEntry("mimetype"));
			zos.write("application/vnd.etsi.asic-e+zip".getBytes(StandardCharsets.US_ASCII));
			zos.putNextEntry(new ZipEntry("act.txt"));
			zos.write(DATA);
			zos.putNextEntry(new ZipEntry("META-INF/signature.p7s"));
			zos.write(detachedSignature().get_encoded());
		}
		assertThrows(CCX509InvalidSignatureFormatException.class, () -> ctx.asicOpen(bos.toByteArray()));
	}
}
