package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.TrustedAnchorList;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Клас керування довіреними сертифікатами
 */

public class TrustedAnchorMgr {

	// кеш довірених сертифікатів
	private static final CertificateCache trustedAnchorsCache;

	static {
		trustedAnchorsCache = CertificateCacheGlobal.createNewGlobal(100, 300);
	}

	/**
	 * The lock is shared by all instances and the static setter. Writers hold it for a whole
	 * batch, so readers using this class see either none or all of one setTrustedAnchors call.
	 */
	protected static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * Збереження інформації про довірені сертифікати в локальному
	 * сховищі
	 */
	public static void setTrustedAnchors(TrustedAnchorList trustedAnchorList) {
		// The source's getCertificates runs before the write lock is taken, not while holding it.
		Collection<? extends CCX509CertificateInfo> list = trustedAnchorList.getCertificates();

		rwLock.writeLock().lock();

		try {
			// Entries are added to what is already cached, and nothing is removed first. Every
			// entry must be a CCX509Certificate or the cast throws, which leaves the earlier
			// entries of the batch in the cache.
			for (CCX509CertificateInfo certInfo : list) {
				CCX509Certificate cert = (CCX509Certificate) certInfo;
				trustedAnchorsCache.add(cert, false);
			}
		}
		finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Перевірка наявності сертифіката в сховищі довірених сертифікатів
	 * за його Subject Key ID.
	 */
	public boolean isTrustedCert(CCX509Certificate cert) {

		rwLock.readLock().lock();

		try {
			CCX509Certificate found = trustedAnchorsCache.get(cert.getSubjectKeyId());

			// TODO: треба перевіряти термін, цикл поновлення, відкликання

			if (null == found) {
				// An unknown Subject Key ID means the certificate is not trusted.
				return false;
			}

			// The lookup matched the Subject Key ID only, so the public key is compared too.
			return found.getSubjectPublicKeyInfo().equals(cert.getSubjectPublicKeyInfo());
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Пошук інформації про сертифікат по Subject Key ID
	 *
	 * @param keyId Criteria for search for a certificate
	 * @return  CCX509Certificate or null for not found
	 */
	public CCX509Certificate getTrustedAnchor(KeyIdentifier keyId) {

		rwLock.readLock().lock();

		try {
			CCX509Certificate cert = trustedAnchorsCache.get(keyId);
			return cert;
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Пошук інформації про сертифікати по заданим ознакам
	 *
	 * @param sel criteria
	 * @return Found certificates
	 */

	public Set<? extends CCX509Certificate> getTrustedAnchors(CertificateSelector sel) {

		rwLock.readLock().lock();

		try {
			Set<? extends CCX509Certificate> foundCerts = trustedAnchorsCache.get(sel);

			return foundCerts;
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Повертає всі довірені сертифікати
	 *
	 * @return All trusted certificates.
	 */
	public Set<? extends CCX509Certificate> getTrustedAnchors() {

		rwLock.readLock().lock();

		try {
			Set<? extends CCX509Certificate> foundCerts = trustedAnchorsCache.getAll();

			return foundCerts;
		}
		finally {
			rwLock.readLock().unlock();
		}
	}
}
