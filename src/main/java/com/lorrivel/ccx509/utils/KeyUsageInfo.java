package com.lorrivel.ccx509.utils;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ply.bouncycastle.asn1.x509.KeyUsage;

/**
 * Расширение класса {@link KeyUsage} для получения информации о возможностях
 * ключа.
 *
 * @see CCX509CertificateInfo
 */
public class KeyUsageInfo extends KeyUsage {

	/**
	 * Соответствие битов KeyUsage их названиям.
	 */
	public static final Map<Integer, String> int2Name;
	static {
		// A HashMap has no fixed order, so toString() may list names in any order.
		Map<Integer, String> map = new HashMap<>();
		map.put(0x80, "digitalSignature");
		map.put(0x40, "nonRepudiation");
		map.put(0x20, "keyEncipherment");
		map.put(0x10, "dataEncipherment");
		map.put(0x08, "keyAgreement");
		map.put(0x04, "keyCertSign");
		map.put(0x02, "cRLSign");
		map.put(0x01, "encipherOnly");
		// decipherOnly is the ninth bit, which falls into the second byte of intValue(), so its
		// mask is 0x8000 rather than 0x100.
		map.put(0x8000, "decipherOnly");
		int2Name = map;
	}

	/**
	 * Возвращает KeyUsageInfo для сертификата.
	 *
	 * @param certInfo Сертификат, для которого нужно получить KeyUsage.
	 * @return KeyUsageInfo сертификата.
	 */
	public static final KeyUsageInfo getInstance(CCX509CertificateInfo certInfo) {
		// Any failure to read the key usage, including a failed cast, is rethrown as
		// IllegalArgumentException.
		CCX509Certificate cert = (CCX509Certificate) Objects.requireNonNull(certInfo);
		try {
			KeyUsage keyUsage = cert.getCertificate().getKeyUsageObj();
			return new KeyUsageInfo(keyUsage);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Возвращает KeyUsageInfo для запроса на сертификат.
	 *
	 * @param certReq Запрос на сертификат, для которого нужно получить KeyUsage.
	 * @return KeyUsageInfo запроса.
	 */
	public static final KeyUsageInfo getInstance(PKCS10CertificateRequest certReq) {
		// A null request fails here with NullPointerException before the try block.
		Objects.requireNonNull(certReq);
		try {
			KeyUsage keyUsage = certReq.getKeyUsageObj();
			return new KeyUsageInfo(keyUsage);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Создаёт объект на основе KeyUsage.
	 *
	 * @param keyUsage Исходный KeyUsage.
	 */
	public KeyUsageInfo(KeyUsage keyUsage) {
		super(keyUsage);
	}

	/**
	 * Может ли ключ подписывать сертификаты.
	 *
	 * @return True, если ключу разрешено подписывать сертификаты.
	 */
	public boolean canSignCerts() {
		return checkKeyUsage(KeyUsage.keyCertSign);
	}

	/**
	 * Может ли ключ ставить подпись.
	 *
	 * @return True, если ключ может ставить подпись.
	 */
	public boolean canSign() {
		return checkKeyUsage(KeyUsage.digitalSignature);
	}

	/**
	 * Разрешён ли для ключа бит nonRepudiation.
	 *
	 * @return True, если бит nonRepudiation установлен.
	 */
	public boolean canNonRepudiation() {
		return checkKeyUsage(KeyUsage.nonRepudiation);
	}

	/**
	 * Может ли ключ использоваться для согласования ключей.
	 *
	 * @return True, если ключ может использоваться для согласования ключей.
	 */
	public boolean canKeyAgreement() {
		return checkKeyUsage(KeyUsage.keyAgreement);
	}

	/**
	 * Может ли сертификат шифровать данные.
	 *
	 * @return True, если сертификат может шифровать данные.
	 */
	public boolean canDataEncipherment() {
		return checkKeyUsage(KeyUsage.dataEncipherment);
	}

	/**
	 * Может ли ключ подписывать CRL (Certificate Revocation List).
	 *
	 * @return True, если он может, и false во всех других случаях.
	 */
	public boolean canCrlSign() {
		return checkKeyUsage(KeyUsage.cRLSign);
	}

	/**
	 * Проверяет, установлен ли хотя бы один из указанных битов KeyUsage.
	 *
	 * @param field Битовая маска проверки.
	 * @return True, если хотя бы один из битов установлен.
	 */
	public boolean checkKeyUsage(int field) {
		// Returns true if any masked bit is set: with mask 0x84, keyCertSign alone is enough.
		int keyUsage = super.intValue();
		return (keyUsage & field) != 0;
	}

	/**
	 * Возвращает перечень разрешённых использований ключа через запятую.
	 *
	 * @return Текст с разрешёнными использованиями ключа.
	 */
	@Override
	public String toString() {
		// An empty string means no known key usage bits are set.
		StringBuilder sb = new StringBuilder();
		boolean notFirst = false;
		for (Map.Entry<Integer, String> pair: int2Name.entrySet()) {
			if (checkKeyUsage(pair.getKey())) {
				if (notFirst) sb.append(", ");
				sb.append(pair.getValue());
				notFirst = true;
			}
		}
		return sb.toString();
	}

}
