/*
 * Drives the REST signing calls against one service started for the class: bulk signing of data
 * and of hashes, turning a detached signature into an attached one, the captcha image and the
 * language setting. One self-signed key media supplies both the uploaded container and a library
 * context. The test uses that context to check the signatures the service returns, so a signature
 * counts as good only if this test's own key verifies it. Each job uses a new session made by the
 * ticket helper.
 */
package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.read;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.pcs.ws.RestServiceFixture;

import jakarta.json.JsonArray;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Bulk signing, changing a signature, the captcha and the language through the REST calls a web
 * page makes. Raising a signature to CAdES-T or CAdES-X Long needs a time-stamp and an OCSP server
 * and is not run here.
 */
class EsBulkControllerTest {

	private static final byte[] DATA1 = "first document".getBytes(StandardCharsets.UTF_8);
	private static final byte[] DATA2 = "second document".getBytes(StandardCharsets.UTF_8);
	private static final String DETACHED_BES = "{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_BES\"}";

	private static byte[] container;
	/**
	 * Opened on the same media as the container, so it can check the signatures made with that
	 * container.
	 */
	private static CCX509Context verifier;

	@BeforeAll
	static void startService() throws Exception {
		RestServiceFixture.start();
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Signer,O=Test,C=UA"), Collections.emptyMap());
		container = SelfSignedKeyMedia.containerBytes(media.keyMedia);
		verifier = media.openContext();
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	/** A ticket with the options and, if given, the data and the key container. */
	private static String ticket(String aOptions, byte[] aData, boolean aKeyStore) throws Exception {
		String ticket = RestServiceFixture.ticket();
		if (aData != null)
			json(send("POST", ticket + "/data", "application/octet-stream", aData), 200);
		if (aKeyStore)
			json(send("PUT", ticket + "/keyStore", "application/octet-stream", container), 200);
		json(send("PUT", ticket + "/option", aOptions), 200);
		return ticket;
	}

	private static String b64(byte[] aData) {
		return Base64.getEncoder().encodeToString(aData);
	}

	/**
	 * The bulk answers are base64 strings in a JSON array, in the order of the inputs sent.
	 */
	private static byte[] signature(JsonArray aSignatures, int aIndex) {
		return Base64.getDecoder().decode(aSignatures.getString(aIndex));
	}

	/**
	 * Checks only the first signer. For a detached signature the data is passed in as a stream.
	 */
	private static boolean verifies(byte[] aSignature, byte[] aData) throws Exception {
		SignedDocument document = verifier.open_signed_document(aSignature);
		return document.get_signer_info(0).verify(SignatureVerifyOptions.getBuilder().build(), new ByteArrayInputStream(aData));
	}

	@Test
	void signsDataAndHashesInBulk() throws Exception {
		String ticket = ticket(DETACHED_BES, null, true);
		JsonArray signatures = read(send("POST", ticket + "/ds/creator/data.bulk",
				"{\"dataToSign\":[\"" + b64(DATA1) + "\",\"" + b64(DATA2) + "\"],\"keyStorePassword\":\"password1\"}"), 200).asJsonArray();
		// Two inputs give two signatures. Index 0 belongs to DATA1 and index 1 to DATA2.
		assertEquals(2, signatures.size());
		assertTrue(verifies(signature(signatures, 0), DATA1));
		assertTrue(verifies(signature(signatures, 1), DATA2));

		// The hash is computed on the test's side by the helper from the other test class.
		byte[] hash = DsControllerTest.gost34311(DATA2);
		signatures = read(send("POST", ticket + "/ds/creator/hash.bulk",
				"{\"hashesToSign\":[\"" + b64(hash) + "\"],\"hashAlgorithm\":\"GOST3411\",\"keyStorePassword\":\"password1\"}"), 200).asJsonArray();
		// A signature made over the hash of DATA2 verifies against DATA2 itself, like a detached
		// signature of the data.
		assertTrue(verifies(signature(signatures, 0), DATA2));
	}

	@Test
	void modifiesDetachedSignatureIntoAttached() throws Exception {
		String ticket = ticket(DETACHED_BES, null, true);
		JsonArray signatures = read(send("POST", ticket + "/ds/creator/data.bulk",
				"{\"dataToSign\":[\"" + b64(DATA1) + "\"],\"keyStorePassword\":\"password1\"}"), 200).asJsonArray();

		// The second session holds the original data and asks for an attached signature. It needs
		// no key container, because the signature is only changed and not made anew.
		ticket = ticket("{\"signatureType\":\"attached\",\"cadesType\":\"CAdES_BES\"}", DATA1, false);
		json(send("POST", ticket + "/ds/data", "application/octet-stream", signature(signatures, 0)), 200);
		// The modifier is started with an empty text body. Its result is read by awaiting it.
		json(send("POST", ticket + "/ds/modifier", "text/plain", null), 200);
		assertEquals("ATTACHED", json(await(ticket + "/ds/modifier"), 200).getJsonArray("modifyResults").getJsonObject(0).getString("currentSignatureType"));

		byte[] modified = Base64.getDecoder().decode(json(send("GET", ticket + "/ds/base64ModifiedData", null, null), 200)
				.getString("base64Data"));
		SignedDocument document = verifier.open_signed_document(modified);
		// The modified signature now carries DATA1 inside. It verifies with no data passed in.
		assertArrayEquals(DATA1, document.get_content_data());
		assertTrue(document.get_signer_info(0).verify(SignatureVerifyOptions.getBuilder().build()));
	}

	@Test
	void drawsCaptcha() throws Exception {
		HttpResponse<byte[]> response = send("GET", "/captcha/imageGenerator/x7k2pq", null, null);
		assertEquals(200, response.statusCode());
		// ImageIO.read answers null when no reader knows the bytes. So this checks the body
		// decodes as a supported image.
		assertNotNull(ImageIO.read(new ByteArrayInputStream(response.body())));
	}

	@Test
	void changesLanguage() throws Exception {
		// the choice is kept in the user's preferences: put the one found back
		String before = json(send("GET", "/language", null, null), 200).getString("language");
		try {
			json(send("POST", "/language/en", null, null), 200);
			assertEquals("en", json(send("GET", "/language", null, null), 200).getString("language"));
		} finally {
			// The answer of the restore is not checked. A failure here does not hide the outcome
			// of the try block.
			send("POST", "/language/" + before, null, null);
		}
	}
}
