/*
 * Extends a signature verification result with the CAdES format and the signature type from before
 * and after modification.
 */
package com.lorrivel.x509.rest.common.core.task;

public interface IDsModifyResult extends IDsVerifyResult {
    ECAdEsType getPreviousSignatureFormat();

    ECAdEsType getCurrentSignatureFormat();

    ESignatureType getPreviousSignatureType();

    ESignatureType getCurrentSignatureType();
}
