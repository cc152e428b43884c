/*
 * Stand-in for the CA's servers, which can't be had here: the OCSP responder.
 */
package com.lorrivel.standin.ca;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.OcspCertID;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Date;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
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
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.ocsp.TBSRequest;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * The OCSP responder (RFC 6960 over HTTP POST). A certificate is good when this CA issued it (its
 * serial is on record and the issuer hashes are the CA's), unknown otherwise; the nonce is echoed,
 * and the answer is signed with the CA's OCSP key, whose certificate it carries.
 */
public final class OcspResponder implements HttpHandler {

	private final CertificateAuthority ca;
	private final ServiceKey key;

	public OcspResponder(CertificateAuthority ca) throws Exception {
		this.ca = ca;
		key = ca.serviceKey("OCSP", KeyPurposeId.id_kp_OCSPSigning);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = OCSPResponseStatus.MALFORMED_REQUEST;
		byte[] response;
		try {
			OCSPRequest request = new OCSPRequest(ASN1Sequence.getInstance(
					ASN1Object.fromByteArray(exchange.getRequestBody().readAllBytes())));
			status = OCSPResponseStatus.INTERNAL_ERROR;
			response = answer(request);
		} catch (Exception e) {
			response = new OCSPResponse(new OCSPResponseStatus(status), null).getDEREncoded();
		}
		exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
		exchange.sendResponseHeaders(200, response.length);
		exchange.getResponseBody().write(response);
		exchange.close();
	}

	private byte[] answer(OCSPRequest request) throws Exception {
		TBSRequest tbs = request.getTbsRequest();
		DERGeneralizedTime now = new DERGeneralizedTime(new Date());
		ASN1EncodableVector responses = new ASN1EncodableVector();
		ASN1Sequence list = tbs.getRequestList();
		for (int i = 0; i < list.size(); i++) {
			CertID id = Request.getInstance(list.getObjectAt(i)).getReqCert();
			// Every certificate on record is reported good, whatever else is known of it; an RFC
			// 6960 responder reports a revoked certificate as revoked, with its revocation time.
			responses.add(new SingleResponse(id, issued(id) ? new CertStatus() : new CertStatus(2, new DERNull()),
					now, null, null));
		}
		X509Extensions extensions = null;
		X509Extension nonce = tbs.getRequestExtensions() == null ? null
				: tbs.getRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			X509ExtensionsGenerator generator = new X509ExtensionsGenerator();
			generator.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce.getValue().getOctets());
			extensions = generator.generate();
		}
		ResponseData data = new ResponseData(new ResponderID(new DEROctetString(key.certificate.getSubjectKeyId().getBytes())),
				now, new DERSequence(responses), extensions);
		BasicOCSPResponse basic = new BasicOCSPResponse(data, key.algorithm(),
				new DERBitString(key.sign(data.getDEREncoded())), new DERSequence(key.certificate));
		return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
				new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic.getDEREncoded())))
				.getDEREncoded();
	}

	/** Whether the CertID names a certificate on record, with this CA's name and key hashes. */
	private boolean issued(CertID id) throws Exception {
		CCX509Certificate certificate = ca.find(id.getSerialNumber().getPositiveValue());
		return certificate != null
				&& OcspCertID.getInstance(id.getHashAlgorithm(), certificate, ca.getCertificate()).equals(id);
	}
}
