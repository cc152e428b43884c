package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.ccx509.CCX509CertificateInfo;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Electronic signature verification result.
 */
public interface IDsVerifyResult {

    /**
     * Empty when the signer certificate cannot be resolved.
     */
    Optional<CCX509CertificateInfo> getSignerCertInfo();

    /** Content signature verification result */
    boolean isValid();

    /** Untrusted content signature verification result */
    boolean isUntrustedValid();

    ETaskResultStatus getStatus();

    /**
     * Holds the reason for the outcome when verification did not succeed.
     */
    String getFailureCause();

    /** Gets date & time of the document signing from signed document attribute */
    Optional<Date> getSigningDateTime();

    /** Gets object with TSA controlled date & time of the signing */
    Optional<? extends IDsEmbedTimestampVerifyResult> getContentTsVerifyResult();

    /** Gets all signature timestamp checking results */
    List<? extends IDsEmbedTimestampVerifyResult> getSignatureTsVerifyResult();

    /** Gets CMS or XML signature type */
    String getSignatureType();

    /** Gets CMS or XML signature format */
    String getSignatureFormat();

    /** Gets CMS or XML signature sigImage data */
    String getSignatureImageData();

    /** Gets CMS or XML signature Algorithm OID */
    String getSignatureAlgorithmOid();

}
