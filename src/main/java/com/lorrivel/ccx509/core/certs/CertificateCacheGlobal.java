/*
 * Wraps one CertificateCacheWithFixed in a lazily created shared instance, so every caller of
 * getInstance sees the same certificates. Each interface method passes its call straight to the
 * wrapped cache and adds no locking of its own. The exception is clear, which does nothing, so
 * entries added by any user stay for as long as the instance is reachable.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class CertificateCacheGlobal implements CertificateCache {
	
	private CertificateCacheWithFixed cache;
	/**
	 * Holds the shared instance, which the first getInstance call sets and this class never
	 * resets.
	 */
	private static CertificateCache globalCache;

	public static CertificateCache getInstance(int initialCapacity, int maxSize) {
		// Locking on the class makes the check and the creation one step, so concurrent first
		// calls build only one instance. Later sizes are ignored: a second call with maxSize 500
		// still gets the cache built with the first call's sizes.
		synchronized (CertificateCacheGlobal.class) {
			if ( null == globalCache ) {
				globalCache = new CertificateCacheGlobal(initialCapacity, maxSize);
			}
			return globalCache;
		}
	}

	/**
	 * Returns a separate instance that is not stored in globalCache, so getInstance never hands it
	 * out.
	 */
	public static CertificateCache createNewGlobal(int initialCapacity, int maxSize) {
		return new CertificateCacheGlobal(initialCapacity, maxSize);
	}

	private CertificateCacheGlobal(int initialCapacity, int maxSize) {
		DebugHelper.println(String.format(
			"Creating GLOBAL certificate cache: initSize=%d, maxSize=%d.",
			initialCapacity,
			maxSize));
		cache = new CertificateCacheWithFixed(initialCapacity, maxSize);
	}
	
	@Override
	public int getMaxSize() {
		return cache.getMaxSize();
	}
	
	@Override
	public int getSize() {
		return cache.getSize();
	}
	
	@Override
	public void add(CCX509Certificate cert, boolean putInFixedCache) {
		cache.add(cert, putInFixedCache);
	}
	
	@Override
	public void addAll(Collection<? extends CCX509Certificate> certs, boolean putInFixedCache) {
		cache.addAll(certs, putInFixedCache);
	}

	@Override
	public void putAll(CCX509Certificate[] certs, boolean putInFixedCache) {
		cache.putAll(certs, putInFixedCache);
	}
	
	@Override
	public void put(CertificationPath certPath, boolean putInFixedCache) {
		cache.put(certPath, putInFixedCache);
	}
	
	@Override
	public CCX509Certificate get(IssuerAndSerial issuerAndSerial) {
		return cache.get(issuerAndSerial);
	}
	
	@Override
	public CCX509Certificate get(BigInteger serial) {
		return cache.get(serial);
	}

	@Override
	public CCX509Certificate get(KeyIdentifier subjectKeyId) {
		return cache.get(subjectKeyId);
	}
	
	@Override
	public Set<? extends CCX509Certificate> get(X500Principal subject) {
		return cache.get(subject);
	}
	
	@Override
	public Set<? extends CCX509Certificate> getAll() {
		return cache.getAll();
	}
	
	@Override
	public Set<? extends CCX509Certificate> get(CertificateSelector selector) {
		return cache.get(selector);
	}
	
	@Override
	public void clear() {
		/*
		 * Ignore any attempts to clear the global cache
		 */
	}

}
