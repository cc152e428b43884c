/*
 * Builds a QCStatements extension with Bouncy Castle ASN.1 types, places it in a self-signed test
 * certificate, parses that certificate again from its DER encoding and checks what the library's
 * certificate class reports. The reported values are the qualified flag, the QC type set and the
 * PSD2 information. qcStatements produces the extension bytes, and certificateWith wraps them in a
 * certificate with a fixed three-attribute subject; only the ncaId value differs between the two
 * QC tests. The last test takes the same route with a subject alternative name extension instead.
 */
package com.lorrivel.ccx509.core.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.cert.qc.PSD2Info;
import com.lorrivel.ccx509.cert.qc.QcType;
import com.lorrivel.ccx509.cert.qc.RoleOfPSP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The QCStatements extension is encoded with Bouncy Castle 1.87 (ETSI EN 319 412-5 QcCompliance
 * and QcType, ETSI TS 119 495 PSD2QcType) and parsed back by the library.
 */
class CCX509CertificateQcStatementsTest {

	private static final String QC_COMPLIANCE = "0.4.0.1862.1.1";
	private static final String QC_TYPE = "0.4.0.1862.1.6";
	private static final String QCT_ESIGN = "0.4.0.1862.1.6.1";
	private static final String PSD2_STATEMENT = "0.4.0.19495.2";
	private static final String PSD2_ROLE_PSP_AS = "0.4.0.19495.1.1";

	/**
	 * Returns the DER encoding of a sequence of three statements. The first is compliance, given
	 * by its OID alone. The second is the QC type with a one-element type list. The third is the
	 * PSD2 statement, whose body holds the roles, the authority name and ncaId, in that order.
	 */
	private static byte[] qcStatements(String ncaId) throws Exception {
		DERSequence roles = new DERSequence(new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier(PSD2_ROLE_PSP_AS), new DERUTF8String("PSP_AS") }));
		DERSequence psd2 = new DERSequence(new ASN1Encodable[] {
				roles, new DERUTF8String("National Bank of Ukraine"), new DERUTF8String(ncaId) });
		return new DERSequence(new ASN1Encodable[] {
				new DERSequence(new ASN1ObjectIdentifier(QC_COMPLIANCE)),
				new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(QC_TYPE),
						new DERSequence(new ASN1ObjectIdentifier(QCT_ESIGN)) }),
				new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(PSD2_STATEMENT), psd2 }),
		}).getEncoded();
	}

	/** Parses the certificate again from its encoding, as a relying party would. */
	private static CCX509Certificate certificateWith(String ncaId) throws Exception {
		// OIDs and values are paired by index, so the three values below must stay in the same
		// order as these OIDs.
		Vector<DERObjectIdentifier> oids = new Vector<>(Arrays.asList(X509Name.CN,
				new DERObjectIdentifier("2.5.4.97"), X509Name.C));
		Vector<String> values = new Vector<>(Arrays.asList("PSP Test", "PSDUA-NBU-12345678", "UA"));
		// The two-argument create passes false, so the extension is added as non-critical.
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name(oids, values),
				Map.of(X509Extension.qCStatements, qcStatements(ncaId)));
		// Parsing again from getEncoded makes the assertions run on the decoded certificate and
		// not on the object built in memory.
		return CCX509Certificate.getInstance(media.certificate.getEncoded());
	}

	@Test
	void qcStatementsParseIntoTheirValues() throws Exception {
		CCX509Certificate cert = certificateWith("UA-NBU");

		assertTrue(cert.isQualifiedCert());
		QcType qcType = cert.getQcStatements().getQcType();
		assertTrue(qcType.esignEnabled());
		assertFalse(qcType.esealEnabled());
		// The whole type list is compared, so any extra recognised type would fail the test, not
		// just a missing one.
		assertEquals(List.of(QCT_ESIGN), new ArrayList<>(qcType.getTypes()));

		List<? extends PSD2Info> psd2List = cert.getPSD2Info();
		assertEquals(1, psd2List.size());
		PSD2Info psd2 = psd2List.get(0);
		// "UA-NBU" is the ncaId passed to the statement. The expected PSP identifier and country
		// code are not in the statement, so they can only come from the subject built in
		// certificateWith.
		assertEquals("UA-NBU", psd2.getAuthNumberInfo().getNcaId());
		assertEquals("12345678", psd2.getAuthNumberInfo().getPspIdentifier());
		assertEquals("UA", psd2.getAuthNumberInfo().getCountryCode());
		assertEquals("National Bank of Ukraine", psd2.getPsd2Info().getNcaName());
		List<RoleOfPSP> roles = new ArrayList<>(psd2.getPsd2Info().getRolesOfPSP());
		assertEquals(1, roles.size());
		assertEquals(PSD2_ROLE_PSP_AS, roles.get(0).getId());
		assertEquals("PSP_AS", roles.get(0).getName());
	}

	@Test
	void psd2StatementOfAnotherAuthorityIsNotPairedWithTheSubject() throws Exception {
		// Only ncaId differs from the first test, while the subject value still carries "NBU". The
		// test expects no PSD2 entry at all, not an entry with a mismatched number.
		assertTrue(certificateWith("UA-XYZ").getPSD2Info().isEmpty());
	}

	@Test
	void emailAlternativeNameIsTheBareAddress() throws Exception {
		byte[] altNames = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "psp@example.ua")).getEncoded();
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=PSP Test,C=UA"),
				Map.of(X509Extension.subjectAlternativeName, altNames));
		CCX509Certificate cert = CCX509Certificate.getInstance(media.certificate.getEncoded());

		// Each name is expected as a two-element list of tag and value, where the value is the
		// plain string given to the GeneralName.
		assertEquals(List.of(List.of(GeneralName.rfc822Name, "psp@example.ua")),
				new ArrayList<>(cert.getSubjectAlternativeNames()));
	}
}
