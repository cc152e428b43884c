package com.lorrivel.x509.rest.ctrl;

/**
 * Tillgängliga sätt att leverera CSR till CA. <br>
 * Serviceverktyget kan skicka den förberedda CSR oberoende till CA elektroniskt
 * eller returnera den till Klient.
 *
 */
public enum EPkcs10DeliveryType {
	/**
	 * Förbered PKCS#10 certifikatbegäran och skicka den till det valda CA:t.
	 */
	SEND_TO_PROXY,
	/**
	 * Förbered PKCS#10 certifikatbegäran och skicka den till Klienten som svar.
	 */
	RETURN_IN_RESPONSE,
	/**
	 * The trailing semicolon leaves room for members to be added after the constants.
	 */
	;

}
