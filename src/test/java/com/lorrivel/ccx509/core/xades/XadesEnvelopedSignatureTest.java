/*
 * Tests enveloped XAdES signing and verification with a newly generated self-signed signer. Each
 * document is signed in place, serialized to text, parsed again and validated, so every check runs
 * on what a reader of the saved file would see. Helpers edit the first reference's exclusive
 * canonicalization transform after signing, to show that its prefix list changes both the checked
 * digest and the bytes produced for the reference. Other tests cover a base64 digest broken over
 * lines and where an archive timestamp is placed when the unsigned properties are empty.
 */
package com.lorrivel.ccx509.core.xades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.x509.X509Name;

class XadesEnvelopedSignatureTest {

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the nodes carry no namespace URI, and none of the
		// getElementsByTagNameNS lookups below would match.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static CCX509Context openSignerContext() throws Exception {
		return SelfSignedKeyMedia.create(new X509Name("CN=XAdES Signer,O=Test,C=UA"), Collections.emptyMap())
				.openContext();
	}

	private static Document signEnveloped(CCX509Context ctx, String xml) throws Exception {
		Document doc = parse(xml);
		// The signature is added into doc itself, which is why the same object is returned.
		ctx.xadesSignEnveloped(doc, XAdESSignatureCreateOptions.getDefaults());
		return doc;
	}

	private static boolean verifyAll(CCX509Context ctx, String signedXml) throws Exception {
		XAdESSignedDocument signed = ctx.xadesOpen(parse(signedXml));
		// The signatures are copied into a list so the single one can be taken by index; exactly
		// one is expected because only one signing step ran.
		List<XAdESSignature> signatures = new ArrayList<>(signed.getSignatures());
		assertEquals(1, signatures.size());
		return signatures.get(0).validate(XAdESSignatureVerifyOptions.getDefaults(), null);
	}

	/** Opens a signed document after giving the exclusive canonicalization of its first reference a PrefixList. */
	private static DSSignature openWithPrefixList(CCX509Context ctx, String signedXml, String prefixList) throws Exception {
		Document doc = parse(signedXml);
		Element transform = (Element) ((Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference")
				.item(0)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Transform").item(1);
		assertEquals("http://www.w3.org/2001/10/xml-exc-c14n#", transform.getAttribute("Algorithm"));
		if (prefixList != null) {
			// The element is added after signing, so the stored digest still reflects the
			// transform without a prefix list.
			Element inclusive = doc.createElementNS("http://www.w3.org/2001/10/xml-exc-c14n#", "ec:InclusiveNamespaces");
			inclusive.setAttribute("PrefixList", prefixList);
			transform.appendChild(inclusive);
		}
		// The cast to the package's signature class gives the tests direct access to its signed
		// info and validate context.
		return (DSSignature) new ArrayList<>(ctx.xadesOpen(doc).getSignatures()).get(0);
	}

	private static String signedText(CCX509Context ctx, String xml) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		MyXMLUtils.writeXml(signEnveloped(ctx, xml), bos);
		return bos.toString(StandardCharsets.UTF_8);
	}

	@Test
	void referenceDigestHonoursInclusiveNamespacesOfItsTransform() throws Exception {
		try (CCX509Context ctx = openSignerContext()) {
			String signedXml = signedText(ctx, "<payment xmlns:p=\"urn:p\"><amount>42.00</amount></payment>");
			DSSignature plain = openWithPrefixList(ctx, signedXml, null);
			// With the transform left untouched, the digest recomputed from the parsed text
			// matches the signed one.
			assertTrue(plain.getSignedInfo().validate(plain.getValidateContext(null), null));
			// p is then rendered on the root element, so the signed digest no longer matches
			DSSignature inclusive = openWithPrefixList(ctx, signedXml, "p");
			assertFalse(inclusive.getSignedInfo().validate(inclusive.getValidateContext(null), null));
		}
	}

	@Test
	void referenceOutputForTimeStampsHonoursInclusiveNamespacesOfItsTransform() throws Exception {
		try (CCX509Context ctx = openSignerContext()) {
			String signedXml = signedText(ctx, "<payment xmlns:p=\"urn:p\"><amount>42.00</amount></payment>");
			// Each pair is a prefix list, or null for none, and the exact output the first
			// reference must give. Without a list, exclusive canonicalization drops the unused
			// xmlns:p; with p it is kept. The Signature element is absent from both outputs.
			for (String[] prefixAndOutput : new String[][] {
					{null, "<payment><amount>42.00</amount></payment>"},
					{"p", "<payment xmlns:p=\"urn:p\"><amount>42.00</amount></payment>"}}) {
				DSSignature signature = openWithPrefixList(ctx, signedXml, prefixAndOutput[0]);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// transform writes the reference's canonical bytes to out instead of producing a
				// digest, so the exact text can be compared.
				signature.getSignedInfo().getReferences().iterator().next().transform(signature.getValidateContext(), out);
				assertEquals(prefixAndOutput[1], out.toString(StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	void signedDocumentVerifiesAndFailsOnceContentChanges() throws Exception {
		try (CCX509Context ctx = openSignerContext()) {
			Document doc = signEnveloped(ctx, "<payment><amount>42.00</amount><to>UA1234</to></payment>");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MyXMLUtils.writeXml(doc, bos);
			String signedXml = bos.toString(StandardCharsets.UTF_8);

			assertTrue(verifyAll(ctx, signedXml));
			// Changing one digit in the serialized text alters the referenced content, so
			// validation returns false rather than throwing.
			assertFalse(verifyAll(ctx, signedXml.replace(">42.00<", ">42.01<")));
		}
	}

	@Test
	void digestValueWrappedOverLinesIsRead() throws Exception {
		try (CCX509Context ctx = openSignerContext()) {
			Document doc = signEnveloped(ctx, "<payment><amount>42.00</amount></payment>");

			Node digestValue = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue").item(0);
			String text = digestValue.getTextContent();
			// A newline and indentation are inserted after the eighth character. The basic Base64
			// decoder used for the expected value rejects such whitespace, which is why it decodes
			// the untouched text.
			digestValue.setTextContent(text.substring(0, 8) + "\n    " + text.substring(8));
			assertArrayEquals(Base64.getDecoder().decode(text),
					DigestMethodAndValue.unmarshal(digestValue.getParentNode()).getValue());
		}
	}

	@Test
	void archiveTimeStampIsWrittenWhenNoSignaturePropertiesExist() throws Exception {
		// The unsigned properties hold no UnsignedSignatureProperties, so adding an archive
		// timestamp must create that element first.
		Document doc = parse("<xades:QualifyingProperties xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\">"
				+ "<xades:UnsignedProperties/></xades:QualifyingProperties>");
		UnsignedProperties unsignedProperties = UnsignedProperties.unmarshal(doc.getDocumentElement());
		// Only where the new element lands is checked, not what the timestamp holds.
		unsignedProperties.addArchiveTimeStamp(new XAdESTimeStampType(null, null, null, null,
				"http://www.w3.org/2001/10/xml-exc-c14n#", new EncapsulatedTimeStamp(null, new byte[] {1, 2, 3})));

		Element signatureProperties = MyXMLUtils.getChildWithLocalNameNSUri(unsignedProperties.getNode(),
				"http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
		assertNotNull(signatureProperties);
		// The archive timestamp is looked up in the v1.4.1 namespace, while its parent stays in
		// v1.3.2.
		assertNotNull(MyXMLUtils.getChildWithLocalNameNSUri(signatureProperties,
				"http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp"));
	}
}
