/*
 * Checked exception for an invalid key container. It is a narrower case of
 * CCX509KeyContainerException, so handlers catching the parent also catch it. Each constructor
 * delegates unchanged.
 */
package com.lorrivel.ccx509;

/**
 * НЕКОРРЕКТНЫЙ КЛЮЧЕВОЙ КОНТЕЙНЕР
 */
public class CCX509InvalidKeyContainerException extends CCX509KeyContainerException {

    /**
     * An explicit serialVersionUID keeps serialized instances readable while the class stays
     * compatible.
     */
    private static final long serialVersionUID = 4551746004491015278L;

    /**
     * Конструктор
     *
     * @param reason описание
     */
    public CCX509InvalidKeyContainerException(String reason) {
        super(reason);
    }

    /**
     * Конструктор.
     * @param e причина
     */
    public CCX509InvalidKeyContainerException(Throwable e) {
        super(e);
    }

    public CCX509InvalidKeyContainerException(int error_code, String reason) {
        super(error_code, reason);
    }

    public CCX509InvalidKeyContainerException(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509InvalidKeyContainerException(int error_code, String reason, Throwable obj) {
        super(error_code, reason, obj);
    }

}
