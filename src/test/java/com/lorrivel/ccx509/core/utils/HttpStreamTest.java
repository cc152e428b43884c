/*
 * Runs a loopback HTTP server where one path answers with a temporary redirect to a second path
 * that serves a UTF-8 body. It then points HttpStream at the first path and checks that the bytes
 * read back are exactly the second path's body.
 */
package com.lorrivel.ccx509.core.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpStreamTest {

	@Test
	void processorReadsTheResponseThroughTheStreamAfterARedirect() throws Exception {
		byte[] body = "відповідь сервера".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back through getAddress; a
		// backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/data");
			// A length of -1 sends the redirect with no body at all.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
			exchange.close();
		});
		server.createContext("/data", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			// The length is the byte count of the UTF-8 body, which for Cyrillic text is larger
			// than its character count.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			HttpStream http = new HttpStream("http://127.0.0.1:" + server.getAddress().getPort() + "/moved");
			Object answer = http.transact(new HttpStreamProcessor() {
				public void setupConnection(HttpURLConnection connection) {
				}

				public void sendRequest(HttpURLConnection connection) {
				}

				public void validateResponseContentType(String contentType, String fileExtension) {
				}

				public Object processResponse(HttpURLConnection connection, InputStream responseStream)
						throws java.io.IOException {
					// The responseStream argument is ignored, so the match depends on the
					// HttpStream's own stream ending up on the redirect target.
					return http.readAll();
				}
			});
			assertArrayEquals(body, (byte[]) answer);
		} finally {
			// Stopping in finally frees the port even when transact throws or the assertion fails.
			server.stop(0);
		}
	}
}
