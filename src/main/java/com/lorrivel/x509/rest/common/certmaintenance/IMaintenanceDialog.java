package com.lorrivel.x509.rest.common.certmaintenance;

import java.util.Optional;

import javafx.util.Pair;

/**
 * Діалог взаємодії з користувачем під час розгорнутого сценарію обслуговування сертифікатів.
 */
public interface IMaintenanceDialog extends IMaintenanceAlert {

    /**
     * Запит на зміну пароля контейнера.
     *
     * @return пара (старий пароль, новий пароль) або порожнє значення, якщо користувач відмовився
     */
    Optional<Pair<String, String>> changePassword();

    /**
     * @return true, якщо користувач погодився замінити стартові ключі
     */
    boolean changeStartKeys();

    /**
     * @return true, якщо користувач погодився повторно надіслати запит на заміну стартових ключів
     */
    boolean sendRequestForChangeStartKeysAgain();

    /**
     * @param aDaysBeforeKeyExpired кількість днів до закінчення строку дії сертифіката
     * @return true, якщо користувач погодився замінити діючі ключі
     */
    boolean changeActiveKeys(int aDaysBeforeKeyExpired);

    /**
     * @return true, якщо користувач погодився повторно надіслати запит на заміну діючих ключів
     */
    boolean sendRequestForChangeActiveKeysAgain();
}
