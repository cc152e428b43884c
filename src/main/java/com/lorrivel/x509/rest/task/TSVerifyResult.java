/*
 * Immutable record of a verified timestamp's time and the serial number and issuer name of the TSA
 * certificate, set in the constructor and exposed through getters.
 */
package com.lorrivel.x509.rest.task;

import java.util.Date;

public class TSVerifyResult
{
    /**
     * A Date is stored and returned by reference, so a caller that mutates it changes this
     * object's value.
     */
    private final Date dateTime;
    private final String tsaCertificateSerialNumber;
    private final String tsaCertificateIssuerX500Name;

    public TSVerifyResult(Date dateTime, String tsaCertificateSerialNumber, String tsaCertificateIssuerX500Name)
    {
        this.dateTime = dateTime;
        this.tsaCertificateSerialNumber = tsaCertificateSerialNumber;
        this.tsaCertificateIssuerX500Name = tsaCertificateIssuerX500Name;
    }

    public Date getDateTime()
    {
        return dateTime;
    }

    public String getTsaCertificateSerialNumber()
    {
        return tsaCertificateSerialNumber;
    }

    public String getTsaCertificateIssuerX500Name()
    {
        return tsaCertificateIssuerX500Name;
    }
}
