package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.pcs.ws.RestServiceFixture;

import jakarta.json.JsonObject;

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

	@BeforeAll
	static void startService() throws Exception {
		RestServiceFixture.start();
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	private static String ticket(byte[] aData) throws Exception {
		String ticket = RestServiceFixture.ticket();
		json(send("POST", ticket + "/data", "application/octet-stream", aData), 200);
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_BES\"}"), 200);
		return ticket;
	}

	private static HttpResponse<byte[]> verify(byte[] aData, byte[] aSignature) throws Exception {
		String ticket = ticket(aData);
		json(send("POST", ticket + "/ds/data", "application/octet-stream", aSignature), 200);
		json(send("POST", ticket + "/ds/verifier", "text/plain", null), 200);
		return send("GET", ticket + "/ds/verifier", null, null);
	}

	@Test
	void signsWithUploadedContainerAndVerifies() throws Exception {
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Signer,O=Test,C=UA"), Collections.emptyMap());
		byte[] container = SelfSignedKeyMedia.containerBytes(media.keyMedia);
		byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);

		String ticket = ticket(data);
		json(send("PUT", ticket + "/keyStore", "application/octet-stream", container), 200);
		// the password SelfSignedKeyMedia gives its container
		json(send("POST", ticket + "/ds/creator", "{\"keyStorePassword\":\"password1\"}"), 200);
		json(await(ticket + "/ds/creator"), 200);
		byte[] signature = Base64.getDecoder().decode(json(send("GET", ticket + "/ds/base64Data", null, null), 200).getString("base64Data"));

		JsonObject valid = json(verify(data, signature), 200);
		assertTrue(valid.getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"), valid.toString());

		data[0] ^= 1;
		json(verify(data, signature), 406);
	}
}
