package com.lorrivel.ccx509.core.crl;

/**
 * Загальний інтерфейс для класів, що надають доступ до СВС.
 */
public interface CRL {

    /**
     * Отримання об'єкта з основною інформацією про СВС.
     *
     * @return об'єкт з основною інформацією про СВС.
     */
    CertificateRevocationListInfo getCrlInfo();
}
