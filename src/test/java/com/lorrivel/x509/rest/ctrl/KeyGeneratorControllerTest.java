/*
 * Tests key generation through the REST calls, with the window's dialog replaced by a function.
 * That function names a fixed container file under target and its password. The model's own
 * requester is saved before the replacement and put back after all tests. Each request first
 * fetches the single shipped profile. It then checks either the container file and both
 * certification requests in the answer, or the two requests packed in a password-protected
 * envelope. The requests are checked with Bouncy Castle, independent of the library that made
 * them. Refusals are checked as status codes: 400 for bad input, 500 for a missing proxy, 403 when
 * the dialog is cancelled.
 */
package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.read;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.PasswordProtectedEnvelope;
import com.lorrivel.pcs.ws.RestServiceFixture;
import com.lorrivel.x509.rest.common.core.IPcsModel.IKeysGenerationData;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.model.PcsModelService;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import javafx.util.Pair;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Key generation as a page asks for it: the shipped certificate profiles, then new keys in the
 * container the user names, with their certification requests in the answer.
 */
class KeyGeneratorControllerTest {

	/**
	 * Deleted before each generation test, so a nonzero size afterwards shows this call wrote it.
	 */
	private static final Path CONTAINER = Paths.get("target", "generated-keys.pfx");

	/** As the window's dialog answers: the container's path and password. */
	private static final Function<IKeysGenerationData, Optional<Pair<String, String>>> DIALOG =
			data -> Optional.of(new Pair<>(CONTAINER.toAbsolutePath().toString(), "password1"));

	/**
	 * The requester the model had before this class, restored in stopService.
	 */
	private static Function<IKeysGenerationData, Optional<Pair<String, String>>> requester;

	@BeforeAll
	static void startService() throws Exception {
		RestServiceFixture.start();
		// Must be read before the next line replaces it, or the original would be lost.
		requester = PcsModelService.getInstance().getKeysGenerationRequester();
		PcsModelService.getInstance().registerKeysGenerationRequester(DIALOG);
	}

	@AfterAll
	static void stopService() {
		PcsModelService.getInstance().registerKeysGenerationRequester(requester);
		RestServiceFixture.stop();
	}

	private static String profileId() throws Exception {
		// Exactly one profile is expected, and it must have the id of the shipped file.
		JsonArray profiles = read(send("GET", "/generator/keysProfiles", null, null), 200).asJsonArray();
		assertEquals(1, profiles.size(), profiles.toString());
		// the profile of the shipped file, keys-profiles.pfx
		assertEquals("2.25.288579877480529734311389915362075790079", profiles.getJsonObject(0).getString("id"));
		return profiles.getJsonObject(0).getString("id");
	}

	private static String body(String aDelivery, String aProfile, String aCommonName) {
		return "{\"PKCS10_DELIVERY_TYPE\":\"" + aDelivery + "\",\"NEW_KEY_TYPE\":\"SIGNATURE_AND_AGREEMENT\",\"PROFILE_ID\":\""
				+ aProfile + "\"" + (aCommonName == null ? "" : ",\"COMMON_NAME\":\"" + aCommonName + "\"") + ",\"COUNTRY_NAME\":\"UA\"}";
	}

	/** Checks the request's signature with its own public key, by Bouncy Castle. */
	private static void assertSignedRequest(byte[] aRequest, String aCommonName) throws Exception {
		CertificationRequest request = CertificationRequest.getInstance(aRequest);
		// Compares the first CN in the subject as a string.
		assertEquals(aCommonName, IETFUtils.valueToString(
				request.getCertificationRequestInfo().getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
		BouncyCastleProvider bc = new BouncyCastleProvider();
		// The public key is rebuilt as a DSTU 4145 key from the request's own
		// SubjectPublicKeyInfo.
		PublicKey key = KeyFactory.getInstance("DSTU4145", bc).generatePublic(
				new X509EncodedKeySpec(request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded()));
		// The algorithm is looked up by the OID the request names, so no particular signature
		// algorithm is assumed.
		Signature signature = Signature.getInstance(request.getSignatureAlgorithm().getAlgorithm().getId(), bc);
		signature.initVerify(key);
		// The signature covers the DER encoding of the request info.
		signature.update(request.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER));
		assertTrue(signature.verify(request.getSignature().getOctets()));
	}

	@Test
	void generatesKeysForShippedProfile() throws Exception {
		Files.deleteIfExists(CONTAINER);
		JsonObject answer = json(send("POST", "/generator/creator", body("RETURN_IN_RESPONSE", profileId(), "Test Owner")), 200);
		assertTrue(Files.size(CONTAINER) > 0);
		assertSignedRequest(Base64.getDecoder().decode(answer.getString("signatureKeyPkcs10Request")), "Test Owner");
		assertSignedRequest(Base64.getDecoder().decode(answer.getString("agreementKeyPkcs10Request")), "Test Owner");
	}

	@Test
	void generatesKeysWithRequestsInTransportEnvelope() throws Exception {
		Files.deleteIfExists(CONTAINER);
		// The body has a single closing brace, so the replacement appends the transport password
		// as the last field. The delivery type is left empty.
		String body = body("", profileId(), "Test Owner").replace("}", ",\"TRANSPORT_CONTAINER_PASSWORD\":\"transport1\"}");
		byte[] envelope = Base64.getDecoder().decode(
				json(send("POST", "/generator/emergencyCreator", body), 200).getString("base64TransportContainer"));
		// the envelope is the library's own password-protected container: opened by the library
		Collection<? extends CCX509CertificationRequestInfo> requests = PasswordProtectedEnvelope
				.open(envelope, "transport1".toCharArray()).getCertificateRequests();
		// One request per generated key: the signature key and the agreement key.
		assertEquals(2, requests.size());
		for (CCX509CertificationRequestInfo request : requests)
			assertSignedRequest(request.get_bytes(), "Test Owner");
	}

	@Test
	void refusesWhatCannotBeGenerated() throws Exception {
		String profile = profileId();
		// An unknown profile id is answered 400.
		json(send("POST", "/generator/creator", body("RETURN_IN_RESPONSE", "1.2.3.4", "Test Owner")), 400);
		// the profile asks for the common name
		json(send("POST", "/generator/creator", body("RETURN_IN_RESPONSE", profile, null)), 400);
		// With the proxy delivery and no proxy address, the answer is 500. Its message is the
		// controller's localized text for proxyUrlNotPresent.
		assertEquals(ResourceHelper.getInstance().getLocalizedString(KeyGeneratorController.class, "proxyUrlNotPresent"),
				json(send("POST", "/generator/creator", body("SEND_TO_PROXY", profile, "Test Owner")), 500).getString("message"));
		// An empty answer stands for the user closing the dialog, which gives 403.
		PcsModelService.getInstance().registerKeysGenerationRequester(data -> Optional.empty());
		try {
			json(send("POST", "/generator/creator", body("RETURN_IN_RESPONSE", profile, "Test Owner")), 403);
		} finally {
			// Puts back the test dialog, not the original requester; stopService restores that
			// one.
			PcsModelService.getInstance().registerKeysGenerationRequester(DIALOG);
		}
	}
}
