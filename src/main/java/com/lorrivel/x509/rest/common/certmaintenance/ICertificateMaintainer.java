package com.lorrivel.x509.rest.common.certmaintenance;

import com.lorrivel.ccx509.KeyType;

/**
 * Обслуговування сертифікатів ключового контейнера: активація нових ключів, перевірка строку дії
 * сертифікатів, заміна ключів.
 */
public interface ICertificateMaintainer {

    /**
     * Обслуговування сертифіката ключа електронного підпису.
     *
     * @return true, якщо ключ придатний до використання
     */
    boolean performMaintenance();

    /**
     * Обслуговування сертифіката ключа заданого типу.
     *
     * @param aKeyType тип ключа
     * @param aIsStrictRequired вимагати наявність діючого сертифіката
     * @return true, якщо ключ придатний до використання
     */
    boolean performMaintenance(KeyType aKeyType, boolean aIsStrictRequired);

    /**
     * @return true, якщо під час обслуговування було змінено пароль контейнера
     */
    boolean isContainerPasswordChanged();
}
