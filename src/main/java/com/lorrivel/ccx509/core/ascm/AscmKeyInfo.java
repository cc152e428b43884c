package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Інформація, що може бути присвоєна ключу.
 */
public class AscmKeyInfo {
    
    KeyIdentifier hwKeyId;
    KeyIdentifier keyId;    
    String label;    
    long handle;
    
    protected final AlgorithmIdentifier keyAlgId;
    
    
    /**
     * The current ID starts equal to the hardware ID, and they differ only after setKeyId.
     */
    public AscmKeyInfo(String label, KeyIdentifier hwKeyId, long handle, AlgorithmIdentifier keyAlgId) {
        this.keyAlgId = keyAlgId;
        this.keyId = hwKeyId;
        this.hwKeyId = hwKeyId;
        this.handle = handle;
        this.label = label;
    }
    
    public AlgorithmIdentifier getAlgId() {
        return this.keyAlgId;
    }
    
    /**
     * Повертає ідентифікатор ключа, присвоєний апаратно.
     */
    public KeyIdentifier getHwKeyId() {
        return hwKeyId;
    }
    
    /**
     * Повертає актуальний ідентифікатор ключа.
     * Ідентифікатор може відрізнятись від апаратного в разі
     * перепризначення ідентифікатора.
     */
    public KeyIdentifier getKeyId() {
        return keyId;
    }
    
    /**
     * Встановлює актуальне значення ідентифікатора ключа.
     */
    public void setKeyId(KeyIdentifier keyId) {
        this.keyId = keyId;
    }
        
    public long getHandle() {
        return this.handle;
    }
    
    /**
     * Only the handle changes here; the label and IDs keep their values.
     */
    public void replaceHandle(long newHandle) {
        this.handle = newHandle;
    }
    
    public String getLabel() {
        return this.label;
    }
}
