/*
 * Tests the access token a page asks for before several signatures. Each test uses one shared
 * service and one self-signed key container, both made once for the class. The test registers an
 * approver that counts its calls, asks for a token good for a number of uses, then signs through
 * separate sessions with that token. The count shows that approval is asked when the token is
 * made, not at each signature. An always-yes approver is put back after each test, so one test's
 * refusing approver does not carry into the next.
 */
package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.pcs.ws.RestServiceFixture;
import com.lorrivel.x509.rest.common.impl.ServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * A page asks once for a token for several signatures; the user's approval is asked for the token
 * only.
 */
class AccessTokenControllerTest {

	/**
	 * PKCS#12 bytes of the signer's key media, uploaded to every signing session; its password is
	 * password1.
	 */
	private static byte[] container;

	@BeforeAll
	static void startService() throws Exception {
		RestServiceFixture.start();
		container = SelfSignedKeyMedia.containerBytes(
				SelfSignedKeyMedia.create(new X509Name("CN=Signer,O=Test,C=UA"), Collections.emptyMap()).keyMedia);
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	/**
	 * Runs after every test, including the one that registers an approver that refuses.
	 */
	@AfterEach
	void approveAgain() {
		// the approver the fixture registers
		ServiceManager.getModel().registerAccessTokenApprover(description -> true);
	}

	/** Signs with the token and answers the outcome's status. */
	private static int sign(String aToken) throws Exception {
		// Each call opens a new session holding the bytes of "data". Two calls with one token are
		// therefore two separate signing jobs.
		String ticket = RestServiceFixture.ticket("data".getBytes(StandardCharsets.UTF_8));
		json(send("PUT", ticket + "/option", "{\"signatureType\":\"detached\",\"cadesType\":\"CAdES_BES\"}"), 200);
		json(send("PUT", ticket + "/keyStore", "application/octet-stream", container), 200);
		// The creator only starts the task. The token's uuid goes in beside the container
		// password.
		json(send("POST", ticket + "/ds/creator", "{\"keyStorePassword\":\"password1\",\"accessTokenUuid\":\"" + aToken + "\"}"), 200);
		// The task's outcome comes from awaiting it, not from the start request. That outcome is
		// 500 once the token is spent.
		return await(ticket + "/ds/creator").statusCode();
	}

	@Test
	void tokenForTwoUsesSignsTwiceWithOneApproval() throws Exception {
		AtomicInteger approvals = new AtomicInteger();
		// The approver always agrees, since the count after incrementing is above zero. Its only
		// effect is to count the times it is asked.
		ServiceManager.getModel().registerAccessTokenApprover(description -> approvals.incrementAndGet() > 0);
		String token = json(send("POST", "/accessToken", "{\"accessTimesNumber\":2}"), 200).getString("accessTokenUuid");
		assertEquals(200, sign(token));
		assertEquals(200, sign(token));
		// One approval for two signatures: the token was approved once, when it was made.
		assertEquals(1, approvals.get());
		// used up
		assertEquals(500, sign(token));
	}

	@Test
	void refusesWithoutApprovalOrCount() throws Exception {
		// A request with metadata but no accessTimesNumber is answered 400.
		json(send("POST", "/accessToken", "{\"metaData\":\"no count\"}"), 400);
		ServiceManager.getModel().registerAccessTokenApprover(description -> false);
		// With a valid count but a refusing approver, the same request is answered 403.
		json(send("POST", "/accessToken", "{\"accessTimesNumber\":2}"), 403);
	}
}
