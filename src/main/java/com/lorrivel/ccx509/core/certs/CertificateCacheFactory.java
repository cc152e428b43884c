/*
 * Chooses which CertificateCache a caller gets. getInstance follows the configuration's
 * global-cache flag, while both createLocal methods always build a new CertificateCacheWithFixed.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.config.CCX509Config;

import java.util.Collection;

public class CertificateCacheFactory {
	private CertificateCacheFactory() {}
	
	public static CertificateCache getInstance(CCX509Config config, int initialCapacity, int maxSize) {
		// When the flag is set, the sizes passed here only take effect on the call that first
		// creates the shared cache.
		if (config.getUseGlobalCertCache()) {
			return CertificateCacheGlobal.getInstance(initialCapacity, maxSize);
		} else {
			return new CertificateCacheWithFixed(initialCapacity, maxSize);
		}
	}

	public static CertificateCache createLocal(int initialCapacity, int maxSize) {
		return new CertificateCacheWithFixed(initialCapacity, maxSize);
	}

	public static CertificateCache createLocal(Collection<? extends CCX509Certificate> certList, boolean putInFixedCache) {
		return new CertificateCacheWithFixed(certList, putInFixedCache);
	}
}
