/*
 * Checked exception raised when no active key is available. Its five constructors mirror
 * CCX509Exception and delegate unchanged, so error_code is 0 unless an int-taking form supplies
 * it.
 */
package com.lorrivel.ccx509;

/**
 * НЕТ АКТИВНОГО КЛЮЧА
 */
public class CCX509NoActiveKeyException extends CCX509Exception {

    /**
     * A fixed explicit serialVersionUID keeps serialized instances compatible.
     */
    private static final long serialVersionUID = -7981109180311705296L;

    /**
     * Конструктор
     *
     * @param reason описание
     */
    public CCX509NoActiveKeyException(String reason) {
        super(reason);
    }

    /**
     * Конструктор
     *
     * @param e причина
     */
    public CCX509NoActiveKeyException(Throwable e) {
        super(e);
    }

    public CCX509NoActiveKeyException(int error_code, String reason) {
        super(error_code, reason);
    }

    public CCX509NoActiveKeyException(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509NoActiveKeyException(int error_code, String reason, Throwable obj) {
        super(error_code, reason, obj);
    }

}
