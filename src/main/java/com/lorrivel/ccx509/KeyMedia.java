package com.lorrivel.ccx509;

import java.io.InputStream;
import java.security.cert.CertificateParsingException;

/**
 * Носій ключової інформації.
 */
public interface KeyMedia {

	/**
	 * Тип контейнеру ключів.
	 * 
	 * @return тип контейнеру.
	 */
	public KeyContainerType getContainerType();

	/**
	 * Додати сертифікат до носія, прочитавши його з потоку.
	 * 
	 * @param certificate_in потік із сертифікатом для додавання.
	 * @param flush false - нічого, true - зберегти зміни у фізичний носій.
	 * @return об'єкт доданого сертифікату
	 * @throws CertificateParsingException помилка розбору сертифікату.
	 * @throws CCX509Exception помилка додавання сертифікату.
	 */
	public CCX509CertificateInfo addCertificate(InputStream certificate_in, boolean flush) throws CertificateParsingException, CCX509Exception;
	
	/**
	 * Додати сертифікат до носія.
	 * 
	 * @param certInfo сертифікат в інтерфейс-форматі CCX509CertificateInfo.
	 * @param flush false - нічого, true - зберегти зміни у фізичний носій.
	 */
	public void addCertificate(CCX509CertificateInfo certInfo, boolean flush) throws CCX509Exception;

}
