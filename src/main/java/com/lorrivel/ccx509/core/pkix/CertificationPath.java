package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Граф довіри для прикладної сутності. Перелік сертифікатів після створення не змінюється.
 */
public class CertificationPath extends CertPath {

	// користувацький сертифікат
	private CCX509Certificate userCertificate;
	// тільки ЦС-сертифікати, від видавця користувацького сертифіката до кореня
	private List<? extends CCX509Certificate> cAcertificates;
	// користувацький сертифікат і сертифікати ЦС
	private List<? extends CCX509Certificate> certificates;

	/**
	 * All three flags start false and are only set from outside through the setters. They are
	 * volatile so that a value set by one thread is seen by others.
	 */
	private volatile boolean allPathSignaturesAreValid;
	private volatile boolean allPathBasicConstraintsAreValid;
	private volatile boolean allPathHasNoUnsupportedCriticalExtensions;

	private final int hashCodeValue;

	/**
	 * Ідентифікатор формату кодування CertPath
	 */
	public static final String ENCODING_PKIPATH = "PkiPath";

	/**
	 * This list is static and shared by all instances. It holds only "PkiPath", which is also the
	 * type passed to super.
	 */
	private static ArrayList<String> encodings = new ArrayList<String>();
	static {
		encodings.add(ENCODING_PKIPATH);
	}
	
	/**
	 * Конструктор. Усі дані передаються в аргументах. Аргументи не можуть бути null.
	 * @param userCert Сертифікат прикладної сутності
	 * @param cAcertificates Сертифікати ЦС, з яких будується ланцюжок (див. createCAPath)
	 */
	public CertificationPath(CCX509Certificate userCert, List<? extends CCX509Certificate> cAcertificates) {
		super(ENCODING_PKIPATH);
		if(null == userCert) {
			throw new NullPointerException();
		}
		if(null == cAcertificates) {
			throw new NullPointerException();
		}
		this.allPathSignaturesAreValid = false;
		this.allPathBasicConstraintsAreValid = false;
		this.allPathHasNoUnsupportedCriticalExtensions = false;
		this.userCertificate = userCert;
		// The caller's list is not kept. It is reordered so the issuer of the user certificate
		// comes first and the root comes last, whatever order the input had.
		this.cAcertificates = CertificationPath.createCAPath(userCert, cAcertificates);
		if(null == this.cAcertificates) {
			throw new IllegalArgumentException("Відсутній список сертификатів ЗЦ.");
		}
		// The user certificate always comes first, then the CA certificates from createCAPath.
		// getCertificates returns this order.
		ArrayList<CCX509Certificate> list = new ArrayList<CCX509Certificate>();
		list.add(this.userCertificate);
		list.addAll(this.cAcertificates);
		this.certificates = Collections.unmodifiableList(list);
		// The certificate list cannot change after construction, so the hash is computed once
		// here. getType() is "PkiPath" because that string is passed to super.
		this.hashCodeValue = 31 * getType().hashCode() + this.certificates.hashCode();
		
	}

	/**
	 * Встановити чи верифіковано підписи всіх сертифікатів, що входять до шляху построєння.
	 * @param valid Чи всі підписи вірні
	 */
	public void setSignaturesAreValid(boolean valid) {
		this.allPathSignaturesAreValid = valid;
	}

	/**
	 * Вказує чи верифіковано підписи всіх сертифікатів, що входять до шляху построєння.
	 * @return Чи всі підписи вірні
	 */
	public boolean isSignaturesAreValid() {
		return this.allPathSignaturesAreValid;
	}
	
	/**
	 * Встановити чи валідні всі сертифікати шляху та задовольняють обмеження
	 * BasicConstraints.
	 * @param valid Чи всі сертифікати валідні
	 */
	public void setBasicConstraintsVerified(boolean valid) {
		this.allPathBasicConstraintsAreValid = valid;
	}

	/**
	 * Вказує, чи валідні всі сертифікати шляху та задовольняють обмеження
	 * BasicConstraints.
	 * @return Чи всі сертифікати валідні
	 */
	public boolean getBasicConstraintsVerified() {
		return this.allPathBasicConstraintsAreValid;
	}

	/**
	 * Встановити чи критичні розширення в кожному сертифікаті шляху побудови
	 * оброблені.
	 * @param valid Чи немає непідтримуваних критичних розширень
	 */
	public void setHasNoUnsupportedCriticalExtensions(boolean valid) {
		this.allPathHasNoUnsupportedCriticalExtensions = valid;
	}

