package com.lorrivel.x509.rest.common.impl.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.ctrl.LanguageController;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filter and a controller registered by class name in the Jersey servlet, as the web service
 * registers them, behind an in-process Jetty on a free loopback port.
 */
class CacheControlFilterTest {

	private static Server server;
	private static String base;
	private static final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void startServer() throws Exception {
		// The controller answers only while the model runs.
		ServiceManager.setModel((IModel) Proxy.newProxyInstance(IModel.class.getClassLoader(), new Class<?>[] {IModel.class},
				(proxy, method, args) -> "getState".equals(method.getName()) ? IService.EServiceState.STARTED : null));

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
		connector.setPort(0);
		server.addConnector(connector);

		ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		contextHandler.setContextPath("/api/v1");
		ServletHolder jerseyServlet = contextHandler.addServlet(ServletContainer.class, "/*");
		jerseyServlet.setInitOrder(0);
		jerseyServlet.setInitParameter("jersey.config.server.provider.classnames",
				String.join(";", CacheControlFilter.class.getCanonicalName(), LanguageController.class.getCanonicalName()));
		jerseyServlet.setInitParameter("jersey.config.server.wadl.disableWadl", "true");
		server.setHandler(contextHandler);
		server.start();
		base = "http://" + connector.getHost() + ":" + connector.getLocalPort() + "/api/v1";
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
		ServiceManager.setModel(null);
	}

	@Test
	void setsCacheHeaderOnAnnotatedResourceOnly() throws Exception {
		HttpResponse<String> annotated = client.send(HttpRequest.newBuilder(URI.create(base + "/language")).GET().build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, annotated.statusCode());
		assertEquals("no-cache,no-store,must-revalidate", annotated.headers().firstValue("Cache-Control").orElse(null));

		HttpResponse<String> plain = client.send(HttpRequest.newBuilder(URI.create(base + "/language/uk"))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, plain.statusCode());
		assertFalse(plain.headers().firstValue("Cache-Control").isPresent());
	}
}
