/*
 * Enumerates the kinds of data a task carries, from signatures to PAdES creation parameters.
 */
package com.lorrivel.x509.rest.common.core.task;

public enum ETaskDataType {
    SIGNATURE,
    TIMESTAMP,
    MODIFIED_SIGNATURE,
    RECIPIENT_CERTIFICATES,
    ENCRYPTED_DOCUMENT,
    KEY_GENERATION_DATA,
    MOBILE_SIGNATURE_DATA,
    PADES_CREATION_PARAMETERS;
}
