/*
 * Uploads key containers made from generated self-signed keys into REST sessions and checks what
 * the key store calls answer. Covered are the certificate in base64 and as parsed owner and issuer
 * details, which key kinds are usable, importing a certificate into a container file, and
 * revocation data. One container, made before the tests, is shared by most of them; tests that
 * need other names, or a key without a certificate, make their own. Revocation answers are parsed
 * as ASN.1 and compared with the shared certificate's serial number, reason and invalidity time.
 */
package com.lorrivel.x509.rest.ctrl;

import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.pcs.ws.RestServiceFixture;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The key container jobs a web page runs through the REST service: upload into a session, the
 * certificate and its data, verification, certificate import, revocation request, and the key
 * support calls. Listing connected tokens needs a PKCS#11 token and is not tested here.
 */
class KeyStoreControllerTest {

	/**
	 * Most key store calls take this JSON body to open the uploaded container.
	 */
	private static final String PASSWORD = "{\"keyStorePassword\":\"password1\"}";

	/**
	 * It is set once before all tests and only read by them, so the tests do not depend on their
	 * order.
	 */
	private static SelfSignedKeyMedia media;

	@BeforeAll
	static void startService() throws Exception {
		RestServiceFixture.start();
		media = SelfSignedKeyMedia.create(new X509Name("CN=Key Owner,O=Test,C=UA"), Collections.emptyMap());
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	/** @return the path of a new session's key store calls, the container uploaded into it */
	private static String session(String aType, byte[] aBody) throws Exception {
		// Each call opens a new ticket, so no test sees another test's container.
		String path = RestServiceFixture.ticket() + "/keyStore";
		// aType tells the service how to read aBody: as raw container bytes, or as JSON with
		// base64Data or keyStorePath.
		json(send("PUT", path, aType, aBody), 200);
		return path;
	}

	private static String ownerName(JsonObject aCertificateInfo) {
		// Each field in the answer is wrapped in an object whose value member holds the content.
		return aCertificateInfo.getJsonObject("ownerCertificateInfo").getJsonObject("value")
				.getJsonObject("ownerFullName").getString("value");
	}

	/** Reads a CRL entry with Bouncy Castle 1.87. */
	private static void assertCrlEntry(TBSCertList.CRLEntry aEntry, int aReason, Instant aInvalidity) throws Exception {
		// The entry must carry the shared certificate's serial number, so callers may pass only
		// entries made for media.certificate.
		assertEquals(media.certificate.getSerialNumber(), aEntry.getUserCertificate().getValue());
		// An entry without extensions, or lacking the reason code or the invalidity date, ends in
		// an exception here rather than in an assertion message.
		assertEquals(aReason, CRLReason.getInstance(aEntry.getExtensions().getExtensionParsedValue(Extension.reasonCode)).getValue().intValue());
		assertEquals(Date.from(aInvalidity), ASN1GeneralizedTime.getInstance(
				aEntry.getExtensions().getExtensionParsedValue(Extension.invalidityDate)).getDate());
	}

	@Test
	void containerUploadedAsBase64GivesItsCertificate() throws Exception {
		String keyStore = session("application/json",
				("{\"base64Data\":\"" + Base64.getEncoder().encodeToString(SelfSignedKeyMedia.containerBytes(media.keyMedia)) + "\"}").getBytes(StandardCharsets.UTF_8));
		// The last path segment selects the key type; for signature the answer holds the
		// certificate's DER in base64.
		JsonObject certificate = json(send("PUT", keyStore + "/certificate/base64/signature", PASSWORD), 200);
		assertArrayEquals(media.certificate.getEncoded(), Base64.getDecoder().decode(certificate.getString("base64Data")));
		// For keyAgreement the service still answers 200, but with an empty object.
		assertTrue(json(send("PUT", keyStore + "/certificate/base64/keyAgreement", PASSWORD), 200).isEmpty());
	}

	@Test
	void certificateInfoNamesTheOwner() throws Exception {
		String keyStore = session("application/octet-stream", SelfSignedKeyMedia.containerBytes(media.keyMedia));
		assertEquals("Key Owner", ownerName(json(send("PUT", keyStore + "/certificate/info/signature", PASSWORD), 200)));
	}

	@Test
	void certificateInfoTakesRepeatedUnitsAndOidWithZero() throws Exception {
		SelfSignedKeyMedia units = SelfSignedKeyMedia.create(new X509Name(
				"CN=Key Owner,OU=Unit A,1.2.804.2.1.1.1.11.1.4.1.1=1234567890,OU=Unit B,O=Test,C=UA"), Collections.emptyMap());
		String keyStore = session("application/octet-stream", SelfSignedKeyMedia.containerBytes(units.keyMedia));
		JsonObject info = json(send("PUT", keyStore + "/certificate/info/signature", PASSWORD), 200);
		assertEquals("Key Owner", ownerName(info));
		// The owner's unit field holds only Unit B, while the issuer's department joins both units
		// with Unit B first. For this self-signed certificate the issuer is the same name.
		assertEquals("Unit B", info.getJsonObject("ownerCertificateInfo").getJsonObject("value")
				.getJsonObject("ownerOrganizationUnit").getString("value"));
		assertEquals("Unit B, Unit A", info.getJsonObject("issuerCertificateInfo").getJsonObject("value")
				.getJsonObject("issuerDepartment").getString("value"));
	}

	@Test
	void everyContextFromUploadedContainerHoldsItsKey() throws Exception {
		// The factory is built directly from the container and its password, without any REST
		// call.
		ICryptoContextFactory<CCX509Context> factory = X509CryptoContextFactory.createInstance(
				ServiceManager.getModel().getOptionsForX509CryptoContext(""), SelfSignedKeyMedia.containerBytes(media.keyMedia), "password1");
		// Two contexts are made from one factory to check that creating the first still leaves the
		// second able to read the same signature certificate.
		for (int i = 0; i < 2; i++)
			assertArrayEquals(media.certificate.getEncoded(),
					factory.createContext().getBaseInstance().getActiveCertificateInfo(KeyType.SIGNATURE).getDEREncoded());
	}

	@Test
	void verifierFindsTheSignatureKeyUsable() throws Exception {
		String keyStore = session("application/octet-stream", SelfSignedKeyMedia.containerBytes(media.keyMedia));
		JsonObject result = json(send("PUT", keyStore + "/verifier", PASSWORD), 200);
		assertTrue(result.getJsonObject("signature").getBoolean("canBeUsed"), result.toString());
		assertEquals("Key Owner", ownerName(result.getJsonObject("signature").getJsonObject("certificateInfo")));
		// Key agreement is reported as not usable for this container.
		assertFalse(result.getJsonObject("keyAgreement").getBoolean("canBeUsed"));
	}

	@Test
	void importedCertificateIsSavedIntoContainerFile() throws Exception {
		SelfSignedKeyMedia keyOnly = SelfSignedKeyMedia.create(new X509Name("CN=Key Only,O=Test,C=UA"), Collections.emptyMap());
		((KeyMediaBase) keyOnly.keyMedia).getKeyProvider().removeCertificate(keyOnly.certificate.getSubjectKeyId());
		// The certificate was removed by its subject key id before export, so the container holds
		// the key alone.
		byte[] container = SelfSignedKeyMedia.containerBytes(keyOnly.keyMedia);
		Path file = Files.createTempFile("keys", ".pfx");
		try {
			Files.write(file, container);
			// The session names the file by path instead of receiving its bytes, which lets the
			// import write the certificate back into that file.
			String keyStore = session("application/json", Json.createObjectBuilder().add("keyStorePath", file.toString())
					.build().toString().getBytes(StandardCharsets.UTF_8));
			// Before the import, the signature certificate info is an empty object.
			assertTrue(json(send("PUT", keyStore + "/certificate/info/signature", PASSWORD), 200).isEmpty());

			json(send("PUT", keyStore + "/certificate/importer", "{\"keyStorePassword\":\"password1\",\"certificateData\":\""
					+ Base64.getEncoder().encodeToString(keyOnly.certificate.getEncoded()) + "\"}"), 200);
			assertEquals("Key Only", ownerName(json(send("PUT", keyStore + "/certificate/info/signature", PASSWORD), 200)));
			// Changed file bytes show that the import reached the file and not only the session.
			assertFalse(Arrays.equals(container, Files.readAllBytes(file)));
		} finally {
			Files.delete(file);
		}
	}

	@Test
	void revocationRequestCarriesSignedEntryForTheCertificate() throws Exception {
		String keyStore = session("application/octet-stream", SelfSignedKeyMedia.containerBytes(media.keyMedia));
		// The +02:00 offset is applied, so the entry's invalidity time is 01:04:05 UTC.
		JsonObject request = json(send("POST", keyStore + "/certificate/revoker/signature",
				"{\"keyStorePassword\":\"password1\",\"revocationReason\":\"SUPERSEDED\",\"invalidationDateTime\":\"2026-01-02T03:04:05+02:00\"}"), 200);
		assertEquals("SIGNED_CIPHER_PKCS7", request.getString("revocationRequestFormat"));
		// The request is a ContentInfo holding SignedData, whose encapsulated content is another
		// ContentInfo whose content is the CRL entry.
		SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(
				Base64.getDecoder().decode(request.getString("revocationRequestData"))).getContent());
		ContentInfo entry = ContentInfo.getInstance(signedData.getContentInfo().getContent());
		assertCrlEntry(TBSCertList.CRLEntry.getInstance(entry.getContent()), CRLReason.superseded, Instant.parse("2026-01-02T01:04:05Z"));
		// The SignedData must hold exactly one signer info.
		assertEquals(1, signedData.getSignerInfos().size());
	}

