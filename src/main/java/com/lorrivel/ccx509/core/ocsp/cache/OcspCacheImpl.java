package com.lorrivel.ccx509.core.ocsp.cache;

import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.config.OcspCacheConfig;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.OcspCertID;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import ply.bouncycastle.asn1.ocsp.SingleResponse;

/**
 * Реалізація OcspCache.
 * Зберігає BasicOcspResponse окремо для кожного сертифіката з відповіді.
 */
public class OcspCacheImpl implements OcspCache {

    private final OcspCacheList cache; // ємність кеша
    /**
     * The fair lock lets waiting threads run the purge in arrival order.
     */
    private final ReentrantLock purgeLock = new ReentrantLock(true);

    private static final int DEFAULT_MAX_CACHE_SIZE = 1000;
    private static final int DEFAULT_TIME_TO_LIVE = 60; // сек. якщо не задано інше значення
    private static final int DEFAULT_CACHE_PURGE_PERIOD = 60; // очищати кеш не частіше ніж раз на N секунд.
    

    /**
     * The purge period is capped at the TTL so expired entries do not outlive it by more than one
     * extra period.
     */
    private final int cachePurgePeriod; // не більше за TTL
    private final int timeToLive; // як довго вважати елемент дійсним

    private AtomicLong nextPurgeTime = new AtomicLong();
    
    private static volatile OcspCacheImpl INSTANCE;
    
    /**
     * Double-checked locking on the volatile field; config is used only by the call that creates
     * the instance.
     */
    public static final OcspCacheImpl getInstance(OcspCacheConfig config) {
		OcspCacheImpl inst = INSTANCE;
		if (inst == null) {
			synchronized (OcspCacheImpl.class) {
				if (INSTANCE == null) {
					inst = new OcspCacheImpl(config);
					INSTANCE = inst;
				} else {
					inst = INSTANCE;
				}
			}
		}
		return inst;
	}

    private OcspCacheImpl(OcspCacheConfig config) {
    	int maxSize = config.getOcspCacheMaxSize();
        if (maxSize <= 0) {
        	maxSize = DEFAULT_MAX_CACHE_SIZE;
        }        
        this.cache = new OcspCacheList(maxSize);

        int ttl = config.getOcspCacheTTL();
        // A TTL outside 1 second to 1 hour falls back to 60 seconds; for example 7200 becomes 60.
        if ( (ttl <= 0) || (ttl > 60 * 60) ) { // приймаємо лише час життя від 1 с до 1 год
            ttl = DEFAULT_TIME_TO_LIVE;
        }

        int purgePeriod = config.getOcspCachePurgePeriod();
        if (purgePeriod <= 0) {
            purgePeriod = DEFAULT_CACHE_PURGE_PERIOD;
        }
        if (purgePeriod > ttl) {
            purgePeriod = ttl;
        }
        
        this.timeToLive = ttl;
        this.cachePurgePeriod = purgePeriod;
        // Seconds become milliseconds. With the maximum period of 3600 the product is 3,600,000,
        // which fits in int.
        this.nextPurgeTime.set( System.currentTimeMillis() + (this.cachePurgePeriod * 1000) );
    }

    /**
     * Видалити прострочені записи, якщо настав час чергового очищення.
     */
    public final void purge() {
        // This cheap check keeps most calls from taking the lock; the second check under the lock
        // stops two threads from purging in turn.
        if (System.currentTimeMillis() >= this.nextPurgeTime.get()) {
            this.purgeLock.lock();
            try {
                if (System.currentTimeMillis() >= this.nextPurgeTime.get()) {
                    this.cache.purge();
                    this.nextPurgeTime.set( System.currentTimeMillis() + (this.cachePurgePeriod * 1000) );
                }
            } finally {
                this.purgeLock.unlock();
            }
        }
    }

    /**
     * Повернути OCSP-відповідь для цього OcspCertID з кеша або null,
     * якщо запису немає або він прострочений.
     */
    @Override
    public BasicOcspResponse lookup(OcspCertID certId) {
        this.purge();

        OcspCacheEntry cacheEntry = this.cache.lookup(certId);
        if (null == cacheEntry) {
            return null;
        }
        // The purge runs only periodically, so an entry can be past its expiry between purges and
        // is dropped when it is read.
        if (cacheEntry.isExpired()) {
            this.cache.remove(certId);
            return null; // записи больше нет
        }

        return cacheEntry.getResponse();
    }

    /**
     * Розібрати переданий BasicOCSPResponse і зберегти його в кеші для кожного сертифіката.
     */
    @Override
    public void putInCache(BasicOcspResponse ocspResponse) throws CCX509OCSPException
    {
        this.purge();

        List<SingleResponse> singleResponseList = ocspResponse.getResponseList();
        
        // One shared entry is stored under the CertID of every single response, so all of them
        // expire together.
        OcspCacheEntry cacheEntry = new OcspCacheEntry(ocspResponse, this.timeToLive);

        for (SingleResponse singleResp : singleResponseList) {
            OcspCertID certId = OcspCertID.getInstance(singleResp.getCertID());
            this.cache.add(certId, cacheEntry);
        }
    }
    
    @Override
	public final int size() {
		return this.cache.size();
	}
	
	@Override
	public final int getMaxSize() {
		return this.cache.getMaxSize();
	}
}
