package com.lorrivel.x509.rest.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivel.pcs.ws.RestServiceFixture;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.model.PcsModelService;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Time-stamps data through the REST calls a web page makes, with the TSA of the CA settings
 * pointed at a loopback TSA, and verifies the stamp against the data and against changed data.
 */
class TsControllerTest {

	private static LoopbackTsa tsa;
	private static INamedConfig caConfig;
	private static HttpClient client;
	private static String base;

	@BeforeAll
	static void startService() throws Exception {
		tsa = new LoopbackTsa();
		IModel model = PcsModelService.getInstance1();
		ServiceManager.setModel(model);
		// the settings and the CA configurations they list are read on the model's first start
		model.start();
		model.stop();
		// the fixture runs the service without keys, on the keyless CA configuration: it names the TSA
		model.setEmptyDedicatedCryptoContextFlag(true);
		String caId = model.getCurrentCaConfig().getId();
		caConfig = model.getCaConfigCollection().stream().filter(c -> c.getId().equals(caId)).findFirst()
				.orElse(model.getCurrentCaConfig());
		caConfig.getConfig().setProperty(IModel.TSP_SERVER, tsa.url());
		int port = RestServiceFixture.start();
		client = RestServiceFixture.client();
		base = "https://localhost:" + port + "/api/v1/ticket";
	}

	@AfterAll
	static void stopService() throws Exception {
		RestServiceFixture.stop();
		caConfig.getConfig().remove(IModel.TSP_SERVER);
		tsa.stop();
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
		return uuid;
	}

	private static HttpResponse<String> verify(byte[] aData, byte[] aStamp) throws Exception {
		String uuid = ticket(aData);
		json(send("POST", "/" + uuid + "/ts/data", "application/octet-stream", aStamp), 200);
		json(send("POST", "/" + uuid + "/ts/verifier", "text/plain", null), 200);
		return send("GET", "/" + uuid + "/ts/verifier", null, null);
	}

	@Test
	void stampFromTsaVerifiesForItsDataOnly() throws Exception {
		byte[] data = "data to time-stamp".getBytes(StandardCharsets.UTF_8);

		String uuid = ticket(data);
		json(send("POST", "/" + uuid + "/ts/creator", "text/plain", null), 200);
		HttpResponse<String> created;
		// 202 while the task is queued or running
		while ((created = send("GET", "/" + uuid + "/ts/creator", null, null)).statusCode() == 202)
			Thread.sleep(100);
		json(created, 200);
		byte[] stamp = Base64.getDecoder().decode(json(send("GET", "/" + uuid + "/ts/base64Data", null, null), 200).getString("base64Data"));

		JsonObject valid = json(verify(data, stamp), 200);
		assertEquals(tsa.certificate.get_subject_serial_number().toString(16).toUpperCase(),
				valid.getString("tsaCertificateSerialNumber"), valid.toString());

		data[0] ^= 1;
		JsonObject invalid = json(verify(data, stamp), 406);
		// the stamp checked out and only its imprint differs: no error stands behind the refusal
		assertEquals("", invalid.getString("failureCause", ""), invalid.toString());
	}
}
