package com.lorrivel.x509.rest.common.core;

/**
 * Key storage formats supported by the applications.
 */
public enum EKeyStoreType {
    /** 
     * 'Conventional' file-based key-storage, which does not require cryptographic device.
     */
    CONVENTIONAL, 
    /**
     * Key stored in a HSM device
     */
    CIHSM, 
    /**
     * Key stored in a DepositSign device
     */
    DEPOSITSIGN;
}
