package com.lorrivel.ccx509;

/**
 * Тип списку сертифікатів.
 */
public enum CertificateListType {

	/**
	 * The values only name list formats; none of them carries parsing logic.
	 */
	PkiCertPath, 
	
	PKCS7c,
	
	CER, 
	
	UNKNOWN 
	
}
