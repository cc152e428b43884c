package com.lorrivel.pcs.ws;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.task.TaskManagerService;
import com.lorrivel.x509.rest.model.PcsModelService;

import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the model, the task manager and the HTTPS service on a free port, joined the way App.main
 * and the main window join them, and gives a client that trusts the service's own key.
 */
public final class RestServiceFixture {

	private RestServiceFixture() {
	}

	/**
	 * @return the port the service listens on
	 */
	public static int start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		IModel model = PcsModelService.getInstance1();
		ServiceManager.setModel(model);
		ServiceManager.setTaskManager(TaskManagerService.getInstance1());
		assertTrue(model.start());
		// Set after start: the settings file is read on the first start of the model only.
		model.setHttpsPort(port);
		// As the main window does before it starts the task manager and the web service; its
		// approver asks the user, this one approves.
		model.setEmptyDedicatedCryptoContextFlag(true);
		model.registerAccessTokenApprover(description -> true);
		assertTrue(TaskManagerService.getInstance1().start());
		assertTrue(RestWebService.getInstance().start());
		return port;
	}

	public static void stop() {
		RestWebService.getInstance().stop();
		TaskManagerService.getInstance1().stop();
		ServiceManager.getModel().stop();
	}

	public static HttpClient client() throws Exception {
		KeyStore trusted = KeyStore.getInstance("JKS");
		trusted.load(RestWebService.class.getResourceAsStream("/local.cipher.kiev.ua.jks"), null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return HttpClient.newBuilder().sslContext(ssl).build();
	}
}
