/*
 * Holds a revocation reference made of up to three optional parts: CRL identifiers, OCSP response
 * identifiers and another revocation reference, encoded as a SEQUENCE of explicitly tagged [0],
 * [1] and [2] elements. Two constructors set only the OCSP part, either from a ready OcspListID or
 * by deriving one from a BasicOcspResponse. The SEQUENCE constructor, reached through getInstance,
 * decodes an existing encoding. toASN1Object writes back whichever parts are present, in tag
 * order.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.OcspListID;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

public class CrlOcspRef extends ASN1Encodable
{
    private final OcspListID ocspIds;
    private final ASN1Encodable crlIds;

    /**
     * Kept as a generic ASN.1 value; like crlIds it is not decoded further.
     */
    private final ASN1Encodable otherRev;

    public CrlOcspRef(OcspListID ocspIds)
    {
        this.ocspIds = ocspIds;
        this.crlIds = null;
        this.otherRev = null;
    }

    public CrlOcspRef(BasicOcspResponse ocspResp)
            throws CCX509UnsupportedAlgorithmException
    {
        ocspIds = new OcspListID(ocspResp);
        this.crlIds = null;
        this.otherRev = null;
    }

    public CrlOcspRef(ASN1Sequence seq)
    {
        ASN1Encodable crlIds = null;
        OcspListID ocspIds = null;
        ASN1Encodable otherRev = null;

        // Between one and three elements are accepted, one per allowed tag; an empty SEQUENCE is
        // rejected even though every part is optional.
        if(seq.size() == 0 || seq.size() > 3)
            throw new IllegalArgumentException("CrlOcspRef: неприпустима довжина послідовності: "+
                seq.size());

        // Tags may come in any order, but each of 0, 1 and 2 at most once; re-encoding writes them
        // as 0, 1, 2, so input [1],[0] comes back as [0],[1].
        for(int index = 0; index < seq.size(); index++)
        {
            Object o = seq.getObjectAt(index);
            // Only DERTaggedObject elements are accepted; any other element type ends parsing with
            // IllegalArgumentException.
            if(!(o instanceof DERTaggedObject))
                throw new IllegalArgumentException(
                        String.format("CrlOcspRef: неприпустимий тип об'єкта з індексом %d: %s",index,
                                o.getClass().getName()));

            DERTaggedObject tagged = (DERTaggedObject)o;
            switch (tagged.getTagNo())
            {
                case 0:
                    if(null != crlIds)
                        throw new IllegalArgumentException(
                                String.format("CrlOcspRef: неприпустимий формат - декілька об'єктів з тегом %d.",0));

                    crlIds = tagged.getObject();
                    break;

                case 1:
                    if(null != ocspIds)
                        throw new IllegalArgumentException(
                                String.format("CrlOcspRef: неприпустимий формат - декілька об'єктів з тегом %d.",1));

                    try
                    {
                        // The decoding error of OcspListID is rethrown with this class's prefix so
                        // the caller sees which structure failed.
                        ocspIds = OcspListID.getInstance(tagged.getObject());
                    }
                    catch (IllegalArgumentException e)
                    {
                        throw new IllegalArgumentException(
                                "CrlOcspRef: помилка у форматі: "+e.getLocalizedMessage(), e);
                    }

                    break;

                case 2:
                    if(null != otherRev)
                        throw new IllegalArgumentException(
                                String.format("CrlOcspRef: неприпустимий формат - декілька об'єктів з тегом %d.",2));

                    otherRev = tagged.getObject();
                    break;

                default:
                    throw new IllegalArgumentException(
                            String.format("CrlOcspRef: неприпустимий номер тега об'єкта з індексом %d: %d",index,
                                    tagged.getTagNo()));
            }
        }

        // The fields are final, so the values are collected in locals during the loop and assigned
        // once here.
        this.crlIds = crlIds;
        this.ocspIds = ocspIds;
        this.otherRev = otherRev;
    }

    public static CrlOcspRef getInstance(Object o)
    {
        // A null argument returns null, and an existing instance is returned as is.
        if(null == o || (o instanceof CrlOcspRef))
            return (CrlOcspRef)o;

        if(o instanceof ASN1Sequence)
            return new CrlOcspRef((ASN1Sequence)o);

        throw new IllegalArgumentException("CrlOcspRef: непідтримуваний об'єкт у фабриці: "+
            o.getClass().getName());
    }

    public OcspListID getOcspIds()
    {
        return ocspIds;
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        if(null != crlIds)
            v.add(new DERTaggedObject(true, 0, crlIds));
        if(null != ocspIds)
            v.add(new DERTaggedObject(true, 1, ocspIds));
        if(null != otherRev)
            v.add(new DERTaggedObject(true, 2, otherRev));

        return new DERSequence(v);
    }
}