	@Test
	void supportedCertificateAuthoritiesListTheConfiguredOne() throws Exception {
		// This call and the crlEntry call below need no ticket and no uploaded container.
		JsonObject list = json(send("GET", "/certificateAuthority/supported", null, null), 200);
		assertEquals("keyless", list.getJsonArray("ca").getJsonObject(0).getString("id"));
		assertEquals("Без КНЕДП", list.getJsonArray("ca").getJsonObject(0).getString("name"));
	}

	@Test
	void crlEntryIsMadeForTheCertificate() throws Exception {
		// Here the certificate itself is sent, and the answer is the bare CRL entry, not wrapped
		// in SignedData; the time is already in UTC, so it comes back unchanged.
		JsonObject entry = json(send("POST", "/crlEntry", "{\"certificateData\":\""
				+ Base64.getEncoder().encodeToString(media.certificate.getEncoded())
				+ "\",\"revocationReason\":\"KEY_COMPROMISE\",\"invalidationDateTime\":\"2026-03-04T05:06:07Z\"}"), 200);
		assertCrlEntry(TBSCertList.CRLEntry.getInstance(Base64.getDecoder().decode(entry.getString("crlEntryData"))),
				CRLReason.keyCompromise, Instant.parse("2026-03-04T05:06:07Z"));
	}
}
