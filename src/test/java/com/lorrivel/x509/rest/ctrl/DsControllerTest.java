package com.lorrivel.x509.rest.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;
import com.lorrivel.pcs.ws.RestServiceFixture;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Signs data with an uploaded key container and verifies the signature through the REST calls a
 * web page makes.
 */
class DsControllerTest {

	private static HttpClient client;
	private static String base;

	@BeforeAll
	static void startService() throws Exception {
		int port = RestServiceFixture.start();
		client = RestServiceFixture.client();
		base = "https://localhost:" + port + "/api/v1/ticket";
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	private static HttpResponse<String> send(String aMethod, String aPath, String aType, byte[] aBody) throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + aPath));
		if (aType != null)
			rb.header("Content-Type", aType);
		return client.send(rb.method(aMethod, aBody == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofByteArray(aBody)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JsonObject json(HttpResponse<String> aResponse, int aStatus) {
		assertEquals(aStatus, aResponse.statusCode(), aResponse.body());
		return Json.createReader(new StringReader(aResponse.body())).readObject();
	}

	private static String ticket(byte[] aData) throws Exception {
		String uuid = json(send("POST", "", null, null), 200).getString("ticketUuid");
		json(send("POST", "/" + uuid + "/data", "application/octet-stream", aData), 200);
		json(send("PUT", "/" + uuid + "/option", "application/json",
				"{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_BES\"}".getBytes(StandardCharsets.UTF_8)), 200);
		return uuid;
	}

	private static HttpResponse<String> verify(byte[] aData, byte[] aSignature) throws Exception {
		String uuid = ticket(aData);
		json(send("POST", "/" + uuid + "/ds/data", "application/octet-stream", aSignature), 200);
		json(send("POST", "/" + uuid + "/ds/verifier", "text/plain", null), 200);
		return send("GET", "/" + uuid + "/ds/verifier", null, null);
	}

	@Test
	void signsWithUploadedContainerAndVerifies() throws Exception {
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Signer,O=Test,C=UA"), Collections.emptyMap());
		KeyMediaBase keyMedia = (KeyMediaBase) media.keyMedia;
		keyMedia.getKeyProvider().flush(false);
		byte[] container = ((ByteArrayContainerIO) keyMedia.getContainerIO()).getBytes();
		byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);

		String uuid = ticket(data);
		json(send("PUT", "/" + uuid + "/keyStore", "application/octet-stream", container), 200);
		// the password SelfSignedKeyMedia gives its container
		json(send("POST", "/" + uuid + "/ds/creator", "application/json",
				"{\"keyStorePassword\":\"password1\"}".getBytes(StandardCharsets.UTF_8)), 200);
		HttpResponse<String> created;
		// 202 while the task is queued or running
		while ((created = send("GET", "/" + uuid + "/ds/creator", null, null)).statusCode() == 202)
			Thread.sleep(100);
		json(created, 200);
		byte[] signature = Base64.getDecoder().decode(json(send("GET", "/" + uuid + "/ds/base64Data", null, null), 200).getString("base64Data"));

		JsonObject valid = json(verify(data, signature), 200);
		assertTrue(valid.getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"), valid.toString());

		data[0] ^= 1;
		json(verify(data, signature), 406);
	}
}
