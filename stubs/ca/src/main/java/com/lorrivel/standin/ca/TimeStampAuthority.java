/*
 * Stand-in for the CA's servers, which can't be had here: the time-stamp authority.
 */
package com.lorrivel.standin.ca;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;

import java.math.BigInteger;
import java.util.Date;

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
import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * The time-stamp authority (RFC 3161 over HTTP POST). It stamps each request's message imprint and
 * nonce, signing through the library's own signed document with the CA's TSA key, whose certificate
 * the CA issued with the timeStamping extended key usage.
 */
public final class TimeStampAuthority {

	/** Policy of the stamps: an arbitrary OID under the private test arc. */
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.3161");

	private final CCX509Context ctx;
	private long serial = System.currentTimeMillis();

	public TimeStampAuthority(CertificateAuthority ca) throws Exception {
		ctx = ca.serviceKey("TSA", KeyPurposeId.id_kp_timeStamping).context();
	}

	/** The answer to a request: a stamp of its message imprint and nonce. */
	public synchronized byte[] stamp(byte[] aRequest) throws Exception {
		TimeStampReq request = TimeStampReq.getInstance(ASN1Object.fromByteArray(aRequest));
		// The request's reqPolicy and extensions are never read, so every stamp carries POLICY; an
		// RFC 3161 TSA rejects a policy it does not accept or an extension it does not recognize.
		TSTInfo info = new TSTInfo(POLICY, request.getMessageImprint(), new DERInteger(BigInteger.valueOf(++serial)),
				new DERGeneralizedTime(new Date()), null, null, request.getNonce(), null, null);
		// RFC 3161: the certificate goes into the token only when the request asks for it
		boolean certReq = request.getCertReq() != null && request.getCertReq().isTrue();
		SignedDocument token = ctx.create_signed_document(PKCSObjectIdentifiers.id_ct_TSTInfo, info.getDEREncoded());
		token.sign(new SignatureCreateOptions.Builder().embedCertificates(certReq
				? SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT : SignatureCreateOptions.EmbedOption.NONE).build());
		return new TimeStampResp(new PKIStatusInfo(PKIStatus.GRANTED),
				ContentInfo.getInstance(ASN1Object.fromByteArray(token.get_encoded()))).getDEREncoded();
	}
}
