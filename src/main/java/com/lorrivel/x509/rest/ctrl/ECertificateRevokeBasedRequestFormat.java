package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CertificateRevocationRequestFormat;
import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;

/**
 * Typ av representation av formatet med vilken förfrågan på avstängning av
 * certifikat.
 *
 */
public enum ECertificateRevokeBasedRequestFormat {
	/**
	 * En begäran om avstängning av certifikat i form av vanlig signerad PKCS#7.
	 * Detta format har ingen motsvarighet i CCX509-biblioteket.
	 */
	SIGNED_REGULAR_PKCS7(null),
	/**
	 * En begäran om avstängning av certifikat i form av signerad PKCS#7 enligt
	 * "Cipher"-formatet.
	 */
	SIGNED_CIPHER_PKCS7(CertificateRevocationRequestFormat.CIPHER_PKCS7);

	/**
	 * Motsvarande format i CCX509, eller null om det saknas.
	 */
	private final CertificateRevocationRequestFormat ccx509RevocationRequestFormat;

	/**
	 * Konstruktorn initierar detta uppräkningsobjekt med en specifik koppling till
	 * uppräkningen i CCX509.
	 *
	 * @param aCcx509RevocationRequestFormat
	 *            Motsvarande format i CCX509, eller null
	 */
	ECertificateRevokeBasedRequestFormat(CertificateRevocationRequestFormat aCcx509RevocationRequestFormat) {
		ccx509RevocationRequestFormat = aCcx509RevocationRequestFormat;
	}

	/**
	 * Returnerar korrekt hänvisning till detta format, som måste användas i
	 * CCX509-biblioteket.
	 *
	 * @return Representation enligt CCX509.
	 */
	public CertificateRevocationRequestFormat getCcx509RevocationRequestFormat() {

		// SIGNED_REGULAR_PKCS7 has no CCX509 counterpart, so asking it for one always throws
		// instead of returning null.
		if (ccx509RevocationRequestFormat == null) {

			IStandardDetails details = StandardDetails.builder(
							"Формат запиту на відзив сертифіката не підтримується бібліотекою CCX509")
					.build();

			throw new DetailedException(details);
		}

		return ccx509RevocationRequestFormat;
	}
}
