package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Кэш сертификатов из двух частей: постоянной (fixedCache) и обычной
 * (cache). Поиск выполняется сначала в постоянной части.
 * 
 * @see CertificateCache
 * 
 */
public class CertificateCacheWithFixed implements CertificateCache {

	/**
	 * Both parts are built with the same limits, so the fixed part also evicts its least recently
	 * used entries once it is over maxSize.
	 */
	private CertificateCacheImpl fixedCache;
	private CertificateCacheImpl cache;

	/*
	 * @param initialCapacity
	 * 
	 * @param maxSize
	 */
	protected CertificateCacheWithFixed(int initialCapacity, int maxSize) {

		fixedCache = new CertificateCacheImpl(initialCapacity, maxSize);
		cache = new CertificateCacheImpl(initialCapacity, maxSize);
	}

	/**
	 * Конструктор с начальным размером 10 и предельным 100.
	 */
	protected CertificateCacheWithFixed() {
		this(100);
	}

	/**
	 * Конструктор
	 * 
	 * @param maxSize
	 */
	protected CertificateCacheWithFixed(int maxSize) {

		this(10 > maxSize ? maxSize : 10, maxSize);
	}

	/**
	 * Конструктор
	 * 
	 * @param certList
	 */
	protected CertificateCacheWithFixed(
			Collection<? extends CCX509Certificate> certList,
			boolean usePermamentCache) {

		this(certList.size());
		addAll(certList, usePermamentCache);
	}

	/*
	 * @return Возвращает максимальное количество сертификатов,
	 * коорое можно разместить в cache-памяти.
	 */
	public int getMaxSize() {
		// Only the ordinary part is reported; the fixed part's size and limit are not included.
		return (this.cache.getMaxSize());
	}

	/*
	 * @return Возвращает количество сертификатов, находящихся в cache-памяти.
	 */
	public int getSize() {

		return (this.cache.getSize());
	}

	// ------------------------------------------------------------------------
	//                      Управление сохранением информации
	// ------------------------------------------------------------------------

	/*
	 * Помещает сертификат в кэш-память.
	 * 
	 * @param cert Помещаемый сертификат
	 */
	public void add(CCX509Certificate cert, boolean usePermamentCache) {

		if (usePermamentCache)
			fixedCache.add(cert);
		else
			cache.add(cert);
	}

	/*
	 * Помещает множество сертификатов в кэш-память
	 * 
	 * @param certList
	 */
	public void addAll(Collection<? extends CCX509Certificate> certList,
			boolean usePermamentCache) {

		if (usePermamentCache)
			fixedCache.addAll(certList);
		else
			cache.addAll(certList);
	}

	/*
	 * Помещает множество сертификатов в кэш-память.
	 * 
	 * @param certList
	 */
	public void putAll(CCX509Certificate[] certList, boolean usePermamentCache) {

		if (usePermamentCache)
			fixedCache.putAll(certList);
		else
			cache.putAll(certList);
	}

	/*
	 * {@inheritDoc}
	 */
	public void put(CertificationPath certPath, boolean usePermamentCache) {

		if (usePermamentCache)
			fixedCache.put(certPath);
		else
			cache.put(certPath);
	}

	// ------------------------------------------------------------------------
	//                       Управление получением информации
	// ------------------------------------------------------------------------

	/*
	 * {@inheritDoc}
	 */
	public CCX509Certificate get(IssuerAndSerial issuerAndSerial) {

		CCX509Certificate cert;
		// The fixed part wins. The ordinary part is consulted only on a miss, and so its recency
		// is not updated on a fixed-part hit.
		cert = fixedCache.get(issuerAndSerial);
		if (null != cert) return (cert);
		return (cache.get(issuerAndSerial));
	}

	/*
	 * {@inheritDoc}
	 */
	public CCX509Certificate get(BigInteger serial) {

		CCX509Certificate cert;
		cert = fixedCache.get(serial);
		if (null != cert) return (cert);
		return (cache.get(serial));
	}

	/*
	 * Возвращает сертификат из кэш-памяти.
	 * 
	 * @param subjectKeyId Идентификатор ключа
	 * 
	 * @return Найденный сертификат или нуль (null).
	 */
	public CCX509Certificate get(KeyIdentifier subjectKeyId) {

		CCX509Certificate cert;
		cert = fixedCache.get(subjectKeyId);
		if (null == cert) cert = cache.get(subjectKeyId);
		return (cert);
	}

	/*
	 * {@inheritDoc}
	 */
	public Set<? extends CCX509Certificate> get(X500Principal subject) {

		// Both parts are merged into a set, so a certificate held in both appears once, provided
		// the certificate class defines equals.
		HashSet<CCX509Certificate> foundCerts = new HashSet<CCX509Certificate>();
		Set<? extends CCX509Certificate> certs;
		certs = fixedCache.get(subject);
		foundCerts.addAll(certs);
		certs = cache.get(subject);
		foundCerts.addAll(certs);
		return (foundCerts);
	}

	/*
	 * {@inheritDoc}
	 */
	public Set<? extends CCX509Certificate> getAll() {

		// возвращаемый HashSet может быть использован вызывающей функцией.
		HashSet<CCX509Certificate> certs = new HashSet<CCX509Certificate>();
		certs.addAll(fixedCache.getAll());
		certs.addAll(cache.getAll());
		return (certs);
	}

	/*
	 * {@inheritDoc}
	 */
	public Set<? extends CCX509Certificate> get(CertificateSelector selector) {

		HashSet<CCX509Certificate> foundCerts = new HashSet<CCX509Certificate>();
		// The selector runs in both parts, and the results are merged without preferring either
		// part.
		foundCerts.addAll(fixedCache.get(selector));
		foundCerts.addAll(cache.get(selector));
		return (foundCerts);
	}

	// ------------------------------------------------------------------------
	//                     Управление освобождением ресурсов
	// ------------------------------------------------------------------------

	/*
	 * Очищает обычную часть кэш-памяти; постоянная часть сохраняется.
	 */
	public void clear() {

		// Only the ordinary part is cleared; certificates added with usePermamentCache stay until
		// evicted by the size limit.
		this.cache.clear();
	}

}
