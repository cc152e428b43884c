package com.lorrivel.ccx509;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

/**
 * Ідентифікатор сертифіката: або видавець і серійний номер,
 * або ідентифікатор ключа суб'єкта.
 *
 */
public interface CertificateIdentifierInfo {

	/**
	 * Tells which getters carry data: the issuer and serial number, or the subject key ID bytes.
	 */
	public static enum CertificateIdentifierType {
		
		/**
		 * Ідентифікація за видавцем і серійним номером сертифіката.
		 */
		ISSUER_AND_SERIAL_NUMBER,
		
		/**
		 * Ідентифікація за ідентифікатором ключа суб'єкта.
		 */
		SUBJECT_KEY_IDENTIFIER
		
	}

	/**
	 * Отримує тип ідентифікації.
	 * 
	 * @return тип ідентифікації сертифіката
	 */
	public CertificateIdentifierType getType();
	
	/**
	 * Отримує видавця сертифіката.
	 * 
	 * @return видавець сертифіката
	 */ 
	public X500Principal getIssuer();
	
	/**
	 * Отримує серійний номер сертифіката.
	 * 
	 * @return серійний номер сертифіката
	 */
	public BigInteger getSerialNumber();
	
	/**
	 * Отримує ідентифікатор ключа суб'єкта сертифіката.
	 * 
	 * @return ідентифікатор ключа суб'єкта
	 */
	public byte[] getSubjectKeyIdBytes();
	
}
