package com.lorrivel.ccx509;

/**
 * Коди причин відкликання сертифікату.
 */
public interface RevocationReasonCodes {
    /**
     * Тип: CRL reason code
     * Код: unspecified
     * Код: 0
     * Описание:
     *   	Причина відкликання сертифікату не вказана.
     */
    static final int unspecified = 0;
    
    /**
     * Тип: CRL reason code
     * Код: keyCompromise
     * Код: 1
     * Описание:
     *   	Ключ компрометировано.
     */
    static final int keyCompromise = 1;
    
    /**
     * Тип: CRL reason code
     * Код: cACompromise
     * Код: 2
     * Описание:
     *   	CA компрометировано.
     */
    static final int cACompromise = 2;
    
    /**
     * Тип: CRL reason code
     * Код: affiliationChanged
     * Код: 3
     * Описание:
     *   	Змінилась приналежність власника.
     */
    static final int affiliationChanged = 3;
    
    /**
     * Тип: CRL reason code
     * Код: superseded
     * Код: 4
     * Описание:
     *   	Сертифікат замінено.
     */
    static final int superseded = 4;
    
    /**
     * Тип: CRL reason code
     * Код: cessationOfOperation
     * Код: 5
     * Описание:
     *   	Припинено використання.
     */
    static final int cessationOfOperation = 5;
    
    /**
     * Тип: CRL reason code
     * Код: certificateHold
     * Код: 6
     * Описание:
     *   	Тимчасово сертифікат призупинено.
     */
    static final int certificateHold = 6;
    
    /**
     * Тип: CRL reason code
     * Код: removeFromCRL
     * Код: 8
     * Описание:
     *   	Тимчасово відкликаний сертифікат було поновлено.
     */
    static final int removeFromCRL = 8;
    
    /**
     * Тип: CRL reason code
     * Код: privilegeWithdrawn
     * Код: 9
     * Описание:
     *   	Повноваження відкликано.
     */
    static final int privilegeWithdrawn = 9;
}
