package com.lorrivel.ccx509;

import com.lorrivel.ccx509.cert.qc.PSD2Info;
import com.lorrivel.ccx509.cert.qc.QcStatements;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/// @brief Обобщённый интерфейс информации о сертификате открытого ключа.
public interface CCX509CertificateInfo extends CCX509SubjectInfo, X509Extension
{
	/**
	 * @brief Получение даты начала действия.
	 * @return Дата начала действия.
	 */
	public Date getNotBefore();
	/**
	 * @brief Получение срока действия сертификата.
	 * @return Дата окончания действия.
	 */
	public Date getNotAfter();
	/**
	 * @brief Получение значения поля "Идентификатор пользователя открытого ключа владельца сертификата".
	 * @return Значение поля "Идентификатор пользователя открытого ключа владельца сертификата".
	 */
	public byte[] getSubjectUserID();
	/**
	 * @brief Получение идентификатора ключа ЦС.
	 * @return Идентификатор ключа ЦС.
	 */
	public byte[] getIssuerSubjectKeyID();
	
	/**
	 * @brief Получение идентификатора сертификата в виде {@link CertificateIdentifierInfo}.
	 * 
	 * @return Идентификатор сертификата.
	 */
	CertificateIdentifierInfo getCertificateId();
	
	/// @brief Получение X500Principal уполномоченного лица.
	X500Principal getIssuerX500Principal();
	
	/// @brief Получение Principal уполномоченного лица.
	Principal getIssuerDN();
	
	/// @brief Получение кода сертификата в ASN.1
	public byte[] getDEREncoded() throws CertificateEncodingException;
	
	/**
	 * @brief Получение идентификатора ключа субъекта.
	 * 
	 * @return Идентификатор ключа субъекта.
	 */
	@Override
	public byte[] getSubjectKeyID();
	
	/// @brief Получение флага временного сертификата.
	/// @return Если значение истинно, то это свидетельство ключа является временным.
	public boolean isTemporary();
	
	/**
	 * @brief Получение флага усиленного сертификата.
	 * @return Если значение истинно, то это свидетельство ключа является усиленным.
	 */
	public boolean is_reinforced();
	
	/**
	 * @brief Получение флага квалифицированного сертификата.
	 * @return Если значение истинно, то это свидетельство ключа является квалифицированным.
	 */
	public boolean isQualifiedCert();
	
	/**
	 * @brief Проверка закрытого ключа на QSCD.
	 * 
	 * @return Возвращает {@code TRUE}, если закрытый ключ находится на квалифицированном СКПЭЦ, в противном случае {@code FALSE}.
	 */
	public boolean isPrivateKeyOnQSCD();
	
	/**
	 * @brief Получение значения лимита сертификата.
	 * @return Значение лимита сертификата.
	 */
	public String get_qc_limit_value();
	
	/**
	 * @brief Получение субьектного серийного номера.
	 * @return Субьектного серийного номера.
	 */
	public BigInteger get_subject_serial_number();
	
	/**
	 * @brief Разрешена ли подпись.
	 * @return Флаг способности сертификата подписывать документы.
	 */
	public boolean canSign();
	
	/**
	 * @brief Разрешена ли неотрекаемость.
	 * @return Флаг неотрекаемости сертификата.
	 */
	public boolean canNonRepudiation();
	
	/**
	 * @brief Разрешена ли операция согласования сессионного ключа.
	 * @return Флаг операции согласования сессионного ключа.
	 */
	public boolean canKeyAgreement();
	
	/**
	 * @brief Разрешено ли шифрование ключей.
	 * @return Флаг шифрования ключей сертификата.
	 */
	public boolean canEncrypt();
	
	/**
	 * @brief Разрешено ли дешифрование ключей.
	 * @return Флаг дешифрования ключей сертификата.
	 */
	public boolean canDecrypt();
	
	/**
	 * @brief Является ли корнем.
	 * @return Флаг корня сертификата.
	 */
	public boolean isRoot();
	
	/**
	 * @brief Флаг использования сертификата для электронной печати.
	 * 
	 * @return Предназначен ли сертификат для электронной печати.
	 */
	public boolean isForDigitalStamping();
	
	/**
	 * @brief Получение срока действия сертификата.
	 * @return Срок действия сертификата.
	 */
	public Validity getValidity();
	
	/**
	 * @brief Получение названия носителя приватного ключа в IIT-стиле.
	 * 
	 * @return Название носителя в IIT-стиле.
	 */
	public String getIITStylePrivateKeyMediaName();
	
	/**
	 * @return Объект X509Certificate.
	 */
	public X509Certificate getX509Certificate();
	
	/**
	 * @brief Проверить действителен ли сертификат на данный момент.
	 * 
	 * @return True если действителен.
	 */
	public boolean isValidNow();
	
	/**
	 * @brief is a CA Certificate
	 * @return TRUE iff it's a CA.
	 */
	boolean isCA();
	
	/**
	 * @brief Информация ПСД2 сертификата.
	 * 
	 * @return Лист с информацией.
	 * 
	 * @throws CertificateParsingException При ошибке парсинга расширения.
	 */
	public List<? extends PSD2Info> getPSD2Info() throws CertificateParsingException;
	
	/**
	 * @return Настройки и данные о qualified-сертификате.
	 */
	QcStatements getQcStatements();
	
	/// @brief Получить OID алгоритма подписи.
	String getSignatureAlgOid();
}
