/*
 * Builds a path for a user certificate issued by an intermediate CA, which the root has certified,
 * with only the intermediate set as a trusted anchor. By default the path ends at the trusted
 * intermediate. With setForceBuildCompletePath(true), the builder continues up to the self-signed
 * root.
 */
package com.lorrivel.ccx509.core.pkix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.certs.TrustedAnchorListImpl;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Paths built from a user's certificate up through an intermediate CA that is a trusted anchor.
 */
class CertificationPathBuilderTest {

	@Test
	void completePathGoesOnPastTrustedIntermediateToRoot() throws Exception {
		SelfSignedKeyMedia root = SelfSignedKeyMedia.create(new X509Name("CN=Path Root,O=Test,C=UA"), Collections.emptyMap());
		X509ExtensionsGenerator caExtensions = new X509ExtensionsGenerator();
		caExtensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
		caExtensions.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		SelfSignedKeyMedia intermediate = SelfSignedKeyMedia.issuedBy(root, new X509Name("CN=Path Intermediate,O=Test,C=UA"),
				caExtensions);
		X509ExtensionsGenerator userExtensions = new X509ExtensionsGenerator();
		userExtensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		SelfSignedKeyMedia user = SelfSignedKeyMedia.issuedBy(intermediate, new X509Name("CN=Path User,O=Test,C=UA"),
				userExtensions);
		// This sets the global trusted anchor list to just the intermediate, a change that stays
		// in place for anything run after this test.
		TrustedAnchorMgr.setTrustedAnchors(new TrustedAnchorListImpl(List.of(intermediate.certificate)));

		// Issuer URLs are not followed, so the builder can use only the root and intermediate
		// certificates added here.
		CertificationPathBuilderParameters parameters = new CertificationPathBuilderParameters().setUseIssuerCertUrl(false)
				.addCertificates(List.of(root.certificate, intermediate.certificate));
		// The path stops at the trusted anchor, so the root is left out.
		assertEquals(List.of(user.certificate, intermediate.certificate),
				new CertificationPathBuilder(parameters).buildPath(user.certificate).getCertificates());
		parameters.setForceBuildCompletePath(true);
		// With a complete path forced, the builder also adds the root that issued the
		// intermediate.
		assertEquals(List.of(user.certificate, intermediate.certificate, root.certificate),
				new CertificationPathBuilder(parameters).buildPath(user.certificate).getCertificates());
	}
}
