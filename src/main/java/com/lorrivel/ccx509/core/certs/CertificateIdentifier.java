package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.math.BigInteger;
import java.text.MessageFormat;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * <b>CertificateIdentifier</b> -- клас, який інкапсулює ідентифікатор
 * сертифіката: або ім'я видавця та серійний номер, або ідентифікатор ключа
 * суб'єкта.
 */
public class CertificateIdentifier implements CertificateIdentifierInfo {

	/**
	 * Exactly one form is normally set: issuer-and-serial (together with issuer and serial) or
	 * subjectKeyId. One constructor sets both.
	 */
	protected IssuerAndSerialNumber issuerAndSerial;
	protected final KeyIdentifier subjectKeyId;
	protected final int hashCodeValue;

	protected final X500Principal issuer;
	protected final BigInteger serial;

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката по значенню
	 * SignerIdentifier.
	 * 
	 * @throws IllegalArgumentException
	 *             Неприпустимий тип параметра.
	 */
	public CertificateIdentifier(SignerIdentifier sid)
			throws IllegalArgumentException {
		DEREncodable sid_obj = sid.getId();
		// A tagged SignerIdentifier carries a subject key id; an untagged one carries issuer and
		// serial number.
		if (sid.isTagged()) {
			// Ідентифікатор ключа суб'єкта
			if (!(sid_obj instanceof ASN1OctetString))
				throw new IllegalArgumentException(
						"Неприпустимий формат ідентифікатора підписувача "
								+ "sid: " + sid_obj.getClass().getName());
			ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;
			subjectKeyId = new KeyIdentifier(skid_ostr.getOctets());
			issuerAndSerial = null;
			issuer = null;
			serial = null;
			hashCodeValue = subjectKeyId.hashCode();
		} else {
			// Видавець і серійний номер
			try {
				issuerAndSerial = IssuerAndSerialNumber.getInstance(sid_obj);
				issuer = X509NameUtils.toX500Principal(issuerAndSerial
						.getName());
				// getPositiveValue reads the serial as unsigned, so a serial whose encoding has
				// its top bit set still gives a positive BigInteger.
				serial = issuerAndSerial.getSerialNumber().getPositiveValue();
				subjectKeyId = null;
				// The hash is fixed at construction and depends only on the active form. Changing
				// issuerAndSerial afterwards would leave hashCodeValue stale.
				hashCodeValue = issuerAndSerial.hashCode();
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(
						"Неприпустимий формат ідентифікатора підписувача "
								+ "IssuerAndSerialNumber: "
								+ sid_obj.getClass().getName(), e);
			}
		}

	}

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката по значенню типу
	 * IssuerAndSerialNumber.
	 */
	public CertificateIdentifier(IssuerAndSerialNumber issuerAndSerial) {
		this.issuerAndSerial = issuerAndSerial;
		this.subjectKeyId = null;
		this.issuer = X509NameUtils.toX500Principal(this.issuerAndSerial
				.getName());
		this.serial = this.issuerAndSerial.getSerialNumber().getPositiveValue();
		hashCodeValue = issuerAndSerial.hashCode();
	}

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката по значенню типу
	 * KeyIdentifier.
	 */
	public CertificateIdentifier(KeyIdentifier subjectKeyId) {
		this.issuerAndSerial = null;
		this.issuer = null;
		this.serial = null;
		this.subjectKeyId = subjectKeyId;
		hashCodeValue = subjectKeyId.hashCode();
	}

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката типу "видавець
	 * і серійний номер" з ідентифікатором ключа суб'єкта.
	 */
	public CertificateIdentifier(IssuerAndSerialNumber issuerAndSerial,
			KeyIdentifier subjectKeyId) {
		this.issuerAndSerial = issuerAndSerial;
		issuer = X509NameUtils.toX500Principal(this.issuerAndSerial.getName());
		serial = this.issuerAndSerial.getSerialNumber().getPositiveValue();
		this.subjectKeyId = subjectKeyId;
		// When both forms are present, hashing and equals use issuer-and-serial only, and the key
		// id is ignored for equality.
		hashCodeValue = issuerAndSerial.hashCode();
	}

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката типу "видавець і
	 * серійний номер".
	 */
	public CertificateIdentifier(X500Principal issuer, BigInteger serial) {
		this.issuerAndSerial = new IssuerAndSerialNumber(
				X509NameUtils.toX509Name(issuer), serial);
		this.issuer = issuer;
		this.serial = serial;
		this.subjectKeyId = null;
		hashCodeValue = issuerAndSerial.hashCode();
	}

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката по значенню
	 * ідентифікатора ключа суб'єкта.
	 */
	public CertificateIdentifier(byte[] subjectKeyId) {
		this(new KeyIdentifier(subjectKeyId));
	}

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката типу "видавець
	 * і серійний номер".
	 */
	public CertificateIdentifier(CCX509Certificate cert) {
		this(cert.get_issuer_and_serial_number());
	}

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката типу "видавець
	 * і серійний номер".
	 */
	public CertificateIdentifier(X509Name issuer, BigInteger serial) {
		this(new IssuerAndSerialNumber(issuer, serial));
	}