	/**
	 * Вказує, чи критичні розширення в кожному сертифікаті шляху побудови
	 * оброблені.
	 * @return Чи немає непідтримуваних критичних розширень
	 */
	public boolean getHasNoUnsupportedCriticalExtensions() {
		return this.allPathHasNoUnsupportedCriticalExtensions;
	}
	
	/**
	 * Отримати користувацький сертифікат.
	 * @return Користувацький сертифікат
	 */
	public CCX509Certificate getUserCert() {
		return this.userCertificate;
	}

	/**
	 * Повертає перелік сертифікатів ЦС шляху побудови.
	 * @return Перелік сертифікатів ЦС
	 */
	public List<? extends CCX509Certificate> getCACertList() {
		return this.cAcertificates;
	}

	/**
	 * Упорядкувати сертифікати ЦС у ланцюжок. На початку списку - видавець
	 * користувацького сертифіката, далі - до кореня. Сертифікати, що не входять
	 * до ланцюжка, відкидаються.
	 * @param userCertificate Користувацький сертифікат
	 * @param cAcertificates Сертифікати ЦС
	 * @return Незмінний перелік сертифікатів ЦС
	 */
	public static List<CCX509Certificate> createCAPath(CCX509Certificate userCertificate,
			Collection<? extends CCX509Certificate> cAcertificates) {
				
		ArrayList<CCX509Certificate> sorted = new ArrayList<CCX509Certificate>();
		
		// індекс сертифікатів ЦС за ідентифікатором ключа суб'єкта
		Map<KeyIdentifier, CCX509Certificate> map = new LinkedHashMap<KeyIdentifier, CCX509Certificate>(cAcertificates.size());
		for(CCX509Certificate cert : cAcertificates) {
			// If two CA certificates share a subject key identifier, the one that comes later in
			// iteration order replaces the earlier one.
			map.put(cert.getSubjectKeyId(), cert);
		}
		KeyIdentifier issuerKeyId = userCertificate.getIssuerKeyId();
		CCX509Certificate subjectCert = userCertificate;
		// The walk stops at a root certificate or at the first issuer missing from the input or
		// already on the chain, so the result can be partial or empty. Input certificates that are
		// not on the chain are dropped.
		for(;!subjectCert.isRoot();) {
			CCX509Certificate cert = map.remove(issuerKeyId);
			if(null == cert) {
				break;
			}
			sorted.add(cert);
			subjectCert = cert;
			issuerKeyId = cert.getIssuerKeyId();
		}
		return Collections.unmodifiableList(sorted);
	}
	
	@Override
	public List<? extends CCX509Certificate> getCertificates() {
		return this.certificates;
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		// The encoding is built from the CA chain and the user certificate. A null result from the
		// encoder becomes CertificateEncodingException.
		PkiPath pkiPath = new PkiPath(this.cAcertificates, this.userCertificate);
		byte[] encoded = pkiPath.getDEREncoded();
		if(null == encoded) {
			throw new CertificateEncodingException("Помилка кодування ланцюжка сертифікатів у формат PkiPath.");
		}
		return encoded;
	}

	/* (non-Javadoc)
	 * @see java.security.cert.CertPath#getEncoded(java.lang.String)
	 */
	@Override
	public byte[] getEncoded(String encoding) throws CertificateEncodingException {
		// The match ignores case, so "pkipath" is accepted. A null encoding throws
		// NullPointerException here.
		if(encoding.equalsIgnoreCase(ENCODING_PKIPATH)) {
			return getEncoded();
		}
		throw new CertificateEncodingException("Непідтримуваний алгоритм кодування ланцюжка сертифікатів: "
				+ "'" + encoding + "'.");
	}

	/* (non-Javadoc)
	 * @see java.security.cert.CertPath#getEncodings()
	 */
	@Override
	public Iterator<String> getEncodings() {
		return encodings.iterator();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.hashCodeValue;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if(null == obj) {
			return false;
		}
		if(!(obj instanceof CertificationPath)) {
			return  false;
		}
		CertificationPath other = (CertificationPath) obj;
		// Equality is the cached hash plus the user certificate. The CA certificates are compared
		// only through the hash, which covers the whole list.
		if(this.hashCode() != other.hashCode()) {
			return false;
		}
		if(!this.getUserCert().equals(other.getUserCert())) {
			return false;
		}
		return true;
	}

}
