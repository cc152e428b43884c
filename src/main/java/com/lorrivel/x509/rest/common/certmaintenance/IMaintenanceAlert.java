package com.lorrivel.x509.rest.common.certmaintenance;

import java.util.List;

/**
 * Приймач повідомлень, що виникають під час обслуговування сертифікатів.
 */
public interface IMaintenanceAlert {

    /**
     * Попередження: обслуговування не вдалося або потребує уваги користувача.
     *
     * @param aHeaderText заголовок повідомлення
     * @param aContentMessages рядки вмісту повідомлення
     */
    void warning(String aHeaderText, List<String> aContentMessages);

    /**
     * Інформаційне повідомлення.
     *
     * @param aHeaderText заголовок повідомлення
     * @param aContentMessages рядки вмісту повідомлення
     */
    void information(String aHeaderText, List<String> aContentMessages);
}
