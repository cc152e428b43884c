package com.lorrivel.standin.ca;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.pcs.ws.RestServiceFixture;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.INamedConfig;

import jakarta.json.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Time-stamps data through the REST calls a web page makes, with the TSA of the CA settings
 * pointed at the stand-in CA's, and verifies the stamp against the data and against changed data.
 */
class TsControllerTest {

	private static StandInCa standIn;
	private static INamedConfig caConfig;

	@BeforeAll
	static void startService() throws Exception {
		standIn = StandInFixture.standIn();
		// the fixture runs the service without keys, on the keyless CA configuration, which names the stand-in's TSA
		caConfig = StandInFixture.caConfig("keyless");
		RestServiceFixture.start();
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	private static HttpResponse<byte[]> verify(byte[] aData, byte[] aStamp) throws Exception {
		String ticket = RestServiceFixture.ticket(aData);
		json(send("POST", ticket + "/ts/data", "application/octet-stream", aStamp), 200);
		json(send("POST", ticket + "/ts/verifier", "text/plain", null), 200);
		return send("GET", ticket + "/ts/verifier", null, null);
	}

	@Test
	void stampFromTsaVerifiesForItsDataOnly() throws Exception {
		byte[] data = "data to time-stamp".getBytes(StandardCharsets.UTF_8);

		String ticket = RestServiceFixture.ticket(data);
		json(send("POST", ticket + "/ts/creator", "text/plain", null), 200);
		json(await(ticket + "/ts/creator"), 200);
		byte[] stamp = Base64.getDecoder().decode(json(send("GET", ticket + "/ts/base64Data", null, null), 200).getString("base64Data"));

		JsonObject valid = json(verify(data, stamp), 200);
		assertEquals(standIn.ca().serviceKey("TSA", KeyPurposeId.id_kp_timeStamping).certificate.getSerialNumber().toString(16).toUpperCase(),
				valid.getString("tsaCertificateSerialNumber"), valid.toString());

		data[0] ^= 1;
		JsonObject invalid = json(verify(data, stamp), 406);
		// the stamp checked out and only its imprint differs: no error stands behind the refusal
		assertEquals("", invalid.getString("failureCause", ""), invalid.toString());
	}

	@Test
	void refusesStampWhenTsaIsNotReachable() throws Exception {
		String tsa = caConfig.getConfig().getProperty(IModel.TSP_SERVER);
		String nowhere;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			nowhere = "http://127.0.0.1:" + s.getLocalPort() + "/tsp";
		}
		// the service's contexts take the TSA's address at its start
		RestServiceFixture.stop();
		caConfig.getConfig().setProperty(IModel.TSP_SERVER, nowhere);
		try {
			RestServiceFixture.start();
			String ticket = RestServiceFixture.ticket("data to time-stamp".getBytes(StandardCharsets.UTF_8));
			json(send("POST", ticket + "/ts/creator", "text/plain", null), 200);
			JsonObject refused = json(await(ticket + "/ts/creator"), 406);
			assertTrue(refused.getString("failureCause").contains(nowhere), refused.toString());
		} finally {
			RestServiceFixture.stop();
			caConfig.getConfig().setProperty(IModel.TSP_SERVER, tsa);
			RestServiceFixture.start();
		}
	}

	@Test
	void modifierEmbedsStampInSignature() throws Exception {
		byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Signer,O=Test,C=UA"), Collections.emptyMap());
		String ticket = RestServiceFixture.ticket(data);
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_BES\"}"), 200);
		json(send("PUT", ticket + "/keyStore", "application/octet-stream", SelfSignedKeyMedia.containerBytes(media.keyMedia)), 200);
		// the password SelfSignedKeyMedia gives its container
		json(send("POST", ticket + "/ds/creator", "{\"keyStorePassword\":\"password1\"}"), 200);
		json(await(ticket + "/ds/creator"), 200);
		byte[] signature = Base64.getDecoder().decode(json(send("GET", ticket + "/ds/base64Data", null, null), 200).getString("base64Data"));

		ticket = RestServiceFixture.ticket(data);
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_T\"}"), 200);
		json(send("POST", ticket + "/ds/data", "application/octet-stream", signature), 200);
		json(send("POST", ticket + "/ds/modifier", "text/plain", null), 200);
		JsonObject modified = json(await(ticket + "/ds/modifier"), 200).getJsonArray("modifyResults").getJsonObject(0);
		assertEquals("CADES_BES", modified.getString("previousSignatureFormat"), modified.toString());
		assertEquals("CADES_T", modified.getString("currentSignatureFormat"), modified.toString());
	}
}
