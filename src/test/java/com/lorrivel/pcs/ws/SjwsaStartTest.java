/*
 * Runs the SJWSA model behind the HTTPS fixture. The setup keeps any model already set, lets
 * SjwsaStarter attach its listeners and adds HANDLED to three events. It then starts the service
 * with this model and writes a self-signed key container to a temporary file used as key storage.
 * The tests open and end personal keys sessions, sign and verify through tickets, check refused
 * sessions, uptime clamping, the popup request and the status text. Teardown stops the service,
 * removes the listeners and puts back the earlier model.
 */
package com.lorrivel.pcs.ws;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.pcs.ui.SjwsaStarter;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.model.SjwsaModelService;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.beans.PropertyChangeListener;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The SJWSA start's jobs through the HTTPS service, with its model joined as SjwsaStarter joins it.
 */
class SjwsaStartTest {

	private static final String[] EVENTS = {IModel.START_USING_PERSONAL_KEYS_PROP, IModel.TERMINATE_USING_PERSONAL_KEYS_PROP, ISjwsaModel.POPUP_UI};
	/** Released after the program's own listeners have handled an event. */
	private static final Semaphore handled = new Semaphore(0);
	private static final PropertyChangeListener HANDLED = e -> handled.release();
	/**
	 * One model instance serves every test, so its state carries over: tests close the sessions
	 * they open and restore the uptime they change.
	 */
	private static final SjwsaModelService model = SjwsaModelService.getInstance();

	@TempDir
	static Path dir;
	private static IModel before;
	private static String container;

	@BeforeAll
	static void start() throws Exception {
		try {
			// getModel throws IllegalStateException when no model has been set; before then stays
			// null, and teardown sets null back.
			before = ServiceManager.getModel();
		} catch (IllegalStateException e) {
			// none set yet
		}
		// SjwsaStarter attaches its listeners first; HANDLED is added after them for each watched
		// event.
		SjwsaStarter.listen(model);
		for (String e : EVENTS)
			model.addStateChangeListener(e, HANDLED);
		RestServiceFixture.start(model);
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Personal Signer,O=Test,C=UA"), Collections.emptyMap());
		// The file path becomes keyStorage in the session requests, which open it with
		// "password1".
		container = Files.write(dir.resolve("key.dat"), SelfSignedKeyMedia.containerBytes(media.keyMedia)).toString();
	}

	@AfterAll
	static void stop() {
		RestServiceFixture.stop();
		for (String e : EVENTS) {
			model.removeStateChangeListener(e, HANDLED);
			// SjwsaStarter.PERSONAL_KEYS is removed from each event as well, so no listener stays
			// on the shared model.
			model.removeStateChangeListener(e, SjwsaStarter.PERSONAL_KEYS);
		}
		ServiceManager.setModel(before);
	}

	/**
	 * The request body carries keyStorage, keyStoragePassword and caId, for example
	 * {"keyStorage":"<path>","keyStoragePassword":"password1","caId":"keyless"}.
	 */
	private static HttpResponse<byte[]> session(String aCaId, String aPassword) throws Exception {
		return send("POST", "/personalKeysSession", Json.createObjectBuilder().add("keyStorage", container)
				.add("keyStoragePassword", aPassword).add("caId", aCaId).build().toString());
	}

	private static void awaitHandled() throws InterruptedException {
		// Each call takes one permit and waits up to 30 seconds. Every watched event must
		// therefore be matched by exactly one call, or a later wait would pass on an earlier
		// event's permit.
		assertTrue(handled.tryAcquire(30, TimeUnit.SECONDS), "event not handled");
	}

	private static String ticket(byte[] aData) throws Exception {
		String ticket = RestServiceFixture.ticket(aData);
		// A detached CAdES-BES option is set on each ticket before any task runs on it.
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_BES\"}"), 200);
		return ticket;
	}

	@Test
	void personalKeysSessionSignsWithItsKeyAndEnds() throws Exception {
		// Opening the session fires one watched event, which must be consumed before the next
		// steps.
		json(session("keyless", "password1"), 200);
		awaitHandled();
		// a second session while one is open
		assertEquals(500, session("keyless", "password1").statusCode());

		// the ticket has no key store of its own
		byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
		String ticket = ticket(data);
		json(send("POST", ticket + "/ds/creator", "{}"), 200);
		// await polls until the task stops answering 202, then the creator's result must be 200.
		json(await(ticket + "/ds/creator"), 200);
		byte[] signature = Base64.getDecoder().decode(json(send("GET", ticket + "/ds/base64Data", null, null), 200).getString("base64Data"));
		// A second ticket holds the original data; the detached signature is then added as
		// /ds/data, and the verifier checks one against the other.
		ticket = ticket(data);
		json(send("POST", ticket + "/ds/data", "application/octet-stream", signature), 200);
		json(send("POST", ticket + "/ds/verifier", "text/plain", null), 200);
		JsonObject valid = json(send("GET", ticket + "/ds/verifier", null, null), 200);
		assertTrue(valid.getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"), valid.toString());
		assertTrue(valid.toString().contains("Personal Signer"), valid.toString());

		// The certificate info comes from the session's key, not from the ticket.
		JsonObject info = json(send("GET", "/certificate/info/signature", null, null), 200);
		assertTrue(info.toString().contains("Personal Signer"), info.toString());

		json(send("DELETE", "/personalKeysSession", null, null), 200);
		awaitHandled();
		// After the session ends, the signature certificate info is an empty object.
		assertEquals("{}", json(send("GET", "/certificate/info/signature", null, null), 200).toString());
		// A new session can start after the end; it is closed again so the next test starts with
		// none open.
		json(session("keyless", "password1"), 200);
		awaitHandled();
		json(send("DELETE", "/personalKeysSession", null, null), 200);
		awaitHandled();
	}

	@Test
	void refusesSessionWithUnknownCaOrWrongPassword() throws Exception {
		// An unknown CA id is refused with 500, and the answer names the id.
		String causes = json(session("no-such-ca", "password1"), 500).toString();
		assertTrue(causes.contains("no-such-ca"), causes);

		json(session("keyless", "wrong password"), 500);
		// not left half open: no key in use, and a new session may start
		assertTrue(model.isEmptyDedicatedCryptoContextFlag());
		assertEquals("{}", json(send("GET", "/certificate/info/signature", null, null), 200).toString());
	}

	@Test
	void optionClampsServiceUptime() throws Exception {
		// The current uptime is kept so the finally block restores it on the shared model.
		int uptime = model.getServiceUptime();
		try {
			JsonObject answer = json(send("PUT", "/option", "{\"serviceUptime\":\"10\"}"), 200);
			// 10 is raised to 30, both in the answer and in the model.
			assertTrue(answer.toString().contains("\"serviceUptime\":\"30\""), answer.toString());
			assertEquals(30, model.getServiceUptime());
		} finally {
			model.setServiceUptime(uptime);
		}
	}

	@Test
	void uiRequestAsksForPopup() throws Exception {
		// The request has no body; it must fire the popup event that awaitHandled consumes.
		assertEquals(200, send("PUT", "/ui", null, null).statusCode());
		awaitHandled();
	}

	@Test
	void testStatusAnswers() throws Exception {
		HttpResponse<byte[]> response = send("GET", "/test/status", null, null);
		assertEquals(200, response.statusCode());
		assertEquals("JWSCA Web Service is alive.", new String(response.body(), StandardCharsets.UTF_8));
	}
}
