/*
 * Starts the service with the default model and checks the Cache-Control header. The status
 * resource returns it as "no-cache,no-store,must-revalidate", and a new ticket's answer has none.
 * The SJWSA /test/status path answers 404 under this model.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.pcs.ws.RestServiceFixture;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The filter as the web service registers it: the status resource carries the annotation, the
 * session resource does not.
 */
class CacheControlFilterTest {

	@Test
	void setsCacheHeaderOnAnnotatedResourceOnly() throws Exception {
		// start returns the free port it chose; the base URL is built the same way as the
		// fixture's own root.
		String base = "https://localhost:" + RestServiceFixture.start() + "/api/v1";
		try {
			// A separate client that trusts the service's key, so raw responses and headers can be
			// read here.
			HttpClient client = RestServiceFixture.client();
			HttpResponse<String> annotated = client.send(HttpRequest.newBuilder(URI.create(base + "/status")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, annotated.statusCode());
			assertTrue(annotated.body().contains("Служби працюють."), annotated.body());
			assertEquals("no-cache,no-store,must-revalidate", annotated.headers().firstValue("Cache-Control").orElse(null));

			HttpResponse<String> plain = client.send(HttpRequest.newBuilder(URI.create(base + "/ticket"))
					.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, plain.statusCode());
			assertFalse(plain.headers().firstValue("Cache-Control").isPresent());

			// the SJWSA controllers stay unregistered under the window program's model
			assertEquals(404, RestServiceFixture.send("GET", "/test/status", null, null).statusCode());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the service running for
			// later tests.
			RestServiceFixture.stop();
		}
	}
}
