package com.lorrivel.standin.ca;

import static com.lorrivel.pcs.ws.RestServiceFixture.await;
import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.pcs.ws.RestServiceFixture;

import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The certificate status asked of the stand-in CA's OCSP responder when a key container is opened on
 * a ticket that chooses the stand-in's CA configuration, the signer's certificate looked up in its
 * LDAP directory when a signature carries none, and signatures made with a certificate it issued at
 * the levels that need its servers (the signature's time stamp from its TSA).
 */
class OcspAndDirectoryTest {

	private static final String PASSWORD = "{\"keyStorePassword\":\"password1\"}";

	private static StandInCa standIn;

	@BeforeAll
	static void startService() throws Exception {
		// the service verifies without keys, on the keyless CA configuration, which names the stand-in's directory
		standIn = StandInFixture.standIn();
		RestServiceFixture.start();
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
	}

	/** A key container whose signing key gets the certificate made for it; it carries the other certificates too. */
	private static SelfSignedKeyMedia certified(SelfSignedKeyMedia aMedia, CCX509Certificate aCertificate,
			CCX509Certificate... aOthers) throws Exception {
		KeyMediaProvider provider = ((KeyMediaBase) aMedia.keyMedia).getKeyProvider();
		provider.removeCertificate(aMedia.certificate.getSubjectKeyId());
		provider.addCertificate(aCertificate, true);
		for (CCX509Certificate c : aOthers)
			provider.addCertificate(c, true);
		return aMedia;
	}

	private static SelfSignedKeyMedia issuedByCa(String aName) throws Exception {
		X509Name owner = new X509Name("CN=" + aName + ",O=Test,C=UA");
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(owner, Collections.emptyMap());
		return certified(media, standIn.ca().issue(owner, media.certificate.getSubjectPublicKeyInfo(),
				usage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)));
	}

	private static X509ExtensionsGenerator usage(int aKeyUsage) {
		X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
		extensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(aKeyUsage));
		return extensions;
	}

	/** @return the key store calls of a new session on the stand-in's CA configuration, the container uploaded */
	private static String keyStore(SelfSignedKeyMedia aMedia) throws Exception {
		String ticket = RestServiceFixture.ticket();
		json(send("PUT", ticket + "/option", "{\"caId\":\"stand-in\"}"), 200);
		String keyStore = ticket + "/keyStore";
		json(send("PUT", keyStore, "application/octet-stream", SelfSignedKeyMedia.containerBytes(aMedia.keyMedia)), 200);
		return keyStore;
	}

	@Test
	void containerWithCertificateTheCaIssuedOpens() throws Exception {
		JsonObject result = json(send("PUT", keyStore(issuedByCa("Known Owner")) + "/verifier", PASSWORD), 200);
		assertTrue(result.getJsonObject("signature").getBoolean("canBeUsed"), result.toString());
	}

	@Test
	void containerWithCertificateUnknownToTheCaIsRefused() throws Exception {
		// a CA below the stand-in's: the stand-in certifies its key and knows nothing of what it issues
		X509Name subCaName = new X509Name("CN=Sub CA,O=Test,C=UA");
		SelfSignedKeyMedia subCa = SelfSignedKeyMedia.create(subCaName, Collections.emptyMap());
		X509ExtensionsGenerator caExtensions = usage(KeyUsage.keyCertSign);
		caExtensions.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		CCX509Certificate subCaCertificate = standIn.ca().issue(subCaName, subCa.certificate.getSubjectPublicKeyInfo(), caExtensions);

		X509Name owner = new X509Name("CN=Unknown Owner,O=Test,C=UA");
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(owner, Collections.emptyMap());
		CCX509Certificate certificate = SelfSignedKeyMedia.issue(((KeyMediaBase) subCa.keyMedia).getKeyProvider(),
				new PublicKeyWithKeyId(subCa.certificate.getPublicKey(), subCa.certificate.getSubjectKeyId()), subCaName, owner,
				new PublicKeyWithKeyId(media.certificate.getPublicKey(), media.certificate.getSubjectKeyId()),
				usage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));

		JsonObject refused = json(send("PUT", keyStore(certified(media, certificate, subCaCertificate)) + "/verifier", PASSWORD), 500);
		assertTrue(refused.toString().contains("Неможливо встановити статус сертифіката"), refused.toString());
	}

	@Test
	void signerCertificateIsFoundInDirectory() throws Exception {
		byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
		// signed apart from the service, which has never seen the certificate: the signature carries none
		byte[] signature;
		try (CCX509Context context = new CCX509Context(new Properties(), issuedByCa("Directory Owner").keyMedia, null)) {
			context.addCertificate(standIn.ca().getCertificate());
			SignedDocument document = context.create_signed_document(data);
			document.sign(new SignatureCreateOptions.Builder().embedCertificates(SignatureCreateOptions.EmbedOption.NONE).build());
			signature = document.get_encoded();
		}

		String ticket = RestServiceFixture.ticket();
		json(send("POST", ticket + "/ds/data", "application/octet-stream", signature), 200);
		json(send("POST", ticket + "/ds/verifier", "text/plain", null), 200);
		JsonObject valid = json(RestServiceFixture.await(ticket + "/ds/verifier"), 200);
		assertTrue(valid.getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"), valid.toString());
	}

	/** Signs the data with the options given (none: the ticket's defaults) and verifies the signature. */
	private static JsonObject signAndVerify(String aOptions, byte[] aData, boolean aDetached) throws Exception {
		String keyStore = keyStore(issuedByCa("Level Signer"));
		String ticket = keyStore.substring(0, keyStore.length() - "/keyStore".length());
		if (aOptions != null)
			json(send("PUT", ticket + "/option", aOptions), 200);
		json(send("POST", ticket + "/data", "application/octet-stream", aData), 200);
		json(send("POST", ticket + "/ds/creator", PASSWORD), 200);
		json(await(ticket + "/ds/creator"), 200);
		byte[] signature = Base64.getDecoder().decode(json(send("GET", ticket + "/ds/base64Data", null, null), 200).getString("base64Data"));

		ticket = RestServiceFixture.ticket();
		if (aDetached)
			json(send("POST", ticket + "/data", "application/octet-stream", aData), 200);
		json(send("POST", ticket + "/ds/data", "application/octet-stream", signature), 200);
		json(send("POST", ticket + "/ds/verifier", "text/plain", null), 200);
		JsonObject result = json(await(ticket + "/ds/verifier"), 200).getJsonArray("verifyResults").getJsonObject(0);
		assertTrue(result.getBoolean("isValid"), result.toString());
		JsonObject stamp = result.getJsonArray("signatureTimestamps").getJsonObject(0);
		assertTrue(stamp.getBoolean("isValid"), result.toString());
		assertEquals(standIn.ca().serviceKey("TSA", KeyPurposeId.id_kp_timeStamping).certificate.getSerialNumber().toString(16).toUpperCase(),
				stamp.getString("tsaCertificateSerialNumber"), result.toString());
		return result;
	}

	@Test
	void signsAtTheTicketsDefaultLevel() throws Exception {
		JsonObject result = signAndVerify(null, "data to sign".getBytes(StandardCharsets.UTF_8), true);
		assertEquals("CADES_X_LONG", result.getString("signatureFormat"), result.toString());
	}

	@Test
	void signsXadesWithTimeStamp() throws Exception {
		byte[] xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><document>data to sign</document>".getBytes(StandardCharsets.UTF_8);
		JsonObject result = signAndVerify("{\"signatureType\":\"attached\",\"xadesType\":\"XAdES_B_T\"}", xml, false);
		assertEquals("XADES_B_T", result.getString("signatureFormat"), result.toString());
	}

	@Test
	void signsPadesWithTimeStamp() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		JsonObject result = signAndVerify("{\"padesType\":\"PAdES_B_T\"}", pdf.toByteArray(), false);
		assertEquals("PADES_B_T", result.getString("signatureFormat"), result.toString());
	}
}
