/*
 * Holds a token private key together with a public key. Only same-package code can create a pair,
 * and both getters return the stored references.
 */
package com.lorrivel.ccx509.core.ascm;

/**
 * Пара ключів АШК.
 */
public class AscmKeyPair {
    
    protected AscmPublicKey pub_key;
    protected AscmPrivateKey pri_key;
    
    AscmKeyPair(AscmPrivateKey pri_key, AscmPublicKey pub_key) {
        this.pri_key = pri_key;
        this.pub_key = pub_key;
    }
    
    public AscmPublicKey getPublicKey() {
        return this.pub_key;
    }
    
    public AscmPrivateKey getPrivateKey() {
        return this.pri_key;
    }
    
}
