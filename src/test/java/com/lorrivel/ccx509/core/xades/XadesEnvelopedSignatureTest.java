package com.lorrivel.ccx509.core.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.XAdESSignature;
import com.lorrivel.ccx509.XAdESSignedDocument;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;
import com.lorrivel.ccx509.xades.XAdESSignatureVerifyOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ply.bouncycastle.asn1.x509.X509Name;

class XadesEnvelopedSignatureTest {

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static boolean verifyAll(CCX509Context ctx, String signedXml) throws Exception {
		XAdESSignedDocument signed = ctx.xadesOpen(parse(signedXml));
		List<XAdESSignature> signatures = new ArrayList<>(signed.getSignatures());
		assertEquals(1, signatures.size());
		return signatures.get(0).validate(XAdESSignatureVerifyOptions.getDefaults(), null);
	}

	@Test
	void signedDocumentVerifiesAndFailsOnceContentChanges() throws Exception {
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=XAdES Signer,O=Test,C=UA"),
				Collections.emptyMap());
		try (CCX509Context ctx = media.openContext()) {
			Document doc = parse("<payment><amount>42.00</amount><to>UA1234</to></payment>");
			ctx.xadesSignEnveloped(doc, XAdESSignatureCreateOptions.getDefaults());

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MyXMLUtils.writeXml(doc, bos);
			String signedXml = bos.toString(StandardCharsets.UTF_8);

			assertTrue(verifyAll(ctx, signedXml));
			assertFalse(verifyAll(ctx, signedXml.replace(">42.00<", ">42.01<")));
		}
	}
}
