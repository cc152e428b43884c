package com.lorrivel.ccx509;

/**
 * Формат запиту на відкликання сертифіката.
 */
public enum CertificateRevocationRequestFormat {
	
	/**
	 * Two request formats, with no behaviour attached to either value.
	 */
	CRL_ENTRY, 
	
	CIPHER_PKCS7

}
