/*
 * Stand-in for the CA's servers, which can't be had here: the proxy address.
 */
package com.lorrivel.standin.ca;

import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.ctx.SoftSignatureProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.proxy.CCX509ProxyRequestHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * The proxy address, where the program delivers its certification requests
 * ({@code keyGenerationProxy}, {@code proxyServer}) and the library its own proxy requests.
 * <ul>
 * <li>{@code application/pkcs10}: a new key's request (key generation); signed by that key.</li>
 * <li>{@code application/pkcs7-mime}: the request for a next key, signed by a key whose certificate
 * this CA issued (certificate maintenance).</li>
 * </ul>
 * Either is answered with the certificate the CA issues for the request's key (subject and other
 * extensions as requested); a request whose signature does not verify is refused. Any other body is
 * a {@code CCX509ProxyRequest}, handed to the library's own {@link CCX509ProxyRequestHandler}, which
 * reaches the servers named in its settings.
 */
public final class CertificationProxy implements HttpHandler {

	/** The extensions that the CA sets itself: key identifiers and the address of its OCSP responder. */
	private static final Set<DERObjectIdentifier> OWN = Set.of(X509Extension.subjectKeyIdentifier,
			X509Extension.authorityKeyIdentifier, X509Extension.authorityInfoAccess);

	private final CertificateAuthority ca;
	private final CCX509ProxyRequestHandler services;

	/** @param services the settings of the library's proxy handler: {@code LDAPServer}, {@code OCSP}, {@code TSA} */
	public CertificationProxy(CertificateAuthority ca, Properties services) throws Exception {
		this.ca = ca;
		this.services = new CCX509ProxyRequestHandler(services);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("application/pkcs10"))
				answer = issue(PKCS10CertificateRequest.getInstance(body)).getEncoded();
			else if (type.startsWith("application/pkcs7-mime"))
				answer = issue(signed(RegisteredCertRequest.getInstance(body))).getEncoded();
			else
				answer = services.dispatch_proxy_request(body);
		} catch (SecurityException e) {
			status = 403;
			answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** The request inside, once its signature verifies with the key of a certificate this CA issued. */
	private PKCS10CertificateRequest signed(RegisteredCertRequest request) throws Exception {
		SignedData data = SignedData.getInstance(ContentInfo.getInstance(request.toASN1Object()).getContent());
		// Read by position: the program's signer leaves the digest algorithm NULL, which SignerInfo does not take.
		ASN1Sequence signer = ASN1Sequence.getInstance(data.getSignerInfos().getObjectAt(0));
		KeyIdentifier signerKeyId = new KeyIdentifier(
				ASN1OctetString.getInstance(SignerIdentifier.getInstance(signer.getObjectAt(1)).getId()).getOctets());
		CCX509Certificate signerCertificate = null;
		for (CCX509Certificate c : ca.issued())
			if (c.getSubjectKeyId().equals(signerKeyId) && c.isValidNow())
				signerCertificate = c;
		if (signerCertificate == null)
			throw new SecurityException("The request is not signed with a key certified by this CA: " + signerKeyId);
		SignatureProvider verifier = new SoftSignatureProvider(CryptoPolicy.getDefaultPolicy().getCryptoConfig(),
				AlgorithmIdentifier.getInstance(signer.getObjectAt(3)).getAlgorithm(), signerCertificate);
		PKCS10CertificateRequest p10 = request.get_p10();
		verifier.update(p10.getDEREncoded());
		if (!verifier.verify(signer.getObjectAt(4).getDERObject().getDEREncoded()))
			throw new SecurityException("The signature of the request does not verify.");
		return p10;
	}

	/** Issues the certificate for the key of a request that its own key signed. */
	private CCX509Certificate issue(PKCS10CertificateRequest request) throws Exception {
		if (!request.verifySignature())
			throw new SecurityException("The request is not signed with the key it is made for.");
		X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
		X509Extensions requested = request.get_requested_extensions();
		for (Enumeration<?> e = requested == null ? null : requested.oids(); e != null && e.hasMoreElements();) {
			DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
			X509Extension extension = requested.getExtension(oid);
			if (!OWN.contains(oid))
				extensions.addExtension(oid, extension.isCritical(), extension.getValue().getOctets());
		}
		return ca.issue(request.getCertificationRequestInfo().getSubject(), request.get_subject_pki(), extensions);
	}
}
