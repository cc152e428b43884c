package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateCacheFactory;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import java.util.Collection;
import java.util.Objects;

/**
 * Параметри побудови графа. Визначено для того, щоб уникнути довгих списків аргументів.
 */
public class CertificationPathBuilderParameters {
	
	private KeyMediaProvider keyMedia;
	private ICertStore certStore;
	private CertificateCache additionalCertificates;
	private boolean useIssuerCertUrl;
	private boolean enableCertificateCaching;
	private TrustedAnchorMgr trustedAnchors;
	private boolean forceBuildCompleteCertPath;
	private boolean offlineMode;
	
	/**
	 * Конструктор. Задає значення по замовчуванню.
	 */
	public CertificationPathBuilderParameters() {
		// By default, URL download and external caching are on, a complete path is not forced, and
		// offline mode is off. The key media and the cert store start as null.
		this.useIssuerCertUrl = true;
		this.enableCertificateCaching = true;
		this.additionalCertificates = CertificateCacheFactory.createLocal(8, 64);
		this.trustedAnchors = new TrustedAnchorMgr();
		this.forceBuildCompleteCertPath = false;
		this.offlineMode = false;
	}
	
	/**
	 * Конструктор копіювання.
	 * @param other Інший об'єкт
	 */
	public CertificationPathBuilderParameters(CertificationPathBuilderParameters other) {
		this.keyMedia = other.keyMedia;
		this.certStore = other.certStore;
		this.useIssuerCertUrl = other.useIssuerCertUrl;
		this.enableCertificateCaching = other.enableCertificateCaching;
		// The copy gets its own extra-certificate cache filled from the original, so later
		// additions do not leak between the two. The key media, the cert store and the trusted
		// anchors manager are shared, not copied.
		this.additionalCertificates = CertificateCacheFactory.createLocal(8, 64);
		this.additionalCertificates.addAll(other.additionalCertificates.getAll(), false);
		this.trustedAnchors = other.trustedAnchors;
		this.forceBuildCompleteCertPath = other.forceBuildCompleteCertPath;
		this.offlineMode = other.offlineMode;
	}
	
	/**
	 * Встановити менеджер довірених сертифікатів ЦС.
	 * @param trustedAnchors Менеджер довірених сертифікатів (не null).
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters setTrustedAnchors(TrustedAnchorMgr trustedAnchors) {
		// The builder calls isTrustedCert on this manager without a null check, so null is
		// rejected here.
		this.trustedAnchors = Objects.requireNonNull(trustedAnchors, "trustedAnchors cannot be null");
		return this;
	}
	
	/**
	 * Будувати шлях до кореневого сертифіката, навіть якщо знайдено довірений сертифікат.
	 */
	public CertificationPathBuilderParameters setForceBuildCompletePath(boolean enable) {
		this.forceBuildCompleteCertPath = enable;
		return this;
	}
	
	public CertificationPathBuilderParameters setEnableCertificateCaching(boolean enable) {
		this.enableCertificateCaching = enable;
		return this;
	}
	
