/*
 * Starts the REST service once for the class and drives it as a client would. Each operation opens
 * a session by ticket, sets its options, uploads data, a key container or a signature, starts a
 * job, waits for it and reads the result. Signatures are made with newly generated self-signed
 * keys. They are then checked against the original data, against altered data, where the service
 * answers 406, and against a GOST 34.311 hash computed locally.
 */
package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.pcs.ws.RestServiceFixture;

import jakarta.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Signs data with an uploaded key container and verifies the signature through the REST calls a
 * web page makes.
 */
class DsControllerTest {

	@BeforeAll
	static void startService() throws Exception {
		RestServiceFixture.start();
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	private static String ticket(byte[] aData) throws Exception {
		String ticket = RestServiceFixture.ticket(aData);
		// Each such session is set to a detached CAdES-BES signature, so the content and the
		// signature travel separately.
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_BES\"}"), 200);
		return ticket;
	}

	private static HttpResponse<byte[]> verify(byte[] aData, byte[] aSignature) throws Exception {
		String ticket = ticket(aData);
		// The signature is posted as the session's data, while the signed content is the one given
		// when the ticket was made.
		json(send("POST", ticket + "/ds/data", "application/octet-stream", aSignature), 200);
		json(send("POST", ticket + "/ds/verifier", "text/plain", null), 200);
		// The GET response is returned without a status check, so each caller states what it
		// expects: 200 for a valid signature, 406 otherwise.
		return send("GET", ticket + "/ds/verifier", null, null);
	}

	private static byte[] sign(byte[] aData) throws Exception {
		return sign(ticket(aData), "CN=Signer,O=Test,C=UA");
	}

	/** Signs in the session with a new key of the named owner. */
	private static byte[] sign(String ticket, String aOwner) throws Exception {
		// The container bytes of this key media are uploaded as the session's key store, and
		// signing then uses them.
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name(aOwner), Collections.emptyMap());
		byte[] container = SelfSignedKeyMedia.containerBytes(media.keyMedia);
		json(send("PUT", ticket + "/keyStore", "application/octet-stream", container), 200);
		// the password SelfSignedKeyMedia gives its container
		json(send("POST", ticket + "/ds/creator", "{\"keyStorePassword\":\"password1\"}"), 200);
		// The signature is read only after waiting on the creator path, so the GET does not run
		// before the job has finished.
		json(await(ticket + "/ds/creator"), 200);
		return Base64.getDecoder().decode(json(send("GET", ticket + "/ds/base64Data", null, null), 200).getString("base64Data"));
	}

	/** GOST 34.311 with the default table of DSTU 4145, computed by Bouncy Castle. */
	static byte[] gost34311(byte[] aData) {
		// The default table packs two 4-bit values per byte. Each byte is split high nibble first,
		// so 0xA9 gives 10 and then 9, filling the 128-entry S-box the digest takes.
		byte[] sbox = new byte[128];
		byte[] dke = DSTU4145Params.getDefaultDKE();
		for (int i = 0; i < dke.length; i++) {
			sbox[2 * i] = (byte) ((dke[i] >> 4) & 0xf);
			sbox[2 * i + 1] = (byte) (dke[i] & 0xf);
		}
		GOST3411Digest digest = new GOST3411Digest(sbox);
		digest.update(aData, 0, aData.length);
		// The digest output is 32 bytes.
		byte[] hash = new byte[32];
		digest.doFinal(hash, 0);
		return hash;
	}

	@Test
	void signsWithUploadedContainerAndVerifies() throws Exception {
		byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
		byte[] signature = sign(data);

		JsonObject valid = json(verify(data, signature), 200);
		assertTrue(valid.getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"), valid.toString());

		// Flipping the lowest bit of the first byte makes the data differ from what was signed.
		data[0] ^= 1;
		json(verify(data, signature), 406);
	}

	@Test
	void detachesContentOfSignatureWithTwoSigners() throws Exception {
		byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
		String ticket = RestServiceFixture.ticket(data);
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"attached\",\"cadesType\":\"CAdES_BES\"}"), 200);
		// The session is attached, so the returned signature carries the data inside it.
		byte[] signature = sign(ticket, "CN=First Signer,O=Test,C=UA");
		// the second signer signs the attached signature of the first
		ticket = RestServiceFixture.ticket();
		// This session gets no data from the ticket; instead the first signature is posted as its
		// data on the next line.
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"attached\",\"cadesType\":\"CAdES_BES\",\"dataToSignQualifier\":\"alreadySigned\"}"), 200);
		json(send("POST", ticket + "/ds/data", "application/octet-stream", signature), 200);
		signature = sign(ticket, "CN=Second Signer,O=Test,C=UA");

		// the detached form of it, asked for without the data
		ticket = RestServiceFixture.ticket();
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_BES\"}"), 200);
		json(send("POST", ticket + "/ds/data", "application/octet-stream", signature), 200);
		// The modifier job runs on the uploaded two-signer signature under the session's detached
		// option, and its output is read from the separate base64ModifiedData path.
		json(send("POST", ticket + "/ds/modifier", "text/plain", null), 200);
		json(await(ticket + "/ds/modifier"), 200);
		byte[] detached = Base64.getDecoder().decode(json(send("GET", ticket + "/ds/base64ModifiedData", null, null), 200).getString("base64Data"));

		JsonObject valid = json(verify(data, detached), 200);
		// Both signers must be reported when the detached result is checked against the original
		// data.
		assertEquals(2, valid.getJsonArray("verifyResults").size(), valid.toString());
	}

	private static HttpResponse<byte[]> verifyHash(byte[] aHash, byte[] aSignature) throws Exception {
		// Hash verification needs no upload: the hash and the signature go base64-encoded in one
		// JSON body to a fresh session.
		return send("PUT", RestServiceFixture.ticket() + "/ds/verifier/hash", "{\"hashToVerify\":\""
				+ Base64.getEncoder().encodeToString(aHash) + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(aSignature) + "\"}");
	}

	@Test
	void verifiesSignatureAgainstDataHash() throws Exception {
		byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
		byte[] signature = sign(data);
		// The signature was made over the data, so it verifies against this hash only if the
		// service hashes with the same GOST 34.311 table.
		byte[] hash = gost34311(data);
		JsonObject valid = json(verifyHash(hash, signature), 200);
		assertTrue(valid.getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"), valid.toString());

		hash[0] ^= 1;
		json(verifyHash(hash, signature), 406);
	}
}
