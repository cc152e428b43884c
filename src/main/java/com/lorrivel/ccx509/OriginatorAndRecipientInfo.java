package com.lorrivel.ccx509;

/**
 * Базовий інтерфейс, що ідентифікує учасників операції.
 */
public interface OriginatorAndRecipientInfo {
    
    /**
     * Повертає "originator identifier" - ідентифікатор відправника.
     */
    public CertificateIdentifierInfo getOriginatorInfo();
    
    /**
     * Повертає "recipient identifier" - ідентифікатор отримувача.
     */
    public CertificateIdentifierInfo getRecipientInfo();
}
