/*
 * Checked exception for a failed key pair generation. Its five constructors mirror CCX509Exception
 * and delegate unchanged, so error_code is 0 unless an int-taking form supplies it.
 */
package com.lorrivel.ccx509;

/**
 * ОШИБКА ГЕНЕРАЦИИ КЛЮЧЕВОЙ ПАРЫ
 */
public class CCX509KeyGenerationException extends CCX509Exception {

    /**
     * A fixed explicit serialVersionUID keeps serialized instances readable while the class stays
     * compatible.
     */
    private static final long serialVersionUID = -6505806384152398417L;

    /**
     * Конструктор
     *
     * @param reason сообщение с описанием
     */
    public CCX509KeyGenerationException(String reason) {
        super(reason);
    }

    /**
     * Контрктор
     *
     * @param e причина
     */
    public CCX509KeyGenerationException(Throwable e) {
        super(e);
    }

    public CCX509KeyGenerationException(int error_code, String reason) {
        super(error_code, reason);
    }

    public CCX509KeyGenerationException(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509KeyGenerationException(int error_code, String reason, Throwable obj) {
        super(error_code, reason, obj);
    }

}
