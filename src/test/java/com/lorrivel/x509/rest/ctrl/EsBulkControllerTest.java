package com.lorrivel.x509.rest.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;
import com.lorrivel.pcs.ws.RestServiceFixture;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonStructure;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.crypto.digests.GOST3411Digest;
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

	private static HttpClient client;
	private static String root;
	private static byte[] container;
	private static CCX509Context verifier;

	@BeforeAll
	static void startService() throws Exception {
		root = "https://localhost:" + RestServiceFixture.start() + "/api/v1";
		client = RestServiceFixture.client();
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Signer,O=Test,C=UA"), Collections.emptyMap());
		KeyMediaBase keyMedia = (KeyMediaBase) media.keyMedia;
		keyMedia.getKeyProvider().flush(false);
		container = ((ByteArrayContainerIO) keyMedia.getContainerIO()).getBytes();
		verifier = media.openContext();
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	private static HttpResponse<byte[]> send(String aMethod, String aPath, String aType, byte[] aBody) throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(root + aPath));
		if (aType != null)
			rb.header("Content-Type", aType);
		return client.send(rb.method(aMethod, aBody == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofByteArray(aBody)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static HttpResponse<byte[]> sendJson(String aMethod, String aPath, String aJson) throws Exception {
		return send(aMethod, aPath, "application/json", aJson.getBytes(StandardCharsets.UTF_8));
	}

	private static JsonStructure json(HttpResponse<byte[]> aResponse, int aStatus) {
		String body = new String(aResponse.body(), StandardCharsets.UTF_8);
		assertEquals(aStatus, aResponse.statusCode(), body);
		return Json.createReader(new StringReader(body)).read();
	}

	/** A ticket with the options and, if given, the data and the key container. */
	private static String ticket(String aOptions, byte[] aData, boolean aKeyStore) throws Exception {
		String uuid = json(send("POST", "/ticket", null, null), 200).asJsonObject().getString("ticketUuid");
		if (aData != null)
			json(send("POST", "/ticket/" + uuid + "/data", "application/octet-stream", aData), 200);
		if (aKeyStore)
			json(send("PUT", "/ticket/" + uuid + "/keyStore", "application/octet-stream", container), 200);
		json(sendJson("PUT", "/ticket/" + uuid + "/option", aOptions), 200);
		return uuid;
	}

	private static String b64(byte[] aData) {
		return Base64.getEncoder().encodeToString(aData);
	}

	private static byte[] signature(JsonArray aSignatures, int aIndex) {
		return Base64.getDecoder().decode(aSignatures.getString(aIndex));
	}

	private static boolean verifies(byte[] aSignature, byte[] aData) throws Exception {
		SignedDocument document = verifier.open_signed_document(aSignature);
		return document.get_signer_info(0).verify(SignatureVerifyOptions.getBuilder().build(), new ByteArrayInputStream(aData));
	}

	@Test
	void signsDataAndHashesInBulk() throws Exception {
		String uuid = ticket(DETACHED_BES, null, true);
		JsonArray signatures = json(sendJson("POST", "/ticket/" + uuid + "/ds/creator/data.bulk",
				"{\"dataToSign\":[\"" + b64(DATA1) + "\",\"" + b64(DATA2) + "\"],\"keyStorePassword\":\"password1\"}"), 200).asJsonArray();
		assertEquals(2, signatures.size());
		assertTrue(verifies(signature(signatures, 0), DATA1));
		assertTrue(verifies(signature(signatures, 1), DATA2));

		// GOST 34.311 with the default table of DSTU 4145, computed by Bouncy Castle
		byte[] sbox = new byte[128];
		byte[] dke = DSTU4145Params.getDefaultDKE();
		for (int i = 0; i < dke.length; i++) {
			sbox[2 * i] = (byte) ((dke[i] >> 4) & 0xf);
			sbox[2 * i + 1] = (byte) (dke[i] & 0xf);
		}
		GOST3411Digest digest = new GOST3411Digest(sbox);
		digest.update(DATA2, 0, DATA2.length);
		byte[] hash = new byte[32];
		digest.doFinal(hash, 0);
		signatures = json(sendJson("POST", "/ticket/" + uuid + "/ds/creator/hash.bulk",
				"{\"hashesToSign\":[\"" + b64(hash) + "\"],\"hashAlgorithm\":\"GOST3411\",\"keyStorePassword\":\"password1\"}"), 200).asJsonArray();
		assertTrue(verifies(signature(signatures, 0), DATA2));
	}

	@Test
	void modifiesDetachedSignatureIntoAttached() throws Exception {
		String uuid = ticket(DETACHED_BES, null, true);
		JsonArray signatures = json(sendJson("POST", "/ticket/" + uuid + "/ds/creator/data.bulk",
				"{\"dataToSign\":[\"" + b64(DATA1) + "\"],\"keyStorePassword\":\"password1\"}"), 200).asJsonArray();

		uuid = ticket("{\"signatureType\":\"attached\",\"cadesType\":\"CAdES_BES\"}", DATA1, false);
		json(send("POST", "/ticket/" + uuid + "/ds/data", "application/octet-stream", signature(signatures, 0)), 200);
		json(send("POST", "/ticket/" + uuid + "/ds/modifier", "text/plain", null), 200);
		HttpResponse<byte[]> result;
		// 202 while the task is queued or running
		while ((result = send("GET", "/ticket/" + uuid + "/ds/modifier", null, null)).statusCode() == 202)
			Thread.sleep(100);
		assertEquals("ATTACHED", json(result, 200).asJsonObject().getJsonArray("modifyResults").getJsonObject(0).getString("currentSignatureType"));

		byte[] modified = Base64.getDecoder().decode(json(send("GET", "/ticket/" + uuid + "/ds/base64ModifiedData", null, null), 200)
				.asJsonObject().getString("base64Data"));
		SignedDocument document = verifier.open_signed_document(modified);
		assertArrayEquals(DATA1, document.get_content_data());
		assertTrue(document.get_signer_info(0).verify(SignatureVerifyOptions.getBuilder().build()));
	}

	@Test
	void drawsCaptcha() throws Exception {
		HttpResponse<byte[]> response = send("GET", "/captcha/imageGenerator/x7k2pq", null, null);
		assertEquals(200, response.statusCode());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(response.body())));
	}

	@Test
	void changesLanguage() throws Exception {
		// the choice is kept in the user's preferences: put the one found back
		String before = json(send("GET", "/language", null, null), 200).asJsonObject().getString("language");
		try {
			json(send("POST", "/language/en", null, null), 200);
			assertEquals("en", json(send("GET", "/language", null, null), 200).asJsonObject().getString("language"));
		} finally {
			send("POST", "/language/" + before, null, null);
		}
	}
}
