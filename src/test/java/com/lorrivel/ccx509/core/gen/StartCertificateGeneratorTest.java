/*
 * Tests that a start certificate is issued only by a signer whose certificate is still in force. A
 * local HTTP server acts as the CA's OCSP responder and reports the serial numbers it is given as
 * revoked. Two signers are certified by the same CA with the right to issue start certificates,
 * and each gets its own context pointing at that responder. The good signer's request succeeds and
 * the revoked one's is refused.
 */
package com.lorrivel.ccx509.core.gen;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrivel.ccx509.CCX509CertificateRevokedException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.gen.CertificateProfile;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.CertificateTemplate;
import com.lorrivel.ccx509.gen.CertificateTemplateLoader;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.CertStatus;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPRequest;
import ply.bouncycastle.asn1.ocsp.OCSPResponse;
import ply.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import ply.bouncycastle.asn1.ocsp.Request;
import ply.bouncycastle.asn1.ocsp.ResponderID;
import ply.bouncycastle.asn1.ocsp.ResponseBytes;
import ply.bouncycastle.asn1.ocsp.ResponseData;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.ocsp.TBSRequest;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Start certificates issued through the context by a signer whose certificate gives it the right to
 * issue them, its status asked of the CA's OCSP responder.
 */
class StartCertificateGeneratorTest {

	/** Answers for the CA's certificates: revoked for the serial numbers given, good for any other. */
	private static HttpServer ocspResponder(SelfSignedKeyMedia ca, Set<BigInteger> revoked) throws Exception {
		// Port 0 lets the system pick a free loopback port, and context reads the chosen port back
		// to build the OCSP URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ocsp", exchange -> {
			try {
				TBSRequest tbs = OCSPRequest.getInstance(ASN1Object.fromByteArray(exchange.getRequestBody().readAllBytes()))
						.getTbsRequest();
				DERGeneralizedTime now = new DERGeneralizedTime(new Date());
				ASN1EncodableVector responses = new ASN1EncodableVector();
				// One SingleResponse is built per requested CertID, in request order. An empty
				// CertStatus means good. A serial in the revoked set gets revoked status dated one
				// day back, with reason keyCompromise.
				for (int i = 0; i < tbs.getRequestList().size(); i++) {
					CertID id = Request.getInstance(tbs.getRequestList().getObjectAt(i)).getReqCert();
					responses.add(new SingleResponse(id, !revoked.contains(id.getSerialNumber().getValue()) ? new CertStatus()
							: new CertStatus(new RevokedInfo(new DERGeneralizedTime(new Date(System.currentTimeMillis() - 86400_000L)),
									new CRLReason(CRLReason.keyCompromise))), now, null, null));
				}
				// The responder is named by the CA's subject key identifier. The response data is
				// signed with the CA's own key over its DER encoding.
				ResponseData data = new ResponseData(new ResponderID(new DEROctetString(ca.certificate.getSubjectKeyID())), now,
						new DERSequence(responses), null);
				SignatureProvider signer = ca.signer();
				signer.update(data.getDEREncoded());
				BasicOCSPResponse basic = new BasicOCSPResponse(data, new AlgorithmIdentifier(signer.getSigAlgorithmOid()),
						new DERBitString(signer.sign()), null);
				// The basic response is wrapped as SUCCESSFUL response bytes of the basic OCSP
				// type.
				byte[] answer = new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
						new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic.getDEREncoded())))
						.getDEREncoded();
				exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
				// The length is sent before the body, so the headers carry the exact content
				// length.
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			} catch (Exception e) {
				// Any failure while building the answer is sent as status 500; -1 means no
				// response body follows.
				exchange.sendResponseHeaders(500, -1);
			}
			// The exchange is closed on both the success path and the error path.
			exchange.close();
		});
		server.start();
		return server;
	}

	/** The request of the shipped profile file's first profile, for a new owner. */
	private static CertificateRequestParameters request() throws Exception {
		// Loads the keys-profiles.pfx resource from the test classpath. It takes the first profile
		// and that profile's first signature key algorithm.
		CertificateTemplate template = CertificateTemplateLoader.load(
				StartCertificateGeneratorTest.class.getClassLoader().getResourceAsStream("keys-profiles.pfx"));
		CertificateProfile profile = template.getProfiles()[0];
		// Only a signature key is asked for, which matches the NewKeyType.SIGNATURE passed when
		// generating.
		Map<KeyType, KeyGenAlgorithm> algorithms = Collections.singletonMap(KeyType.SIGNATURE,
				profile.getKeyGenAlgorithms(KeyType.SIGNATURE).iterator().next());
		return CertificateRequestParameters.getBuilder().setSubjectName(new X500Principal("CN=New Owner,O=Test,C=UA"))
				.setCertificateTemplate(template, profile, algorithms).build();
	}

	/** A signer certified by the CA with the right to issue start certificates. */
	private static SelfSignedKeyMedia startIssuer(SelfSignedKeyMedia ca, String name) throws Exception {
		// The signer's certificate carries key usage digitalSignature, plus the extended key usage
		// purpose that grants the right to issue start certificates.
		X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
		extensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		extensions.addExtension(X509Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId())));
		return SelfSignedKeyMedia.issuedBy(ca, new X509Name("CN=" + name + ",O=Test,C=UA"), extensions);
	}

	private static CCX509Context context(SelfSignedKeyMedia signer, SelfSignedKeyMedia ca, HttpServer ocsp) throws Exception {
		Properties settings = new Properties();
		// Only the OCSP URL is configured, so the signer's status is asked of the local responder.
		settings.setProperty("OCSP", "http://127.0.0.1:" + ocsp.getAddress().getPort() + "/ocsp");
		CCX509Context ctx = new CCX509Context(settings, signer.keyMedia, null);
		// The CA certificate is added as trusted, so the signer's certificate chains to it.
		ctx.addCertificate(ca.certificate, true, false);
		return ctx;
	}

	@Test
	void onlySignerWithCertificateInForceIssues() throws Exception {
		SelfSignedKeyMedia ca = SelfSignedKeyMedia.create(new X509Name("CN=Start Test CA,O=Test,C=UA"), Collections.emptyMap());
		SelfSignedKeyMedia issuer = startIssuer(ca, "Start Issuer");
		SelfSignedKeyMedia revokedIssuer = startIssuer(ca, "Revoked Start Issuer");
		// Only the second issuer's serial is given to the responder as revoked; the first is
		// reported as good.
		HttpServer ocsp = ocspResponder(ca, Set.of(revokedIssuer.certificate.getSerialNumber()));
		try (CCX509Context ctx = context(issuer, ca, ocsp);
				CCX509Context revokedCtx = context(revokedIssuer, ca, ocsp)) {
			// Each call gets its own request and a new in-memory container for the new key.
			assertNotNull(ctx.generateStartCertificate(NewKeyType.SIGNATURE, request(), new ByteArrayContainerIO(), "password1"));
			// The same request made by the revoked signer must fail with the revoked-certificate
			// exception.
			assertThrows(CCX509CertificateRevokedException.class, () -> revokedCtx.generateStartCertificate(NewKeyType.SIGNATURE,
					request(), new ByteArrayContainerIO(), "password1"));
		} finally {
			// stop(0) shuts the server down with no delay, even when an assertion has failed.
			ocsp.stop(0);
		}
	}
}
