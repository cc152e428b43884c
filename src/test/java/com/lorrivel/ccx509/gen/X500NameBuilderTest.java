/*
 * Builds a name with both a common name and a pseudonym, encodes it and parses the DER back with
 * Bouncy Castle. The test checks that each attribute comes back as its own RDN with its Cyrillic
 * text intact.
 */
package com.lorrivel.ccx509.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.junit.jupiter.api.Test;

class X500NameBuilderTest {

	@Test
	void pseudonymIsWrittenBesideCommonName() {
		X500Name name = X500Name.getInstance(new X500NameBuilder(false)
				.setCommonName("Іван Петренко").setPseudonym("Агент 007").build().getEncoded());

		assertEquals("Агент 007", IETFUtils.valueToString(name.getRDNs(BCStyle.PSEUDONYM)[0].getFirst().getValue()));
		assertEquals("Іван Петренко", IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue()));
	}
}
