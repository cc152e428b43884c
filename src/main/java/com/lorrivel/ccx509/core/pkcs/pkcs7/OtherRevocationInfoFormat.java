/*
 * Models the CMS OtherRevocationInfoFormat SEQUENCE of a format OID and a value, with special
 * handling for two OCSP formats: the basic OCSP response OID carries a BasicOcspResponse, and
 * id-ri-ocsp-response carries a full OCSP response. getInstance checks the SEQUENCE shape and
 * passes the OID and value to the general constructor, which turns OCSP values into typed objects
 * and keeps any other value as given. The ocspFormat flag records which case applies, and
 * getOcspResponse uses it to return a BasicOcspResponse for either OCSP format. toASN1Object
 * writes the OID first and the value second, the order getInstance expects.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;

import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;

/**
 * Цей допоміжний клас передбачений для підтримки ASN.1 структури
 * OtherRevocationInfoFormat.
 *
 */
public class OtherRevocationInfoFormat extends ASN1Encodable
{
    // OID-гілка, в якій будуть розміщені усі OID-и цього типу
    // id-ri OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) dod(6)
    //   internet(1) security(5) mechanisms(5) pkix(7) ri(16) }
    public final static ASN1ObjectIdentifier id_ri =
            new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16");

    // Формат відповіді OCSP (OCSPResponse)
    // id-ri-ocsp-response OBJECT IDENTIFIER ::= { id-ri 2 }
    public final static ASN1ObjectIdentifier id_ri_ocsp_response =
            id_ri.branch("2");

    private final ASN1ObjectIdentifier otherRevInfoFormat;
    private final DEREncodable otherRevInfo;
    /**
     * True for either OCSP format; every constructor sets it together with the type of
     * otherRevInfo.
     */
    private final boolean ocspFormat;

    public static final OtherRevocationInfoFormat getInstance(Object obj)
    {
        // Null
        if(null == obj)
            return null;

        // Об'єкт цього типу
        if(obj instanceof OtherRevocationInfoFormat)
            return (OtherRevocationInfoFormat)obj;

        // ASN1Sequence
        if(obj instanceof ASN1Sequence)
        {
            ASN1Sequence seq = (ASN1Sequence)obj;
            // Exactly two elements are required, the first being an OID; the second is not checked
            // here but by the constructor according to that OID.
            if(seq.size() != 2)
                throw new IllegalArgumentException(
                        String.format("OtherRevocationInfoFormat: неприпустима кількість об'єктів у SEQUENCE: %d.",
                                seq.size()));
            DEREncodable der = seq.getObjectAt(0);
            if(!(der instanceof ASN1ObjectIdentifier))
                throw new IllegalArgumentException(
                        String.format("OtherRevocationInfoFormat: очікується OID, але знайдено %s.", der.getClass().getName()));
            ASN1ObjectIdentifier otherRevInfoFormat = (ASN1ObjectIdentifier)der;
            DEREncodable otherRevInfo = seq.getObjectAt(1);

            return new OtherRevocationInfoFormat(otherRevInfoFormat, otherRevInfo);
        }

        // Інше: помилка
        throw new IllegalArgumentException("OtherRevocationInfoFormat: непідтримуваний тип об'єкту у фабриці: "+
            obj.getClass().getName());
    }

    /**
     * A full OCSP response is stored under id-ri-ocsp-response; a null argument fails with
     * NullPointerException.
     */
    public OtherRevocationInfoFormat(CCX509OCSPResponse ocspResponse)
    {
        this.otherRevInfoFormat = id_ri_ocsp_response;
        this.otherRevInfo =  Objects.requireNonNull(ocspResponse);
        ocspFormat = true;
    }

    public OtherRevocationInfoFormat(BasicOcspResponse ocspResponse)
    {
        this.otherRevInfoFormat = OCSPObjectIdentifiers.id_pkix_ocsp_basic;
        this.otherRevInfo =  Objects.requireNonNull(ocspResponse);
        ocspFormat = true;
    }

    public OtherRevocationInfoFormat(
            ASN1ObjectIdentifier formatId, DEREncodable otherRevInfo)
    {
        this.otherRevInfoFormat =  Objects.requireNonNull(formatId);
        Objects.requireNonNull(otherRevInfo);

        // The OID decides how otherRevInfo is interpreted; for example a value under the basic
        // OCSP OID is converted with BasicOcspResponse.getInstance, while an unknown OID keeps the
        // value as it arrived and sets ocspFormat to false.
        if(formatId.equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic))
        {
            // Відповідь OCSP у форматі BasicOcspResponse
            BasicOcspResponse basicOcspResp = BasicOcspResponse.getInstance(otherRevInfo);
            this.otherRevInfo = basicOcspResp;
            ocspFormat = true;

        }
        else if(formatId.equals(id_ri_ocsp_response))
        {
            // Відповідь OCSP у форматі OCSPResponse
            try
            {
                this.otherRevInfo = CCX509OCSPResponse.getInstance(otherRevInfo);
                ocspFormat = true;
            }
            catch (CCX509OCSPException e)
            {
                // The checked OCSP exception is rewrapped as IllegalArgumentException, so
                // getInstance fails in the same unchecked way for every format error.
                throw new IllegalArgumentException("Помилка у форматі відповіді OCSP: "+e.getLocalizedMessage(), e);
            }
        }
        else
        {
            // Об'єкт іншого формату
            this.otherRevInfo = otherRevInfo;
            ocspFormat = false;
        }
    }

    public final boolean isOcspResponse()
    {
        return ocspFormat;
    }

    /**
     * Якщо {@link #isOcspResponse() } повернуто true,
     * повертає BasicOcspResponse, а інакше null.
     * @return BasicOcspResponse або null
     */
    public final BasicOcspResponse getOcspResponse()
    {
        if(ocspFormat)
        {
            // A full OCSP response is unwrapped to its basic response, so callers get the same
            // type for both OCSP formats.
            if(otherRevInfo instanceof CCX509OCSPResponse)
            {
                CCX509OCSPResponse resp = (CCX509OCSPResponse)otherRevInfo;
                return resp.getBasicOcspResponse();
            }
            if(otherRevInfo instanceof BasicOcspResponse)
                return (BasicOcspResponse)otherRevInfo;

            // Reached only if an OCSP-flagged value is of neither expected type.
            return null;
        }
        else
            return null;
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(otherRevInfoFormat);
        v.add(otherRevInfo);

        return new DERSequence(v);
    }
}
