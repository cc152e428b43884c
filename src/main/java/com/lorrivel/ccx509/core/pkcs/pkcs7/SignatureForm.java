package com.lorrivel.ccx509.core.pkcs.pkcs7;

/**
 * Зазначає формат, в якому було накладено підпис.
 * 
 */
public enum SignatureForm {
    /**
     * CMS, XML and PDF signature forms respectively.
     */
    CADES, XADES, PADES
}
