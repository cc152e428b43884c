package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.pkcs.pkcs7.KeyAgreementParty;
import com.lorrivel.pcs.ws.RestServiceFixture;

import java.net.http.HttpResponse;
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
	private static final String PASSWORD = "{\"keyStorePassword\":\"password1\"}";

	@Test
	void dataEncryptedForRecipientDecryptsWithItsKeyContainer() throws Exception
	{
		// One CA issues both parties' certificates.
		SelfSignedKeyMedia ca = SelfSignedKeyMedia.create(new X509Name("CN=Test CA,O=Test,C=UA"), Map.of());
		KeyAgreementParty sender = KeyAgreementParty.create(ca, "sender");
		KeyAgreementParty recipient = KeyAgreementParty.create(ca, "recipient");
		// each key container holds its CA's certificate too
		sender.media.getKeyProvider().addCertificate(ca.certificate, true);
		recipient.media.getKeyProvider().addCertificate(ca.certificate, true);
		// Non-ASCII text, so the round trip covers multi-byte UTF-8.
		byte[] data = "Договір № 17, додаток 2".getBytes(StandardCharsets.UTF_8);

		// The keys are made before the service starts. The finally stops the service even when an
		// assertion fails.
		RestServiceFixture.start();
		try {
			String ticket = RestServiceFixture.ticket();
			// Data goes base64-encoded in JSON here, not as an octet-stream body.
			json(send("POST", ticket + "/data", base64Json(data)), 200);
			json(send("PUT", ticket + "/keyStore", OCTETS, SelfSignedKeyMedia.containerBytes(sender.media)), 200);
			// The recipient's certificate is uploaded DER-encoded.
			json(send("POST", ticket + "/encryptor/certificates", OCTETS, recipient.certificate.getDEREncoded()), 200);
			// the sender's certificate goes into the envelope, for the recipient to agree on the key with it
			json(send("PUT", ticket + "/option", "{\"embedCertificateType\":\"signerCert\"}"), 200);
			json(send("POST", ticket + "/encryptor", PASSWORD), 200);
			byte[] encrypted = result(ticket + "/encryptor");

			// Decryption uses a fresh ticket holding the recipient's container, not the sender's.
			ticket = RestServiceFixture.ticket();
			json(send("POST", ticket + "/data", base64Json(encrypted)), 200);
			json(send("PUT", ticket + "/keyStore", OCTETS, SelfSignedKeyMedia.containerBytes(recipient.media)), 200);
			json(send("POST", ticket + "/decryptor", PASSWORD), 200);

			assertArrayEquals(data, result(ticket + "/decryptor"));
		} finally {
			RestServiceFixture.stop();
		}
	}

	/** Awaits the task's outcome, then reads its data. */
	private static byte[] result(String task) throws Exception
	{
		// The outcome must be 200 before the data is read. The data comes back as raw bytes, not
		// JSON.
		json(await(task), 200);
		HttpResponse<byte[]> data = send("GET", task + "/data", null, null);
		assertEquals(200, data.statusCode(), task);
		return data.body();
	}

	private static String base64Json(byte[] data)
	{
		return "{\"base64Data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}";
	}
}
