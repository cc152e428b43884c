package com.lorrivel.x509.rest.common.core;

/**
 * Enumeration of possible manufacturers of PKI software.<br>
 * These elements of enumeration are suggested to be used to recognize the type of manufacturer of CA server.
 */
public enum EManufacturer {
    /** 'Cipher' company */
    CIPHER, 
    /** 'IIT' company */
    IIT;
}
