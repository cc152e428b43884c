/*
 * Pairs the identifier of an originator with that of a recipient and exposes both through the
 * OriginatorAndRecipientInfo interface; toString prints them on two lines.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.OriginatorAndRecipientInfo;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;

/**
 * Відправник і отримувач у форматах на базі ENVELOPED DATA.
 *
 */
public class OriginatorAndRecipient implements OriginatorAndRecipientInfo
{
    /**
     * May be null when the originator could not be identified; toString then prints the word for
     * unknown.
     */
    private final CertificateIdentifier originator;
    private final CertificateIdentifier recipient;

    public OriginatorAndRecipient(CertificateIdentifier originator, CertificateIdentifier recipient)
    {
        this.originator = originator;
        this.recipient = recipient;
        // The check runs only with assertions enabled, yet toString dereferences recipient, so
        // callers must pass a non-null value.
        assert recipient != null;
    }

    @Override
    public CertificateIdentifierInfo getOriginatorInfo()
    {
        return originator;
    }

    @Override
    public CertificateIdentifierInfo getRecipientInfo()
    {
        return recipient;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Відправник: ");
        if(null != originator)
            sb.append(originator.toString());
        else
            sb.append("невідомий");
        sb.append('\n');
        sb.append("Одержувач: ");
        sb.append(recipient.toString());

        return sb.toString();
    }
}
