/*
 * Sets selector criteria one by one on a self-issued certificate that carries a private key usage
 * period. Criteria accumulate, so each later match also needs all earlier criteria to hold.
 */
package com.lorrivel.ccx509.core.pkix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Name;
import ply.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Certificates matched against the criteria of the X.509 certificate selector.
 */
class CertificateSelectorTest {

	private static final long DAY = 86400_000L;

	@Test
	void matchesAuthorityKeyIdPrivateKeyPeriodAndPublicKeyAlgorithm() throws Exception {
		// the private key usage period (RFC 3280, 4.2.1.4): from two days ago until yesterday
		long now = System.currentTimeMillis();
		// The validity bounds use implicit tags [0] for the start and [1] for the end. The range
		// runs from two days ago until one day ago.
		byte[] period = new DERSequence(new DERTaggedObject[] {
				new DERTaggedObject(false, 0, new DERGeneralizedTime(new Date(now - 2 * DAY))),
				new DERTaggedObject(false, 1, new DERGeneralizedTime(new Date(now - DAY))) }).getDEREncoded();
		CCX509Certificate cert = SelfSignedKeyMedia.create(new X509Name("CN=Selector Test,O=Test,C=UA"),
				Collections.singletonMap(X509Extension.privateKeyUsagePeriod, period)).certificate;

		CertificateSelector selector = new CertificateSelector();
		selector.setAuthorityKeyId(new byte[] { 1, 2, 3, 4 });
		assertFalse(selector.matches(cert));
		// The certificate is self-issued, so its authority key identifier equals its own subject
		// key identifier.
		selector.setAuthorityKeyId(cert.getSubjectKeyId());
		assertTrue(selector.matches(cert));

		selector.setPrivateKeyValid(new Date(now));
		// Now is a day past the end of the period. Now minus 1.5 days falls between two days ago
		// and one day ago.
		assertFalse(selector.matches(cert));
		selector.setPrivateKeyValid(new Date(now - DAY - DAY / 2));
		assertTrue(selector.matches(cert));

		selector.setSubjectPublicKeyAlgId(X9ObjectIdentifiers.id_ecPublicKey);
		assertFalse(selector.matches(cert));
		// The certificate's key was made with the DSTU 4145 algorithm, so an EC public key OID
		// does not match.
		selector.setSubjectPublicKeyAlgId(DSTUObjectIdentifiers.dstu4145_pb_le);
		assertTrue(selector.matches(cert));
	}
}
