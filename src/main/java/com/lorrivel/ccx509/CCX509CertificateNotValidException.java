package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509RevokedInfo;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.util.Date;

/// @brief Исключение. Сертификат не является действительным.
public class CCX509CertificateNotValidException extends CCX509Exception implements RevocationReasonCodes
{
	/// @brief svuid
	private static final long serialVersionUID = 1L;

	/// @brief Информация о причине аннулирования.
	protected CCX509RevokedInfo info;

	/// @brief Сертификат.
	protected CCX509Certificate certificate;
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param reason Причина.
	 */
	public CCX509CertificateNotValidException(CCX509Certificate cert, String reason) {
		super(reason);
		certificate = cert;
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param  info Информация о причине аннулирования.
	 */
	public CCX509CertificateNotValidException(CCX509Certificate cert, CCX509RevokedInfo info) {
		// Builds the message from the revocation info and the certificate's names and serial; info
		// must not be null.
		super(info.toString() + "\n" + X509CertHelper.getCertNamesAndSerialText(cert));
		this.info = info;
		this.certificate = cert;
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param reason Причина.
	 * @param obj Объект.
	 */
	public CCX509CertificateNotValidException(CCX509Certificate cert, String reason, Throwable obj) {
		super(reason, obj);
		certificate = cert;
	}
	
	/**
	 * @brief Конструктор.
	 * @param cert Экземпляр сертификата.
	 * @param obj Объект.
	 */
	public CCX509CertificateNotValidException(CCX509Certificate cert, Throwable obj) {
		super(obj);
		certificate = cert;
	}
	
	/// @brief Получить информацию о сертификате.
	public CCX509CertificateInfo get_certificate_info() {
		// Returns the stored certificate as its info interface; it may be null if the caller
		// passed null.
		return certificate;
	}

	/// @brief Получить код причины аннулирования.
	public int get_reason_code() {
		// Without revocation info, reason code 0 is returned.
		if (null == info)
			return 0;
		return info.getRevocationReason();
	}
	
	/// @brief Получить дату аннулирования сертификата.
	public Date get_revocation_date() {
		// Without revocation info there is no revocation date, so null is returned.
		if (null == info)
			return null;
		return info.getRevocationDate();
	}
}
