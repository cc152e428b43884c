package com.lorrivel.pcs.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.task.TaskManagerService;
import com.lorrivel.x509.rest.model.PcsModelService;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class RestWebServiceTest {

	@Test
	void answersStatusOverHttps() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Joined the way App.main and the main window join them.
		IModel model = PcsModelService.getInstance1();
		ServiceManager.setModel(model);
		ServiceManager.setTaskManager(TaskManagerService.getInstance1());
		assertTrue(model.start());
		// Set after start: the settings file is read on the first start of the model only.
		model.setHttpsPort(port);
		assertTrue(RestWebService.getInstance().start());
		try {
			KeyStore trusted = KeyStore.getInstance("JKS");
			trusted.load(RestWebService.class.getResourceAsStream("/local.cipher.kiev.ua.jks"), null);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);

			HttpResponse<String> response = HttpClient.newBuilder().sslContext(ssl).build().send(
					HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/api/v1/status")).build(),
					HttpResponse.BodyHandlers.ofString());

			assertEquals(200, response.statusCode());
			assertTrue(response.body().contains("Служби працюють."), response.body());
		} finally {
			RestWebService.getInstance().stop();
			model.stop();
		}
	}
}
