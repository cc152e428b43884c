package com.lorrivel.pcs.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RestWebServiceTest {

	@Test
	void answersStatusOverHttps() throws Exception {
		RestServiceFixture.start();
		try {
			HttpResponse<byte[]> response = RestServiceFixture.send("GET", "/status", null, null);
			String body = new String(response.body(), StandardCharsets.UTF_8);

			assertEquals(200, response.statusCode());
			assertTrue(body.contains("Служби працюють."), body);
		} finally {
			RestServiceFixture.stop();
		}
	}
}
