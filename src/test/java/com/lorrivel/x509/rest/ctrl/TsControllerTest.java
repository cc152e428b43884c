package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivel.pcs.ws.RestServiceFixture;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.model.PcsModelService;

import jakarta.json.JsonObject;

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
		RestServiceFixture.start();
	}

	@AfterAll
	static void stopService() throws Exception {
		RestServiceFixture.stop();
		caConfig.getConfig().remove(IModel.TSP_SERVER);
		tsa.stop();
	}

	private static String ticket(byte[] aData) throws Exception {
		String ticket = RestServiceFixture.ticket();
		json(send("POST", ticket + "/data", "application/octet-stream", aData), 200);
		return ticket;
	}

	private static HttpResponse<byte[]> verify(byte[] aData, byte[] aStamp) throws Exception {
		String ticket = ticket(aData);
		json(send("POST", ticket + "/ts/data", "application/octet-stream", aStamp), 200);
		json(send("POST", ticket + "/ts/verifier", "text/plain", null), 200);
		return send("GET", ticket + "/ts/verifier", null, null);
	}

	@Test
	void stampFromTsaVerifiesForItsDataOnly() throws Exception {
		byte[] data = "data to time-stamp".getBytes(StandardCharsets.UTF_8);

		String ticket = ticket(data);
		json(send("POST", ticket + "/ts/creator", "text/plain", null), 200);
		json(await(ticket + "/ts/creator"), 200);
		byte[] stamp = Base64.getDecoder().decode(json(send("GET", ticket + "/ts/base64Data", null, null), 200).getString("base64Data"));

		JsonObject valid = json(verify(data, stamp), 200);
		assertEquals(tsa.certificate.get_subject_serial_number().toString(16).toUpperCase(),
				valid.getString("tsaCertificateSerialNumber"), valid.toString());

		data[0] ^= 1;
		JsonObject invalid = json(verify(data, stamp), 406);
		// the stamp checked out and only its imprint differs: no error stands behind the refusal
		assertEquals("", invalid.getString("failureCause", ""), invalid.toString());
	}
}
