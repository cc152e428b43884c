/*
 * Signs a one-page PDF made with PDFBox as PAdES level B-B through a shared context and verifies
 * it. One byte inside the signed range is then flipped, and verification must give a failed result
 * holding CCX509InvalidSignatureException. A second PDF gets a DocMDP certification with P=1 in
 * the catalog's Perms, and signing it must throw IllegalStateException. The context is built once
 * and closed after all tests, while onePagePdf, sign and verifyAll each open and close their own
 * document.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.pades.PAdESDocument;
import com.lorrivel.ccx509.pades.PAdESSignatureCreateOptions;
import com.lorrivel.ccx509.pades.PAdESSignatureCreateProperties;
import com.lorrivel.ccx509.pades.PAdESVerificationResult;
import com.lorrivel.ccx509.pades.PDFSource;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * A small PDF signed as PAdES through the library context.
 */
class PAdESDocumentImplTest
{
	/**
	 * Certificate path validation is skipped because the signer's certificate is a self-signed
	 * test certificate.
	 */
	private static final PAdESSignatureCreateOptions SIGN = PAdESSignatureCreateOptions.getBuilder()
			.setSigLevel(SignatureLevel.LEVEL_B_B).setSkipCertPathValidation(true).build();

	private static CCX509Context ctx;

	@BeforeAll
	static void makeSigner() throws Exception
	{
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=PAdES Signer,O=Test,C=UA"),
				Collections.emptyMap());
		ctx = media.openContext();
		ctx.selectPrivateKey(KeyType.SIGNATURE, media.certificate);
	}

	@AfterAll
	static void closeContext() throws Exception
	{
		ctx.close();
	}

	private static byte[] onePagePdf(COSDictionary perms) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (PDDocument pdf = new PDDocument())
		{
			pdf.addPage(new PDPage());
			// With null, the PDF is a plain page. Otherwise the dictionary goes under the
			// catalog's Perms key, which is where a certifying signature's permissions are looked
			// for.
			if (null != perms)
				pdf.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
			pdf.save(bos);
		}
		return bos.toByteArray();
	}

	private static byte[] sign(byte[] pdf) throws Exception
	{
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// The signed file is written to its own stream and the input bytes are left as they were.
		try (PAdESDocument doc = ctx.padesOpen(PDFSource.getInstance(pdf)))
		{
			doc.sign(SIGN, PAdESSignatureCreateProperties.getBuilder().build(), signed);
		}
		return signed.toByteArray();
	}

	private static List<PAdESVerificationResult> verifyAll(byte[] pdf) throws Exception
	{
		try (PAdESDocument doc = ctx.padesOpen(PDFSource.getInstance(pdf)))
		{
			// The list holds one result for each signature in the file.
			return doc.verifyAll();
		}
	}

	@Test
	void signedPdfVerifiesAndFailsOnceASignedByteChanges() throws Exception
	{
		byte[] signedPdf = sign(onePagePdf(null));

		List<PAdESVerificationResult> results = verifyAll(signedPdf);
		assertEquals(1, results.size());
		// If verification fails, the message shows the exception held in the result.
		assertTrue(results.get(0).isSucceeded(), String.valueOf(results.get(0).getException()));

		// a byte of the binary comment after the header: inside the first signed range, and the
		// file still parses
		int[] byteRange;
		try (PDDocument pdf = Loader.loadPDF(signedPdf))
		{
			// ByteRange holds offset and length pairs. The first pair runs from the start of the
			// file up to the signature contents.
			byteRange = pdf.getLastSignatureDictionary().getByteRange();
		}
		int offset = 10;
		// For a range starting [0, 5000, ...], offset 10 passes because 0 <= 10 < 5000. If the
		// first length were 10 or less, the check would stop the test.
		assertTrue(byteRange[0] <= offset && offset < byteRange[0] + byteRange[1]);
		byte[] changed = signedPdf.clone();
		// XOR with 0x01 flips only the lowest bit, so the file keeps its length and every offset
		// in the byte range.
		changed[offset] ^= 0x01;

		results = verifyAll(changed);
		assertEquals(1, results.size());
		assertTrue(results.get(0).isFailed());
		// The failure is reported inside the result, not thrown from verifyAll.
		assertInstanceOf(CCX509InvalidSignatureException.class, results.get(0).getException());
	}

	@Test
	void documentCertifiedWithNoChangesAllowedIsNotSigned() throws Exception
	{
		// DocMDP transform parameters with P=1: no change of any kind is permitted
		COSDictionary transformParams = new COSDictionary();
		transformParams.setInt(COSName.P, 1);
		// The reference ties the DocMDP transform method to its parameters, and a one-element
		// array under Reference holds it in the certifying signature dictionary.
		COSDictionary reference = new COSDictionary();
		reference.setItem(COSName.TRANSFORM_METHOD, COSName.DOCMDP);
		reference.setItem(COSName.TRANSFORM_PARAMS, transformParams);
		COSArray references = new COSArray();
		references.add(reference);
		COSDictionary certifyingSig = new COSDictionary();
		certifyingSig.setItem(COSName.REFERENCE, references);
		COSDictionary perms = new COSDictionary();
		// Perms maps DocMDP to that signature dictionary, and onePagePdf places it in the catalog.
		perms.setItem(COSName.DOCMDP, certifyingSig);

		byte[] certified = onePagePdf(perms);
		// Signing must throw instead of producing output, because any change, a new signature
		// included, is forbidden when P is 1.
		assertThrows(IllegalStateException.class, () -> sign(certified));
	}
}
