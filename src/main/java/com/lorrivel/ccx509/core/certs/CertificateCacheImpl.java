package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500Principal;

/**
 * LRU-кэш сертификатов с дополнительными индексами по издателю и серийному
 * номеру, серийному номеру и субъекту.
 * 
 * @see CertificateCache
 * 
 */
public class CertificateCacheImpl extends
		LinkedHashMap<KeyIdentifier, CCX509Certificate> {

	/**
	 * When true, removeEldestEntry lets LinkedHashMap drop the eldest entry itself; when false,
	 * the entry is removed explicitly and the map is told not to remove anything.
	 */
	public static boolean USE_NATIVE_REMOVE = false;

	/** use serialVersionUID for interoperability. */
	private static final long serialVersionUID = -4970327321184880713L;

	/** maximum number of entries */
	private final int maxSize;

	/** read-write lock, servicing multithreaded access. */
	protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * Secondary indexes built only by doPut and pruned only by removeEldestEntry and clear. Each
	 * one keeps the first certificate stored for its key, so a later certificate with the same
	 * serial or issuer-and-serial is not indexed there.
	 */
	private HashMap<X500Principal, Map<BigInteger, CCX509Certificate>> subjectMap;
	private HashMap<String, Map<BigInteger, CCX509Certificate>> subjectStrMap;
	private Map<IssuerAndSerial, CCX509Certificate> issuerAndSerialMap;
	private Map<BigInteger, CCX509Certificate> serialMap;

	/*
	 * @param initialCapacity
	 * 
	 * @param maxSize
	 */
	protected CertificateCacheImpl(int initialCapacity, int maxSize) {
		// Access order (true) means every super.get moves an entry to the tail, so the eldest
		// entry is the least recently used one. Because of this, even read paths change the map's
		// structure.
		super(initialCapacity, 0.75f, true);
		// maxSize is never below initialCapacity. For example, (10, 5) gives a limit of 10.
		this.maxSize = (maxSize < initialCapacity ? initialCapacity : maxSize);
		this.subjectMap = new HashMap<X500Principal, Map<BigInteger, CCX509Certificate>>(
				initialCapacity);
		this.subjectStrMap = new HashMap<String, Map<BigInteger, CCX509Certificate>>(
				initialCapacity);
		this.issuerAndSerialMap = new HashMap<IssuerAndSerial, CCX509Certificate>(
				initialCapacity);
		this.serialMap = new HashMap<BigInteger, CCX509Certificate>(
				initialCapacity);
	}

	/**
	 * Конструктор с начальным размером 10 и предельным 100.
	 */
	protected CertificateCacheImpl() {
		this(100);
	}

	/**
	 * Конструктор
	 * 
	 * @param maxSize
	 */
	protected CertificateCacheImpl(int maxSize) {
		// Initial capacity is min(10, maxSize). For example, 3 gives (3, 3) and 100 gives (10,
		// 100).
		this(10 > maxSize ? maxSize : 10, maxSize);
	}

	/**
	 * Конструктор
	 * 
	 * @param certList
	 */
	protected CertificateCacheImpl(
			Collection<? extends CCX509Certificate> certList) {

		// The limit equals the list size, so every certificate fits. An empty list gives a limit
		// of 0, and the cache then evicts on every later insert.
		this(certList.size());
		addAll(certList);
	}

	/*
	 * @return Возвращает максимальное количество сертификатов, коорое можно
	 * разместить в cache-памяти.
	 */
	public int getMaxSize() {
		return (this.maxSize);
	}

	/*
	 * @return Возвращает количество сертификатов, находящихся в cache-памяти.
	 */
	public int getSize() {
		return (this.size());
	}

	// ------------------------------------------------------------------------
	// Управление доступом
	// ------------------------------------------------------------------------

	/*
	 * Помечает сертификат как ранее использованный.
	 * 
	 * @param cert: Сертификат, к которому был произведен недавний доступ
	 */
	private void access(CCX509Certificate cert) {

		// The value is discarded; the lookup exists only to move the entry to the most recently
		// used position.
		super.get(cert.getSubjectKeyId());
	}

	/*
	 * Имитация недавнего доступа к сертификату для того, чтобы установить
	 * высокий приоритет к ним.
	 * 
	 * @param certList Коллекция сертификатов, к которым был произведен
	 * недавний доступ
	 */
	protected void access(Collection<? extends CCX509Certificate> certList) {

		for (CCX509Certificate cert : certList) {

			super.get(cert.getSubjectKeyId());
		}
	}

	// ------------------------------------------------------------------------
	// Управление сохранением информации
	// ------------------------------------------------------------------------

	/*
	 * Приватный метод сохранения сертификата в кэш-памяти.
	 * 
	 * @param cert Сертификат для сохранения
	 */
	private void doPut(CCX509Certificate cert) {

		KeyIdentifier keyId = cert.getSubjectKeyId();
		// Duplicates are detected by subject key id alone. A second certificate with the same key
		// id is ignored, and the indexes are not touched.
		if (this.containsKey(keyId)) {
			return;
		}

		// This may trigger removeEldestEntry, which prunes the indexes for the evicted certificate
		// before this certificate is indexed below.
		this.put(keyId, cert);

		BigInteger serial = cert.getSerialNumber();
		IssuerAndSerial issuerAndSerial = cert.getIssuerAndSerial();
		if (!issuerAndSerialMap.containsKey(issuerAndSerial)) {
			issuerAndSerialMap.put(issuerAndSerial, cert);
		}
		if (!serialMap.containsKey(serial)) {
			serialMap.put(serial, cert);
		}

		X500Principal subject = cert.getSubjectX500Principal();
		Map<BigInteger, CCX509Certificate> map;
		map = subjectMap.get(subject);
		if (null == map) {
			map = new HashMap<BigInteger, CCX509Certificate>();
			map.put(serial, cert);
			subjectMap.put(subject, map);
		} else {
			if (!map.containsKey(serial))
				map.put(serial, cert);
		}

		// This is a second subject index keyed by the comparator's text name key.
		// get(X500Principal) uses it when an exact principal match fails.
		String subjectStr = X509NameUtils.getX500PrincipalComparator()
				.getNameKey(subject);
		Map<BigInteger, CCX509Certificate> mapStr;
		mapStr = subjectStrMap.get(subjectStr);
		if (null == mapStr) {
			mapStr = new HashMap<BigInteger, CCX509Certificate>();
			mapStr.put(serial, cert);
			subjectStrMap.put(subjectStr, mapStr);
		} else {
			if (!mapStr.containsKey(serial))
				mapStr.put(serial, cert);
		}
	}

	/*
	 * Помещает сертификат в кэш-память.
	 * 
	 * @param cert Помещаемый сертификат
	 */
	public void add(CCX509Certificate cert) {

		rwLock.writeLock().lock();
		try {
			doPut(cert);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/*
	 * Помещает множество сертификатов в кэш-память
	 * 
	 * @param certList
	 */
	public void addAll(Collection<? extends CCX509Certificate> certList) {

		rwLock.writeLock().lock();
		try {

			for (CCX509Certificate cert : certList) {

				doPut(cert);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/*
	 * Помещает множество сертификатов в кэш-память.
	 * 
	 * @param certList
	 */
	public void putAll(CCX509Certificate[] certList) {

		rwLock.writeLock().lock();
		try {

			for (CCX509Certificate cert : certList) {

				doPut(cert);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/*
	 * Помещает сертификаты пути сертификации в кэш-память.
	 */
	public void put(CertificationPath certPath) {
		rwLock.writeLock().lock();
		try {
			// addAll takes the write lock again. This works because ReentrantReadWriteLock is
			// reentrant for the thread that already holds the write lock.
			addAll(certPath.getCertificates());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	// ------------------------------------------------------------------------
	// Управление получением информации
	// ------------------------------------------------------------------------

	/*
	 * Возвращает сертификат по издателю и серийному номеру или нуль (null).
	 */
	public CCX509Certificate get(IssuerAndSerial issuerAndSerial) {

		// Only a read lock is held, yet access() reorders the access-ordered map. Concurrent
		// readers can therefore modify the map's structure at the same time.
		rwLock.readLock().lock();
		try {

			CCX509Certificate cert = issuerAndSerialMap.get(issuerAndSerial);
			if (cert != null) {
				access(cert);
			}
			return cert;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/*
	 * Возвращает сертификат по серийному номеру или нуль (null).
	 */
	public CCX509Certificate get(BigInteger serial) {

		rwLock.readLock().lock();
		try {

			CCX509Certificate cert = serialMap.get(serial);
			if (null != cert)
				access(cert);
			return cert;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/*
	 * Возвращает сертификат из кэш-памяти.
	 * 
	 * @param subjectKeyId Идентификатор ключа
	 * 
	 * @return Найденный сертификат или нуль (null).
	 */
	public CCX509Certificate get(KeyIdentifier subjectKeyId) {

		rwLock.readLock().lock();
		try {

			CCX509Certificate cert = super.get(subjectKeyId);
			return cert;
		} finally {

			rwLock.readLock().unlock();
		}
	}

	/*
	 * Возвращает сертификаты с указанным субъектом.
	 */
	public Set<? extends CCX509Certificate> get(X500Principal subject) {

		rwLock.readLock().lock();
		try {

			Map<BigInteger, CCX509Certificate> map;
			map = subjectMap.get(subject);
			// The text-name fallback is used only when no exact principal entry exists and text
			// matching is enabled.
			if ((null == map) && X509NameUtils.getEnableTextNameMatching()) {
				String subjectStr = X509NameUtils.getX500PrincipalComparator()
						.getNameKey(subject);
				map = subjectStrMap.get(subjectStr);
			}
			if (null == map) {
				return (Collections.<CCX509Certificate> emptySet());
			}
			// возвращаемым HashSet может воспользоваться вызывающая
			// функция.
			Set<? extends CCX509Certificate> list;
			// This is a fresh copy, so the caller may modify it without affecting the index. The
			// empty-set branch returns an immutable set instead.
			list = new HashSet<CCX509Certificate>(map.values());
			// заявка на использование
			for (CCX509Certificate cert : list) {
				access(cert);
			}
			return (list);
		} finally {

			rwLock.readLock().unlock();
		}
	}

	/*
	 * Возвращает все сертификаты кэш-памяти.
	 */
	public Set<? extends CCX509Certificate> getAll() {

		rwLock.readLock().lock();
		try {

			// возвращаемым HashSet может воспользоваться вызывающая
			// функция.
			HashSet<CCX509Certificate> all;
			all = new HashSet<CCX509Certificate>(this.values());
			return (all);
		} finally {

			rwLock.readLock().unlock();
		}
	}

	/*
	 * Возвращает сертификаты, удовлетворяющие селектору.
	 */
	public Set<? extends CCX509Certificate> get(CertificateSelector selector) {

		// No lock is held here; each lookup below takes its own lock, so the result is not one
		// consistent snapshot.
		HashSet<CCX509Certificate> certList = new HashSet<CCX509Certificate>();
		KeyIdentifier subjectKeyId = selector.getSubjectKeyId();
		BigInteger serial;
		// A non-null key id short-circuits everything: only that certificate is tested against the
		// selector.
		if (null != subjectKeyId) {
			// поиск только по значению субъкт-идента
			CCX509Certificate cert = this.get(subjectKeyId);
			if (null != cert)
				if (selector.matches(cert))
					certList.add(cert);
			return (certList);
		} else {
			// выбрать из контейнера все подходящие сертификаты
			IssuerAndSerial issuerAndSerial = selector.getIssuerAndSerial();
			if (issuerAndSerial != null) {
				// поиск по издателю и серийному номеру
				CCX509Certificate cert = this.get(issuerAndSerial);
				if (null != cert)
					if (selector.matches(cert))
						certList.add(cert);
				return (certList);

			} else if (null != (serial = selector.getSerialNumber())) {
				// поиск по серийному номеру
				CCX509Certificate cert = this.get(serial);
				if (null != cert)
					if (selector.matches(cert))
						certList.add(cert);

			}
			// The serial branch above does not return, so its match is kept and the search
			// continues by subject, or over the whole cache.
			X500Principal subject = selector.getSubject();
			if (null != subject) {
				// поиск по субъкту
				Collection<? extends CCX509Certificate> list;
				list = this.get(subject);
				for (CCX509Certificate cert : list)
					if (selector.matches(cert))
						certList.add(cert);
				return (certList);
			} else {
				// просмотр всего контейнера
				Collection<? extends CCX509Certificate> all = this.getAll();
				for (CCX509Certificate cert : all)
					if (selector.matches(cert))
						certList.add(cert);
				return (certList);
			}
		}

	}

	// ------------------------------------------------------------------------
	// Управление освобождением ресурсов
	// ------------------------------------------------------------------------

	/*
	 * Очищает кэш-память и все индексы.
	 */
	public void clear() {

		rwLock.writeLock().lock();
		try {
			super.clear();
			subjectMap.clear();
			subjectStrMap.clear();
			issuerAndSerialMap.clear();
			serialMap.clear();
		} finally {

			rwLock.writeLock().unlock();
		}
	}

	// ------------------------------------------------------------------------
	// Специализация класса LinkedHashMap<K,V>
	// ------------------------------------------------------------------------

	/*
	 * Вызывается LinkedHashMap<K,V> после вставки. При превышении предельного
	 * размера удаляет наиболее старый сертификат из всех индексов.
	 * 
	 * @param eldest Наиболее старый сертификат.
	 * 
	 * @return Сообщает коду LinkedHashMap<K,V>, следует ли удалить наиболее
	 * старый сертификат.
	 */
	protected boolean removeEldestEntry(
			Map.Entry<KeyIdentifier, CCX509Certificate> eldest) {

		int size = this.size();
		// LinkedHashMap calls this after every insert, so size is at most maxSize+1 here and at
		// most one entry is evicted per insert.
		if (size > this.maxSize) {

			CCX509Certificate cert = eldest.getValue();
			KeyIdentifier keyId = cert.getSubjectKeyId();
			IssuerAndSerial issuerAndSerial = cert.getIssuerAndSerial();
			X500Principal subject;
			BigInteger serial;
			Map<BigInteger, CCX509Certificate> map;

			boolean succeeded = (issuerAndSerialMap.remove(issuerAndSerial) != null);
			assert (succeeded) : "issuerAndSerialMap remove failed";

			subject = cert.getSubjectX500Principal();
			serial = cert.getSerialNumber();
			// The subject maps may hold a different certificate with the same serial, because only
			// the first one stored is kept. The assert then fires, or the wrong entry is removed.
			map = subjectMap.get(subject);
			if (map != null) {
				succeeded = (map.remove(serial) != null);
				if (map.isEmpty()) {
					subjectMap.remove(subject);
				}
				assert (succeeded) : "subjectMap remove failed";
			}
			String subjectStr = X509NameUtils.getX500PrincipalComparator()
					.getNameKey(subject);
			map = subjectStrMap.get(subjectStr);
			if (map != null) {
				succeeded = (map.remove(serial) != null);
				if (map.isEmpty()) {
					subjectStrMap.remove(subjectStr);
				}
				assert (succeeded) : "subjectStrMap remove failed";
			}

			// This removes whichever certificate is stored under the serial, even if it is not the
			// evicted one.
			serialMap.remove(serial);

			if (USE_NATIVE_REMOVE) {
				return (true);
			} else {
				// The explicit removal happens inside the insertion callback; returning false
				// stops LinkedHashMap from removing the entry a second time.
				super.remove(keyId);
				return (false);
			}
		}
		return (false);
	}
}