	/**
	 * Встановити признак чи потрібно завантажувати сертифікат видавця за посиланнями,
	 * вказаними в сертифікаті, якщо його не знайдено в інших джерелах.
	 * @param useIssuerCertUrl Чи завантажувати сертифікат видавця за посиланнями
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters setUseIssuerCertUrl(boolean useIssuerCertUrl) {
		this.useIssuerCertUrl = useIssuerCertUrl;
		return this;
	}
	
	/**
	 * Встановити носій сертифікатів.
	 * @param keyMedia Носій
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters setKeyMedia(KeyMediaProvider keyMedia) {
		this.keyMedia = keyMedia;
		return this;
	}
	
	/**
	 * Встановити обєкт доступу до он-лайн репозитоарію сертифікатів.
	 * @param certStore Обєкт доступу
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters setCertStore(ICertStore certStore) {
		this.certStore = certStore;
		return this;
	}
	
	/**
	 * Встановити список додаткових сертифікатів (для перевірки). Очищаються старі.
	 * @param certificates Колекція сертифікатів
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters setCertificates(Collection<? extends CCX509Certificate> certificates) {
		// The old certificates are always cleared. A null or empty argument therefore leaves the
		// set empty, not unchanged.
		this.additionalCertificates.clear();
		if(null != certificates && !certificates.isEmpty()) {
			this.additionalCertificates.addAll(certificates,	true);
		}
		return this;
	}
	
	/**
	 * Встановити список додаткових сертифікатів (для перевірки). Очищаються старі.
	 * @param certificates Масив сертифікатів
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters setCertificates(CCX509Certificate[] certificates) {
		// Same rule as the collection overload: the set is cleared first, and null or an empty
		// array leaves it empty.
		this.additionalCertificates.clear();
		if(null != certificates && certificates.length > 0) {
			this.additionalCertificates.putAll(certificates, true);
		}
		return this;
	}
	
	/**
	 * Добавити сертифікати до списку які можуть бути використані для пошуку.
	 * @param certificates Колекція сертифікатів
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters addCertificates(Collection<? extends CCX509Certificate> certificates) {
		// A null or empty argument is ignored and the existing certificates stay.
		if(null != certificates && !certificates.isEmpty()) {
			this.additionalCertificates.addAll(certificates, true);
		}
		return this;
	}
	
	/**
	 * Добавити сертифікати до списку які можуть бути використані для пошуку.
	 * @param certificates масив сертифікатів
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters addCertificates(CCX509Certificate[] certificates) {
		if(null != certificates && certificates.length > 0) {
			this.additionalCertificates.putAll(certificates, true);
		}
		return this;
	}
	
	/**
	 * Добавити один сертифікат.
	 * @param cert Сертифікат для добавлення до списку додаткових сертифікатів
	 * @return Посилання на себе
	 */
	public CertificationPathBuilderParameters addCertificate(CCX509Certificate cert) {
		// There is no null check here, unlike the bulk methods. The argument goes straight to the
		// cache.
		this.additionalCertificates.add(cert, true);
		return this;
	}
	
	/**
	 * Отримати носій ключів.
	 * @return Носій; null, якщо не задано або увімкнено офлайн режим.
	 */
	public KeyMediaProvider getKeyMedia() {
		// Offline mode hides the token here even if one was set. The stored value stays, so
		// turning offline mode off brings it back.
		if(false == this.offlineMode)
			return this.keyMedia;
		return null;
	}

	/**
	 * Отримати обєкт доступу у он-лайн репозитоарій сертифікатів.
	 * @return Обєкт доступу; null, якщо не задано або увімкнено офлайн режим.
	 */
	public ICertStore getCertStore() {
		// Offline mode hides the store the same way, without clearing the field.
		if(false == this.offlineMode)
			return this.certStore;
		return null;
	}
	
	/**
	 * Отримати додаткові сертифікати. До колекції можна добавляти сертифікати.
	 * @return Колекція додаткових сертифікатів.
	 */
	public CertificateCache getExtraCertificates() {
		// The live cache is returned, not a copy. Certificates added through it are seen by the
		// builder on the next lookup.
		return this.additionalCertificates;
	}

	/**
	 * @return Чи завантажувати сертифікат видавця за посиланнями
	 */
	public boolean getUseIssuerCertUrl() {
		return this.useIssuerCertUrl;
	}
	
	/**
	 * @return Чи дозволено кешування сертифікатів у зовнішньому кеші
	 */
	public boolean certificateCachingEnabled() {
		return this.enableCertificateCaching;
	}

	/**
	 * @return Менеджер довірених сертифікатів
	 */
	public TrustedAnchorMgr getTrustedAnchors() {
		return this.trustedAnchors;
	}
	
	/**
	 * @return Чи будувати шлях до кореневого сертифіката
	 */
	public boolean getForceBuildCompletePath() {
		return this.forceBuildCompleteCertPath;
	}

	/**
	 * @return Чи увімкнено офлайн режим.
	 */
	public boolean offlineModeEnabled() {
		return this.offlineMode;
	}
	
	/**
	 * Увімкнути або вимкнути офлайн режим. Якщо увімкнуто офлайн режим,
	 * то носій ключів та он-лайн репозитоарій сертифікатів не використовуються.
	 * @return Попередній стан.
	 */
	public boolean enableOfflineMode(boolean enable) {
		// The previous state is returned so the caller can restore it after a temporary switch.
		boolean prevState = this.offlineMode;
		this.offlineMode = enable;
		return prevState;
	}
	
}
