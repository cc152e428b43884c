/*
 * Wraps one item of revocation information: either a CRL or an OtherRevocationInfoFormat.
 * getInstance decodes an untagged SEQUENCE as a CRL and an implicitly tagged [1] object as the
 * other form. The constructors build either form directly, and toASN1Object writes back the same
 * two shapes. Every constructor sets exactly one of the two fields, and isCrl and the OCSP
 * accessors rely on that.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.crl.CertificateRevocationList;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;

import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERTaggedObject;

// A CRL is encoded as an untagged SEQUENCE. Any other revocation
// information is an OtherRevocationInfoFormat, implicitly tagged [1]:
/*
    OtherRevocationInfoFormat ::= SEQUENCE {
        otherRevInfoFormat OBJECT IDENTIFIER,
        otherRevInfo ANY DEFINED BY otherRevInfoFormat }
*/

public class RevocationInfoChoice extends ASN1Encodable {
    private final CertificateRevocationList crl;
    private final OtherRevocationInfoFormat other;
    
    /**
     * Null gives null and an existing instance is returned as is; any type other than ASN1Sequence
     * or DERTaggedObject is rejected with IllegalArgumentException.
     */
    public final static RevocationInfoChoice getInstance(Object obj) {
        if (null == obj) {
            return null;
        }
        else if (obj instanceof RevocationInfoChoice) {
            return (RevocationInfoChoice)obj;
        }
        else if (obj instanceof ASN1Sequence) {
            try {
                CertificateRevocationList crl = CertificateRevocationList.getInstance((ASN1Sequence)obj);
                return new RevocationInfoChoice(crl);
            }
            catch (CCX509InvalidFormatException e) {
                // The checked format exception is wrapped in IllegalArgumentException, the same
                // unchecked type the other branches throw.
                throw new IllegalArgumentException(e);
            }
        }
        else if (obj instanceof DERTaggedObject) {
            DERTaggedObject tagged = (DERTaggedObject)obj;
            // Only tag [1] is accepted; a [0] tagged object, for example, fails here.
            if (tagged.getTagNo() != 1) {
                throw new IllegalArgumentException(
                        String.format("RevocationInfoChoice: неочікуваний номер тега поміченого об'єкта: %d.", 
                                tagged.getTagNo()));
            }
            // false reads the tag as implicit, so the tagged content itself is taken as the
            // SEQUENCE of an OtherRevocationInfoFormat.
            ASN1Sequence taggedObj = ASN1Sequence.getInstance(tagged, false);
            OtherRevocationInfoFormat otherRevInfo = OtherRevocationInfoFormat.getInstance(taggedObj);
            return new RevocationInfoChoice(otherRevInfo);
        }
        else {
            throw new IllegalArgumentException("RevocationInfoChoice: непідтримуваний тип об'єкту у фабриці: " + obj.getClass().getName());

        }
    }
    /**
     * Конструктор на базі CRL.
     * @param crl CertificateRevocationList
     */
    public RevocationInfoChoice(CertificateRevocationList crl) {
        this.crl = Objects.requireNonNull(crl);
        this.other = null;
    }
    /**
     * Конструктор об'єкту на базі відповіді OCSP.
     * @param basicResp BasicOCSPResponse
     */
    public RevocationInfoChoice(BasicOcspResponse basicResp) {
        crl = null;
        other = new OtherRevocationInfoFormat(basicResp);
    }
    /**
     * Конструктор об'єкту на базі відповіді OCSP.
     * @param ocspResp OcspResponse
     */
    public RevocationInfoChoice(CCX509OCSPResponse ocspResp) {
        crl = null;
        other = new OtherRevocationInfoFormat(ocspResp);
    }
    /**
     * Конструктор об'єкту на базі OtherRevocationInfoFormat
     * @param otherRevInfo OtherRevocationInfoFormat
     */
    public RevocationInfoChoice(OtherRevocationInfoFormat otherRevInfo) {
        crl = null;
        other = Objects.requireNonNull(otherRevInfo);
    }
    
    public final boolean isCrl() {
        return crl != null;
    }
    public final boolean isOcspResponse() {
        // When crl is null, other is non-null because every constructor sets one of them, so this
        // call cannot hit a null field.
        if (!isCrl()) {
            return other.isOcspResponse();
        }
        return false;
    }
    public final BasicOcspResponse getOcspResponse() {
        if (isOcspResponse()) {
            return other.getOcspResponse();
        }
        return null;
    }
    @Override
    public DERObject toASN1Object() {
        if (isCrl()) {
            return crl.toASN1Object();
        }
        // false writes an implicit [1] tag, the shape getInstance accepts back.
        return new DERTaggedObject(false, 1, other);
    }
}
