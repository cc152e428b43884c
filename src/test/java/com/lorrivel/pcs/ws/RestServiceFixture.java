package com.lorrivel.pcs.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.task.TaskManagerService;
import com.lorrivel.x509.rest.model.PcsModelService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonStructure;

import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the model, the task manager and the HTTPS service on a free port, joined the way App.main
 * and the main window join them, and gives a client that trusts the service's own key.
 */
public final class RestServiceFixture {

	/**
	 * Set by start. The senders below use them, so none may be called before start has run.
	 */
	private static HttpClient client;
	private static String root;

	private RestServiceFixture() {
	}

	/**
	 * @return the port the service listens on
	 */
	public static int start() throws Exception {
		return start(PcsModelService.getInstance());
	}

	/** As above, with the model that the start in use hands the program. */
	public static int start(IModel model) throws Exception {
		int port;
		// Port 0 lets the system choose a free port. The socket is closed at once so the service
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Model and task manager are set before anything starts, as App.main and the main window
		// join them.
		ServiceManager.setModel(model);
		ServiceManager.setTaskManager(TaskManagerService.getInstance());
		assertTrue(model.start());
		// Set after start: the settings file is read on the first start of the model only.
		model.setHttpsPort(port);
		// As the main window does before it starts the task manager and the web service; its
		// approver asks the user, this one approves.
		model.setEmptyDedicatedCryptoContextFlag(true);
		model.registerAccessTokenApprover(description -> true);
		// The task manager starts before the web service, in the main window's order.
		assertTrue(TaskManagerService.getInstance().start());
		assertTrue(RestWebService.getInstance().start());
		client = client();
		root = "https://localhost:" + port + "/api/v1";
		return port;
	}

	public static void stop() {
		RestWebService.getInstance().stop();
		TaskManagerService.getInstance().stop();
		ServiceManager.getModel().stop();
	}

	public static HttpClient client() throws Exception {
		KeyStore trusted = KeyStore.getInstance("JKS");
		// The service's own key store is loaded from the classpath with a null password, so its
		// integrity is not checked. Its certificate becomes the only trust anchor.
		trusted.load(RestWebService.class.getResourceAsStream("/local.cipher.kiev.ua.jks"), null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// With no key managers, the client offers no certificate of its own.
		ssl.init(null, tmf.getTrustManagers(), null);
		return HttpClient.newBuilder().sslContext(ssl).build();
	}

	/** Sends a request to a path under the service's root, {@code /api/v1}. */
	public static HttpResponse<byte[]> send(String aMethod, String aPath, String aType, byte[] aBody) throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(root + aPath));
		if (aType != null)
			rb.header("Content-Type", aType);
		// A null body is sent as an empty body. Any method name is passed through as given.
		return client.send(rb.method(aMethod, aBody == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofByteArray(aBody)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Sends a JSON body. */
	public static HttpResponse<byte[]> send(String aMethod, String aPath, String aJson) throws Exception {
		return send(aMethod, aPath, "application/json", aJson.getBytes(StandardCharsets.UTF_8));
	}

	/** Asserts the answer's status and reads its JSON body. */
	public static JsonStructure read(HttpResponse<byte[]> aResponse, int aStatus) {
		String body = new String(aResponse.body(), StandardCharsets.UTF_8);
		// The body is the failure message, so a wrong status shows what the service answered.
		assertEquals(aStatus, aResponse.statusCode(), body);
		// A body that is not JSON makes the reader throw, even when the status matched.
		return Json.createReader(new StringReader(body)).read();
	}

	public static JsonObject json(HttpResponse<byte[]> aResponse, int aStatus) {
		// Throws ClassCastException when the body is a JSON array rather than an object.
		return read(aResponse, aStatus).asJsonObject();
	}

	/** @return the path of a new session, {@code /ticket/<uuid>} */
	public static String ticket() throws Exception {
		return "/ticket/" + json(send("POST", "/ticket", null, null), 200).getString("ticketUuid");
	}

	/** @return the path of a new session that holds the data */
	public static String ticket(byte[] aData) throws Exception {
		String ticket = ticket();
		json(send("POST", ticket + "/data", "application/octet-stream", aData), 200);
		return ticket;
	}

	/** Asks for a task's outcome while the service answers that it is queued or still runs (202). */
	public static HttpResponse<byte[]> await(String aPath) throws Exception {
		// 600 tries with a 100 ms pause give about 60 s, plus request time, before failing.
		for (int i = 0; i < 600; i++) {
			HttpResponse<byte[]> response = send("GET", aPath, null, null);
			// Every other status, errors included, goes back to the caller to assert.
			if (response.statusCode() != 202)
				return response;
			Thread.sleep(100);
		}
		throw new AssertionError(aPath + ": still running");
	}
}
