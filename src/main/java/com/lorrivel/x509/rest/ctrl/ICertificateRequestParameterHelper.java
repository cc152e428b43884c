package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.gen.CertificateRequestParameters;

import java.util.Collection;
import java.util.Optional;

/**
 * Интерфейс для создания набора параметров для создания запроса на сертификат.
 * 
 */
public interface ICertificateRequestParameterHelper {
	/**
	 * These constants are parameter names; each value equals its constant name, so a name reported
	 * by getFailureData can be matched against them by string equality.
	 */
	public static final String NEW_KEY_TYPE = "NEW_KEY_TYPE";
	public static final String TRANSPORT_CONTAINER_PASSWORD = "TRANSPORT_CONTAINER_PASSWORD";
	public static final String PROFILE_ID = "PROFILE_ID";
	public static final String CONTAINER_STORAGE = "CONTAINER_STORAGE";
	public static final String FORCE_UNQUALIFIED_CERTIFICATE = "FORCE_UNQUALIFIED_CERTIFICATE";
	public static final String COMMON_NAME = "COMMON_NAME";
	public static final String CORPORATE_ENTITY = "CORPORATE_ENTITY";
	public static final String COUNTRY_NAME = "COUNTRY_NAME";
	public static final String GIVEN_NAME = "GIVEN_NAME";
	public static final String LOCALITY_NAME = "LOCALITY_NAME";
	public static final String STATE_OR_PROVINCE_NAME = "STATE_OR_PROVINCE_NAME";
	public static final String STREET_ADDRESS = "STREET_ADDRESS";
	public static final String SURNAME = "SURNAME";
	public static final String TITLE = "TITLE";
	public static final String ORGANIZATION_NAME = "ORGANIZATION_NAME";
	public static final String ORGANIZATIONAL_UNIT_NAME = "ORGANIZATIONAL_UNIT_NAME";
	public static final String POSTAL_CODE = "POSTAL_CODE";
	public static final String EDRPOU = "EDRPOU";
	public static final String UNZR = "UNZR";
	public static final String DRFOU = "DRFOU";
	public static final String PASSPORT = "PASSPORT";
	public static final String MAIL = "MAIL";
	public static final String EXTERNAL_USER_ID = "EXTERNAL_USER_ID";
	public static final String DIGITAL_STAMP = "DIGITAL_STAMP";
	public static final String TELEPHONE_NUMBER = "TELEPHONE_NUMBER";
	public static final String CHALLENGE_PASSWORD = "CHALLENGE_PASSWORD";
	/**
	 * PKCS10_DELIVERY_TYPE and CERTIFICATE_ACCESS_SPECIFIER are names like the rest; the interface
	 * declares no ordering or required subset among them.
	 */
	public static final String PKCS10_DELIVERY_TYPE = "PKCS10_DELIVERY_TYPE";
	public static final String CERTIFICATE_ACCESS_SPECIFIER = "CERTIFICATE_ACCESS_SPECIFIER";
	
	/**
	 * Проверяет, присутствуют ли в базовом наборе указанные параметры.
	 *   
	 * @return True если параметры сформированы, false в противном случае.
	 */
	public boolean verifyParameterPresence();
	
	/**
	 * Возвращает список параметров запроса на сертификат, которые не удалось сформировать.
	 * 
	 * @return Список наименований параметров с ошибками.
	 */
	public Collection<String> getFailureData();
	
	/**
	 * Формирует набор параметров, для последующего создания запроса на сертификат. 
	 * 
	 * @return Набор параметров запроса.
	 */
	public Optional<CertificateRequestParameters> formParameterSet();
}
