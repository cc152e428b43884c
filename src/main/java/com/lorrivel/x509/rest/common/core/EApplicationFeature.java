package com.lorrivel.x509.rest.common.core;

/**
 * Application-specific features which may expose application functionality to user or require 
 * availability of some external resources.<br>
 * Thus, these elements represent control of visibility of some application screens and dialogs as well as 
 * of some application options which can be customized.<br>
 * Exposure of application capabilities represented by elements of the enum can be disabled (in model - 
 * through {@link IModel#getDeniedApplicationFeatures()} and {@link IModel#setDeniedApplicationFeatures(java.util.Set)} API
 * methods).
 */
public enum EApplicationFeature {
    
    /** Access to accounting part of DS creation service */
    DS_CREATE_OPT, 
    /** Access to accounting part of DS verification service */
    DS_VERIFY_OPT, 
    /** Access to accounting part of TS creation service */
    TS_CREATE_OPT, 
    /** Access to accounting part of TS verification service */
    TS_VERIFY_OPT, 
    /** Access to key generation service */
    KEYS_GENERATION_OPT, 
    /** Access to change-keys utility (activate new pair of keys and switch using of pair of keys for signature) */
    START_KEYS_CHANGE_OPT, 
    /** Access to change-keys utility (activate new pair of keys and switch using of pair of keys for key agreement) */
    KEYS_CHANGE_OPT, 
    /** Access to IIT key storages */
    IIT_KEYS_OPT, 
    /** Option to view signature certificate information */
    CERT_SIGNATURE_INFO_OPT, 
    /** Option to view key agreement certificate information */
    CERT_KEYAGREEMENT_INFO_OPT, 
    /** Access to network-related options: logic for entering URL of HTTP/HTTPS proxy server */
    HTTP_PROXY_OPT, 
    /** Access to application functionality for encrypting data by certificate */
    ENCRYPT,
    /** Access to application functionality for decrypting data using private key of certificate */
    DECRYPT;
    
}
