package com.lorrivel.pcs.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class RestWebServiceTest {

	@Test
	void answersStatusOverHttps() throws Exception {
		int port = RestServiceFixture.start();
		try {
			HttpResponse<String> response = RestServiceFixture.client().send(
					HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/api/v1/status")).build(),
					HttpResponse.BodyHandlers.ofString());

			assertEquals(200, response.statusCode());
			assertTrue(response.body().contains("Служби працюють."), response.body());
		} finally {
			RestServiceFixture.stop();
		}
	}
}
