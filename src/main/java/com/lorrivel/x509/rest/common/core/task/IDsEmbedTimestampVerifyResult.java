/*
 * Describes the outcome of checking one embedded timestamp: its time, validity, failure flag and
 * optional TSA certificate serial.
 */
package com.lorrivel.x509.rest.common.core.task;

import java.math.BigInteger;
import java.util.Date;
import java.util.Optional;

public interface IDsEmbedTimestampVerifyResult {

    Date getCreatedDateTime();

    boolean isValid();

    boolean isFailure();

    Optional<BigInteger> getTsaCertificateSerialNumber();

}
