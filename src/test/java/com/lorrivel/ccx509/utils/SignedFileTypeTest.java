/*
 * Checks that SignedFileType.detectType tells apart four signature formats, all made by one
 * self-signed context over the same data. These are a CMS signed document, an ASiC-S container
 * built from that CMS and the data, a detached XAdES over a file in a temporary directory, and an
 * enveloped XAdES inside a small XML document. Unsigned text must come out as UNKNOWN.
 */
package com.lorrivel.ccx509.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.xades.LocalFileDataSource;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import ply.bouncycastle.asn1.x509.X509Name;

class SignedFileTypeTest {

	/**
	 * Each check gets a fresh stream over the whole byte array.
	 */
	private static SignedFileType detect(byte[] bytes) throws Exception {
		return SignedFileType.detectType(new ByteArrayInputStream(bytes));
	}

	@Test
	void tellsCmsAsicAndXmlSignaturesApart(@TempDir Path dir) throws Exception {
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Format Signer,O=Test,C=UA"),
				Collections.emptyMap());
		byte[] data = "signed data".getBytes(StandardCharsets.UTF_8);
		// The detached XAdES below reads data.txt from this directory through LocalFileDataSource,
		// so the file must exist before that call.
		Files.write(dir.resolve("data.txt"), data);

		// The context is closed by try-with-resources; the UNKNOWN check after the block needs no
		// context.
		try (CCX509Context ctx = media.openContext()) {
			SignedDocument cms = ctx.create_signed_document(data);
			cms.sign(true);
			byte[] cmsBytes = cms.get_encoded();
			assertEquals(SignedFileType.CMS, detect(cmsBytes));

			ByteArrayOutputStream asic = new ByteArrayOutputStream();
			// The container gets the CMS signature together with the data under the entry name
			// data.txt.
			ctx.asicsCreate(asic, cms, new ByteArrayInputStream(data), "data.txt");
			assertEquals(SignedFileType.ASIC_S, detect(asic.toByteArray()));

			ByteArrayOutputStream detached = new ByteArrayOutputStream();
			ctx.xadesSignDetached(new LocalFileDataSource(dir.toFile()), Set.of("data.txt"),
					XAdESSignatureCreateOptions.getDefaults(), detached);
			assertEquals(SignedFileType.XADES_DETACHED, detect(detached.toByteArray()));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps element namespaces in the DOM that the enveloped signature
			// is added to.
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
					"<doc><item>1</item></doc>".getBytes(StandardCharsets.UTF_8)));
			// The signature is added into doc itself, which is only then serialised so its bytes
			// can be detected.
			ctx.xadesSignEnveloped(doc, XAdESSignatureCreateOptions.getDefaults());
			ByteArrayOutputStream enveloped = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(enveloped));
			assertEquals(SignedFileType.XADES_ENVELOPED, detect(enveloped.toByteArray()));
		}

		assertEquals(SignedFileType.UNKNOWN, detect(data));
	}
}
