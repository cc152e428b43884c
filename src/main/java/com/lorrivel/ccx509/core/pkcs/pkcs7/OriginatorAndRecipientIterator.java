/*
 * Flattens a collection of key-agreement recipient infos into originator and recipient pairs, all
 * built eagerly in the constructor and then handed out by an iterator over the resulting list. For
 * each info the originator is resolved once, preferring issuer and serial number, then subject key
 * identifier, and otherwise left null. Every recipient encrypted key in that info yields one pair
 * sharing that originator. Entries that fail to parse are logged and skipped, so the pair count
 * can be lower than the number of encrypted keys.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.OriginatorAndRecipientInfo;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientIdentifier;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;
import ply.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;

class OriginatorAndRecipientIterator implements Iterator<OriginatorAndRecipientInfo>
{
    /**
     * Filled only during construction; after that it is read solely through the field it.
     */
    private final Collection<OriginatorAndRecipientInfo> list = new ArrayList<OriginatorAndRecipientInfo>();
    private final Iterator<OriginatorAndRecipientInfo> it;

    /**
     * For example, one info with three encrypted keys of which one is malformed yields two pairs,
     * both carrying the same originator identifier.
     */
    public OriginatorAndRecipientIterator(Collection<KeyAgreeRecipientInfo> recipientInfos)
    {
        Iterator<KeyAgreeRecipientInfo> recipientInfoIterator = recipientInfos.iterator();
        while(recipientInfoIterator.hasNext())
        {
            KeyAgreeRecipientInfo recipientInfo = recipientInfoIterator.next();

            // Відправник
            OriginatorIdentifierOrKey originator = recipientInfo.getOriginator();
            CertificateIdentifier originatorCertId;
            IssuerAndSerialNumber issuerAndSerial = originator.getIssuerAndSerialNumber();
            if (null != issuerAndSerial)
                originatorCertId = new CertificateIdentifier(issuerAndSerial);
            else
            {
                SubjectKeyIdentifier keyId = originator.getSubjectKeyIdentifier();
                if (null != keyId)
                    originatorCertId = new CertificateIdentifier(keyId.getKeyIdentifier());
                else
                    originatorCertId = null;
            }

            // Одержувачі
            ASN1Sequence recipientEncryptedKeys = recipientInfo.getRecipientEncryptedKeys();
            // An info without encrypted keys contributes no pairs, but the loop continues with the
            // next info.
            if (null == recipientEncryptedKeys)
                continue; // нема даних

            for (int index = 0; index < recipientEncryptedKeys.size(); index++)
            {
                try
                {
                    DEREncodable obj = recipientEncryptedKeys.getObjectAt(index);
                    RecipientEncryptedKey recipientEncryptedKey =
                            RecipientEncryptedKey.getInstance(obj);
                    KeyAgreeRecipientIdentifier keyAgreeRecipientIdentifier =
                            recipientEncryptedKey.getIdentifier();
                    // Reusing issuerAndSerial is harmless here because originatorCertId was
                    // already built from its earlier value.
                    issuerAndSerial =
                            keyAgreeRecipientIdentifier.getIssuerAndSerialNumber();
                    if (null != issuerAndSerial)
                    {
                        list.add(new OriginatorAndRecipient(originatorCertId,
                                new CertificateIdentifier(issuerAndSerial)));
                    }
                    else
                    {
                        // Without issuer and serial number the recipient is identified by the
                        // octets of its subject key identifier.
                        RecipientKeyIdentifier recipientKeyId =
                                keyAgreeRecipientIdentifier.getRKeyID();
                        list.add(new OriginatorAndRecipient(originatorCertId,
                                new CertificateIdentifier(recipientKeyId.getSubjectKeyIdentifier().getOctets())
                        ));
                    }
                }
                catch (Exception e)
                {
                    // Any failure for this entry, including a decoding error in getInstance, is
                    // logged and only this entry is dropped; the remaining keys are still
                    // processed.
                    DebugHelper.println(e);
                    DebugHelper.println("Exception while processing RecipientEncryptedKey in OriginatorAndRecipientIterator.");
                }
            }
        }

        it = list.iterator();
    }

    @Override
    public boolean hasNext()
    {
        return it.hasNext();
    }

    @Override
    public OriginatorAndRecipientInfo next()
    {
        return it.next();
    }
}
