package com.lorrivel.ccx509.core.ocsp.cache;

import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.OcspCertID;

/**
 * Описує кеш з перевірених даних OCSP. 
 */
public interface OcspCache {
	
	/**
	 * Повернути єдиний екземпляр кеша; конфігурація враховується лише при першому виклику.
	 */
	public static OcspCache getInstance(CCX509Config config) {
		// Returns a process-wide singleton; later calls with different config get the first
		// instance unchanged.
		return OcspCacheImpl.getInstance(config);
	}
	
	/**
	 * Перевірити наявність даного OcspCertID у кеші.
	 */
    BasicOcspResponse lookup(OcspCertID certId);
    
    /**
     * Додати цю відповідь до кеша.
     */
    void putInCache(BasicOcspResponse ocspResponse) throws CCX509OCSPException;
    
    /**
     * Повернути поточний розмір кеша (кількість записів).
     */
    int size();
    
    /**
     * Повернути максимально допустимий розмір кеша (кількість записів).
     */
    int getMaxSize();
}
