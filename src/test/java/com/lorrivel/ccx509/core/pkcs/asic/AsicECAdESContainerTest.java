/*
 * Signs one file into an ASiC-E container with a CAdES signature, through a context over a
 * self-signed test key. The container is read back and verified, then rebuilt with changed file
 * content, and that copy must fail verification. replaceEntry does the rebuild by copying the ZIP
 * entry by entry.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.asic.AsicECAdESBuilder;
import com.lorrivel.ccx509.asic.AsicECAdESContainer;
import com.lorrivel.ccx509.asic.AsicECAdESDataToBeSignedEntry;
import com.lorrivel.ccx509.asic.AsicECAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * ASiC-E container with a CAdES signature over its ASiC manifest, built and read through the
 * library context.
 */
class AsicECAdESContainerTest
{
	/**
	 * Validity checking is skipped because the signer's certificate is a self-signed test
	 * certificate.
	 */
	private static final SignatureVerifyOptions VERIFY = SignatureVerifyOptions.getBuilder()
			.setSkipValidityCheck(true).build();

	/** Copies the container, replacing the content of one entry. */
	private static byte[] replaceEntry(byte[] zip, String name, byte[] data) throws Exception
	{
		// Entries are recreated by name only, so attributes such as compression method or time are
		// not carried over. Only the content of the named entry is swapped.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
				ZipOutputStream zos = new ZipOutputStream(bos))
		{
			// The loop ends when getNextEntry returns null at the end of the archive.
			for (ZipEntry e = zis.getNextEntry(); null != e; e = zis.getNextEntry())
			{
				zos.putNextEntry(new ZipEntry(e.getName()));
				zos.write(e.getName().equals(name) ? data : zis.readAllBytes());
			}
		}
		return bos.toByteArray();
	}

	@Test
	void signedManifestVerifiesAndDataChangeIsFound() throws Exception
	{
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=ASiC-E Signer,O=Test,C=UA"),
				Collections.emptyMap());
		try (CCX509Context ctx = media.openContext())
		{
			// The signature built below is made with the key selected here.
			ctx.selectPrivateKey(KeyType.SIGNATURE, media.certificate);
			AsicECAdESBuilder builder = ctx.asicECAdESGetBuilder();
			builder.addFile(new AsicECAdESDataToBeSignedEntry("act.txt",
					"Акт № 5".getBytes(StandardCharsets.UTF_8), "text/plain"));
			// The signature covers the set of file names given, here only act.txt.
			builder.addSignature(Set.of("act.txt"), new SignatureCreateOptions.Builder()
					.setSkipCertValidation(true).build());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			builder.build(bos);

			AsicECAdESContainer asic = ctx.asicECAdESOpen(new ByteArrayInputStream(bos.toByteArray()));
			List<AsicECAdESSignature> sigs = new ArrayList<>(asic.getSignatures());
			assertEquals(1, sigs.size());
			assertEquals(List.of("act.txt"), new ArrayList<>(sigs.get(0).getReferencedFiles()));
			assertTrue(sigs.get(0).verify(VERIFY));

			// Only the data entry changes and the manifest and signature entries are copied as
			// they are, so the failure expected below can come only from the changed content.
			byte[] changed = replaceEntry(bos.toByteArray(), "act.txt", "Акт № 6".getBytes(StandardCharsets.UTF_8));
			asic = ctx.asicECAdESOpen(new ByteArrayInputStream(changed));
			assertFalse(asic.getSignatures().iterator().next().verify(VERIFY));
		}
	}
}
