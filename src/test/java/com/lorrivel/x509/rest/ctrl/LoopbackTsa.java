package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.cmp.PKIStatus;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.TSTInfo;
import ply.bouncycastle.asn1.tsp.TimeStampReq;
import ply.bouncycastle.asn1.tsp.TimeStampResp;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * A loopback time-stamp authority for the tests: an RFC 3161 responder over HTTP on 127.0.0.1. It
 * stamps each request's message imprint with a DSTU 4145 key held in an in-memory key container,
 * under a self-issued certificate with the critical timeStamping extended key usage, and signs
 * through the library's own signed document.
 */
final class LoopbackTsa {

	/** Policy of the stamps: an arbitrary OID under the private test arc. */
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.3161");

	final CCX509Certificate certificate;
	private final CCX509Context ctx;
	private final HttpServer server;
	private int serial;

	LoopbackTsa() throws Exception {
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Loopback TSA,O=Test,C=UA"),
				Map.of(X509Extension.extendedKeyUsage, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getDEREncoded()), true);
		certificate = media.certificate;
		ctx = new CCX509Context(new Properties(), media.keyMedia, null);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::respond);
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	void stop() throws IOException {
		server.stop(0);
		ctx.close();
	}

	private synchronized void respond(HttpExchange aExchange) throws IOException {
		try {
			TimeStampReq request = TimeStampReq.getInstance(ASN1Object.fromByteArray(aExchange.getRequestBody().readAllBytes()));
			TSTInfo info = new TSTInfo(POLICY, request.getMessageImprint(), new DERInteger(++serial),
					new DERGeneralizedTime(new Date()), null, null, request.getNonce(), null, null);
			// RFC 3161: the certificate goes into the token only when the request asks for it
			boolean certReq = request.getCertReq() != null && request.getCertReq().isTrue();
			SignedDocument token = ctx.create_signed_document(PKCSObjectIdentifiers.id_ct_TSTInfo, info.getDEREncoded());
			token.sign(new SignatureCreateOptions.Builder().embedCertificates(certReq
					? SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT : SignatureCreateOptions.EmbedOption.NONE).build());
			byte[] response = new TimeStampResp(new PKIStatusInfo(PKIStatus.GRANTED),
					ContentInfo.getInstance(ASN1Object.fromByteArray(token.get_encoded()))).getDEREncoded();
			aExchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
			aExchange.sendResponseHeaders(200, response.length);
			aExchange.getResponseBody().write(response);
		} catch (Exception e) {
			aExchange.sendResponseHeaders(500, -1);
		} finally {
			aExchange.close();
		}
	}
}
