package com.lorrivel.ccx509.core.config;

/**
 * The defaults below are meant for implementations whose configuration leaves a value unset.
 */
public interface OcspCacheConfig {

    public static final int DEFAULT_OCSPCACHE_MAXSIZE = 1000;
    public static final int DEFAULT_OCSPCACHE_TTL = 20;
    public static final int DEFAULT_OCSPCACHE_PURGE_PERIOD = 10;
    public static final boolean DEFAULT_OCSPCACHE_ENABLED = true;

    /*
     * обмеження кешу за максимальним розміром
     */
    int getOcspCacheMaxSize();

    /*
     * максимальна тривалість зберігання відповіді
     */
    int getOcspCacheTTL();
    
    /*
     * період автоматичного очищення кешу
     */
    int getOcspCachePurgePeriod();
    
    /*
     * дозвіл на користування кешем
     */
    boolean getOcspCacheEnabled();
}
