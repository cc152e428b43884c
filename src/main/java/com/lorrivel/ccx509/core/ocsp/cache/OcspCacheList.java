/*
 * Holds a bounded, access-ordered map from OcspCertID to cache entries. lookup, add, remove, purge
 * and clear each take the write lock. An insert that pushes the size past maxSize evicts the entry
 * that was accessed least recently, and purge drops entries whose expiry time has passed.
 */
package com.lorrivel.ccx509.core.ocsp.cache;

import com.lorrivel.ccx509.core.ocsp.OcspCertID;

import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Simple LinkedHashMap which is used to cache validated OCSP results.
 */
public class OcspCacheList extends LinkedHashMap<OcspCertID, OcspCacheEntry>{
	private static final long serialVersionUID = 5729808204759199186L;

	public static boolean USE_NATIVE_REMOVE = false;

	private final int maxSize;
	
	protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	protected OcspCacheList(int initialCapacity, int maxSize) {
		// The true flag orders entries by access, which makes the eldest entry the one used least
		// recently.
		super(initialCapacity, 0.75f, true);
		// maxSize is raised to at least initialCapacity.
		this.maxSize = maxSize < initialCapacity ? initialCapacity : maxSize;
	}

	protected OcspCacheList(int maxSize) {
		// The initial capacity is at most 10, for example 10 for maxSize 1000 and 4 for maxSize 4.
		this(10 > maxSize ? maxSize : 10, maxSize);
	}

	protected OcspCacheList() {
		this(100);
	}
	
	public final int getMaxSize() {
		return this.maxSize;
	}
	
	@Override
	public final int size() {
		return super.size();
	}
	
	@Override
	public final void clear() {
		this.rwLock.writeLock().lock();
		try { 
			super.clear();
		}
		finally {
			this.rwLock.writeLock().unlock();
		}
	}

	public OcspCacheEntry lookup(OcspCertID certId) {
		// get() changes the access order, so the map is modified here
		this.rwLock.writeLock().lock();
		try {
			OcspCacheEntry cacheEntry = super.get(certId);
			return cacheEntry;
		}
		finally {
			this.rwLock.writeLock().unlock();
		}
	}
	
	public boolean remove(OcspCertID certId) {
		this.rwLock.writeLock().lock();
		try {
			OcspCacheEntry cacheEntry = super.remove(certId);
			return cacheEntry != null;
		}
		finally {
			this.rwLock.writeLock().unlock();
		}
	}
	
	public void add(OcspCertID certId, OcspCacheEntry cacheEntry) {
		this.rwLock.writeLock().lock();
		try {
			super.put(certId, cacheEntry);
		}
		finally {
			this.rwLock.writeLock().unlock();
		}
	}
	
	public void purge() {
		this.rwLock.writeLock().lock();
		try {
			
			Instant now = Instant.now();
			Set<Map.Entry<OcspCertID, OcspCacheEntry>> entries = super.entrySet();
			Iterator<Map.Entry<OcspCertID, OcspCacheEntry>> it = entries.iterator();
			while (it.hasNext()) {
				Map.Entry<OcspCertID, OcspCacheEntry> entry = it.next();
				OcspCacheEntry cacheEntry = entry.getValue();
				Instant expirationTime = cacheEntry.getExpirationTime();
				// The comparison is strict, so an entry that expires exactly now stays until a
				// later pass.
				if (expirationTime.isBefore(now)) {
					// Removing through the iterator avoids a ConcurrentModificationException
					// during the loop.
					it.remove();
				}
			}
		}
		finally {
			this.rwLock.writeLock().unlock();
		}
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry<OcspCertID, OcspCacheEntry> eldest) {
		
		// put calls this after inserting, so with maxSize 3 the fourth distinct key gives size 4
		// and evicts the eldest entry.
		int size = this.size();
		if (size > this.maxSize) {
			return true;
		}
		
		return false;
	}
}
