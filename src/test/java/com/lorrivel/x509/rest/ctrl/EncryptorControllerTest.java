package com.lorrivel.x509.rest.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.pkcs.pkcs7.KeyAgreementParty;
import com.lorrivel.pcs.ws.RestServiceFixture;

import jakarta.json.Json;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The encryption and decryption jobs through the HTTPS service as a web page calls them: a session for
 * each job, the data, the key container (a PKCS#12 file) and, to encrypt, the recipient's certificate
 * uploaded into it, the task started, its result awaited and the data read back.
 */
class EncryptorControllerTest
{
	private static final String OCTETS = "application/octet-stream";
	private static final byte[] PASSWORD = "{\"keyStorePassword\":\"password1\"}".getBytes(StandardCharsets.US_ASCII);

	private HttpClient client;
	private String api;

	@Test
	void dataEncryptedForRecipientDecryptsWithItsKeyContainer() throws Exception
	{
		SelfSignedKeyMedia ca = SelfSignedKeyMedia.create(new X509Name("CN=Test CA,O=Test,C=UA"), Map.of());
		KeyAgreementParty sender = KeyAgreementParty.create(ca, "sender");
		KeyAgreementParty recipient = KeyAgreementParty.create(ca, "recipient");
		// each key container holds its CA's certificate too
		sender.media.getKeyProvider().addCertificate(ca.certificate, true);
		recipient.media.getKeyProvider().addCertificate(ca.certificate, true);
		byte[] data = "Договір № 17, додаток 2".getBytes(StandardCharsets.UTF_8);

		int port = RestServiceFixture.start();
		try {
			client = RestServiceFixture.client();
			api = "https://localhost:" + port + "/api/v1/ticket";

			String ticket = newTicket();
			send("POST", ticket + "/data", "application/json", base64Json(data));
			send("PUT", ticket + "/keyStore", OCTETS, sender.pkcs12());
			send("POST", ticket + "/encryptor/certificates", OCTETS, recipient.certificate.getDEREncoded());
			// the sender's certificate goes into the envelope, for the recipient to agree on the key with it
			send("PUT", ticket + "/option", "application/json", "{\"embedCertificateType\":\"signerCert\"}".getBytes());
			send("POST", ticket + "/encryptor", "application/json", PASSWORD);
			byte[] encrypted = result(ticket + "/encryptor");

			ticket = newTicket();
			send("POST", ticket + "/data", "application/json", base64Json(encrypted));
			send("PUT", ticket + "/keyStore", OCTETS, recipient.pkcs12());
			send("POST", ticket + "/decryptor", "application/json", PASSWORD);

			assertArrayEquals(data, result(ticket + "/decryptor"));
		} finally {
			RestServiceFixture.stop();
		}
	}

	private String newTicket() throws Exception
	{
		byte[] answer = send("POST", "", "text/plain", new byte[0]);
		return "/" + Json.createReader(new ByteArrayInputStream(answer)).readObject().getString("ticketUuid");
	}

	/** Asks for the task's outcome while the service answers that it still runs (202), then for its data. */
	private byte[] result(String task) throws Exception
	{
		for (int i = 0; i < 600; i++) {
			HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(api + task)).build(),
					BodyHandlers.ofString());
			if (response.statusCode() != 202) {
				assertEquals(200, response.statusCode(), task + ": " + response.body());
				return send("GET", task + "/data", null, null);
			}
			Thread.sleep(100);
		}
		throw new AssertionError(task + ": still running");
	}

	private static byte[] base64Json(byte[] data)
	{
		return ("{\"base64Data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}").getBytes(StandardCharsets.US_ASCII);
	}

	/** Sends a request, asserts that it succeeded and returns the answer's body. */
	private byte[] send(String method, String path, String contentType, byte[] body) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path));
		if (body == null)
			request.method(method, BodyPublishers.noBody());
		else
			request.method(method, BodyPublishers.ofByteArray(body)).header("Content-Type", contentType);
		HttpResponse<byte[]> response = client.send(request.build(), BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode(),
				() -> method + " " + path + ": " + new String(response.body(), StandardCharsets.UTF_8));
		return response.body();
	}
}
