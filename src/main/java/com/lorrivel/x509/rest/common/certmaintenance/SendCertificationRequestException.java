/*
 * Checked exception that carries a delivery failure message, with the underlying cause such as an
 * I/O error when one exists.
 */
package com.lorrivel.x509.rest.common.certmaintenance;

/**
 * Помилка доставки запиту на сертифікат.
 */
public class SendCertificationRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public SendCertificationRequestException(String aMessage) {
        super(aMessage);
    }

    public SendCertificationRequestException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
