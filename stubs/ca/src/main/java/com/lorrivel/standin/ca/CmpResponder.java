/*
 * Stand-in for the CA's servers, which can't be had here: the CMP server.
 */
package com.lorrivel.standin.ca;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.cmp.CertRequest;
import com.lorrivel.ccx509.core.pkix.cmp.CertRequestFactory;
import com.lorrivel.ccx509.core.pkix.cmp.CertRequestWithKeyId;
import com.lorrivel.ccx509.core.pkix.cmp.IITCMPCertListResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The CMP server ({@code cmpServer}, scheme {@code iitcmp}). It answers a certificate request by
 * key identifiers ({@code application/cmp-request}) with the certificates this CA issued for those
 * keys (and its own certificate when the chain is asked for); with "certificate not found" when it
 * issued none of them, and with "invalid request format" for a request it cannot read or that does
 * not ask by key identifiers.
 */
public final class CmpResponder implements HttpHandler {

	private final CertificateAuthority ca;

	public CmpResponder(CertificateAuthority ca) {
		this.ca = ca;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		IITCMPCertListResponse response;
		try {
			response = answer(CertRequestFactory.getInstance(exchange.getRequestBody().readAllBytes()));
		} catch (Exception e) {
			response = new IITCMPCertListResponse(CertRequest.RequestType.BY_KEYID,
					IITCMPCertListResponse.ResponseStatus.INVALID_REQUEST_FORMAT);
		}
		byte[] body = response.getDEREncoded();
		exchange.getResponseHeaders().add("Content-Type", "application/cmp-response");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private IITCMPCertListResponse answer(CertRequest request) {
		if (!(request instanceof CertRequestWithKeyId))
			return new IITCMPCertListResponse(request.getRequestType(), IITCMPCertListResponse.ResponseStatus.INVALID_REQUEST_FORMAT);
		List<CCX509Certificate> found = new ArrayList<>();
		for (CCX509Certificate c : ca.issued())
			if (((CertRequestWithKeyId) request).getIds().contains(c.getSubjectKeyId()))
				found.add(c);
		if (found.isEmpty())
			return new IITCMPCertListResponse(request.getRequestType());
		if (request.getRequestCertChain())
			found.add(ca.getCertificate());
		return new IITCMPCertListResponse(request.getRequestType(), found);
	}
}