	/**
	 * Конструктор створює об'єкт-ідентифікатор сертифіката типу "видавець
	 * і серійний номер".
	 */
	public CertificateIdentifier(X500Name issuer, BigInteger serial) {
		this(new IssuerAndSerialNumber(issuer, serial));
	}

	/**
	 * Метод повертає BC-подання ідентифікатора сертифіката.
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {

		return (this.issuerAndSerial);
	}

	/**
	 * Метод повертає ім'я видавця ідентифікатора сертифіката типу "видавець
	 * і серійний номер". Значення може бути нулем, якщо це ідентифікатор типу
	 * "id ключа суб'єкта".
	 */
	public X500Name getName() {

		if (null != issuerAndSerial) {

			return (issuerAndSerial.getName());

		} else {

			return (null);
		}
	}

	/*
	 * {@inheritDoc}
	 */
	public X500Principal getIssuer() {
		return issuer;
	}

	/**
	 * Метод повертає серійний номер сертифіката (або нуль), що є частиною
	 * ідентифікатора сертифіката типу "видавець і серійний номер".
	 */
	public BigInteger getSerial() {
		return this.getSerialNumber();
	}

	/**
	 * Метод повертає Subject Key Identifier або нуль, якщо ідентифікатор
	 * сертифіката базується на інших полях.
	 */
	public KeyIdentifier getSubjectKeyIdentifier() {

		return (subjectKeyId);
	}

	/*
	 * {@inheritDoc}
	 */
	public byte[] getSubjectKeyIdBytes() {

		// For an issuer-and-serial identifier subjectKeyId is null, so this call fails.
		return (subjectKeyId.getBytes());
	}

	// ==========================================================================
	// Equality and hashing:
	// ==========================================================================

	/**
	 * Метод реалізує синтаксис рівності для класу.
	 */
	public boolean equals(Object o) {
		if (null == o)
			return (false);
		else if (o instanceof CertificateIdentifier) {
			CertificateIdentifier right = (CertificateIdentifier) o;
			// Identifiers of different forms never compare equal, even if they denote the same
			// certificate. Issuers are compared as X500Principal, not by their encoded form.
			if (null != issuerAndSerial && null != right.issuerAndSerial) {
				return (this.getIssuer().equals(right.getIssuer()) &&
						this.getSerialNumber().equals(right.getSerialNumber()));
			} else if (null != subjectKeyId && null != right.subjectKeyId) {
				return (subjectKeyId.equals(right.subjectKeyId));
			} else {
				return (false);
			}
		} else {
			return (false);
		}
	}

	/**
	 * Метод реалізує синтаксис хешування для класу.
	 */
	public int hashCode() {
		return (hashCodeValue);
	}

	// ==========================================================================
	// Самоідентифікація
	// ==========================================================================

	/*
	 * {@inheritDoc}
	 */
	public CertificateIdentifierType getType() {
		if (null != issuerAndSerial) {
			return (CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER);
		} else if (null != subjectKeyId) {
			return (CertificateIdentifierType.SUBJECT_KEY_IDENTIFIER);
		} else {
			// This is reached only if neither form is set.
			throw (new IllegalStateException());
		}
	}

	/*
	 * {@inheritDoc}
	 */
	public BigInteger getSerialNumber() {
		return (serial);
	}

	/*
	 * @return Текстовий опис значення елемента
	 */
	public String toString() {
		if (null != issuerAndSerial) {
			return (MessageFormat.format("Видавець: {0}, серійний номер: {1}",
					this.getIssuer().toString(), this.getSerialNumber()
							.toString()));
		} else if (null != subjectKeyId) {
			return (MessageFormat.format("subjectKeyId: {0}",
					subjectKeyId.toString()));
		} else {
			return ("неприпустиме значення");
		}
	}
}
