/*
 * Checked key-container error and direct parent of CCX509InvalidKeyContainerException. Its five
 * constructors mirror CCX509Exception and delegate unchanged, so error_code is 0 unless an
 * int-taking form is used.
 */
package com.lorrivel.ccx509;

/**
 * ОШИБКА КЛЮЧЕВОГО КОНТЕЙНЕРА
 */
public class CCX509KeyContainerException extends CCX509Exception {

    private static final long serialVersionUID = 7551056744825614336L;

    /**
     * Конструктор
     * @param reason описание
     */
    public CCX509KeyContainerException(String reason) {
        super(reason);
    }

    /**
     * Конструктор
     * @param e причина
     */
    public CCX509KeyContainerException(Throwable e) {
        super(e);
    }

    public CCX509KeyContainerException(int error_code, String reason) {
        super(error_code, reason);
    }

    public CCX509KeyContainerException(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509KeyContainerException(int error_code, String reason, Throwable obj) {
        super(error_code, reason, obj);
    }

}
