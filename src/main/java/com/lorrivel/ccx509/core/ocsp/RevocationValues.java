/*
 * Models the RevocationValues structure of CMS signature attributes, which holds CRLs under tag
 * [0], basic OCSP responses under tag [1] and any other revocation data under tag [2]. An instance
 * is built either from a list of OCSP responses or by parsing an ASN1Sequence, where each tag may
 * appear at most once. toASN1Object writes the parts back in tag order, and toAttribute wraps the
 * result as an X509Attribute. The getters return an empty list when a part is absent.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.crl.CertificateRevocationList;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Містить (CRL та/або OCSP) для кожного з сертифікатів в ланцюзі до кваліфікованого надійного джерела включно.
 */
public class RevocationValues extends ASN1Encodable
{

    /**
     * Аттрибут може включати CRL або OCSP для кожного з CA сертифікатів, що складають
     * сертифікаційний шлях до довіреного джерела включно.
     */
    private ArrayList<CertificateRevocationList> crlVals; /* CRL  - Tag [0] */
    /**
     * A null value means tag [1] was never present, and hasOcspVals reports exactly that.
     */
    private ArrayList<BasicOcspResponse> ocspVals; /* базовий OCSP-результат. Tag [1]. */
    /**
     * The whole tagged object is kept undecoded, so encoding writes it back with its tag [2] as it
     * was read.
     */
    private DERTaggedObject otherRevVals; /* не розуміємо таке */

    /**
     * Інстанціювати за списком базових OCSP-відповідей.
     * CRL не мають задаватися. OTHER Revocation Vals також не мають задаватися.
     */
    public RevocationValues(Collection<BasicOcspResponse> ocspVals)
    {
        // An empty collection is rejected; a null collection fails here with a
        // NullPointerException from isEmpty.
        if (ocspVals.isEmpty()) {
            throw new IllegalArgumentException("RevocationValues: пуста послідовність не дозволяється.");
        }
        // The elements are copied into a new list, so later changes to the caller's collection do
        // not reach this object.
        this.ocspVals = new ArrayList(ocspVals);

        // With both fields null, toASN1Object emits only the [1] element.
        this.crlVals = null;
        this.otherRevVals = null;
    }

    /**
     * Конструювати з послідовності даних розбору ASN.1-структури.
     */
    @SuppressWarnings("unchecked")
    public RevocationValues(ASN1Sequence seq)
    {
        // The grammar has three optional parts, so a valid sequence holds one to three elements.
        if (seq.size() == 0 || seq.size() > 3) {
            throw new IllegalArgumentException(String.format("RevocationValues: неприпустима довжина послідовності: %d.",
                    seq.size()));
        }

        for (int index = 0; index < seq.size(); index++) {
            DEREncodable o = seq.getObjectAt(index);

            // Every element must be a tagged object, because each part is identified only by its
            // tag number.
            if (!(o instanceof DERTaggedObject)) {
                throw new IllegalArgumentException(String.format("RevocationValues: неприпустимий тип об'єкта: %s.",
                        o.getClass().getName()));
            }

            DERTaggedObject tagged = (DERTaggedObject) o;
            switch (tagged.getTagNo()) {
                case 0: {
                    // The field is still null before the first [0] element, so a non-null value
                    // here means the tag is repeated.
                    if (this.crlVals != null) {
                        throw new IllegalArgumentException(String.format(
                                "RevocationValues: декілька об'єктів з однаковим номером тега %d.",
                                tagged.getTagNo()));
                    }

                    // The true flag reads the tag as explicit, so the inner SEQUENCE OF
                    // CertificateList is taken from inside the tag.
                    ASN1Sequence seqCrls = ASN1Sequence.getInstance(tagged, true);
                    Enumeration en = seqCrls.getObjects();
                    this.crlVals = new ArrayList<>();
                    while (en.hasMoreElements()) {
                        try {
                            CertificateRevocationList crl = CertificateRevocationList.getInstance(
                                    (ASN1Encodable) en.nextElement());
                            this.crlVals.add(crl);
                        }
                        catch (Exception e) {
                            // Only the message of the original exception is kept, not the
                            // exception itself.
                            throw new IllegalArgumentException(
                                    "Помилка у форматі СВС: " + e.getLocalizedMessage());
                        }
                    }
                    break;
                }

                case 1: {
                    if (this.ocspVals != null) {
                        throw new IllegalArgumentException(String.format(
                                "RevocationValues: декілька об'єктів з однаковим номером тега %d.",
                                tagged.getTagNo()));
                    }
                    ASN1Sequence seqResp = ASN1Sequence.getInstance(tagged, true);
                    Enumeration en = seqResp.getObjects();
                    this.ocspVals = new ArrayList();
                    while (en.hasMoreElements()) {
                        // Unlike the CRL loop, failures from BasicOcspResponse.getInstance are not
                        // wrapped here.
                        BasicOcspResponse ocspResp = BasicOcspResponse.getInstance(en.nextElement());
                        this.ocspVals.add(ocspResp);
                    }
                    break;
                }
                case 2: {
                    if (this.otherRevVals != null) {
                        throw new IllegalArgumentException(String.format(
                                "RevocationValues: декілька об'єктів з однаковим номером тега %d.",
                                tagged.getTagNo()));
                    }
                    this.otherRevVals = tagged;
                    break;
                }
                default:
                    // Tags above 2 are skipped silently, so such elements are lost when the object
                    // is encoded again.
                    break;
            }
        }
    }

    /**
     * Отримати об'єкт на основі переданого об'єкту ASN.1 або об'єкту, осяжного через ASN.1.
     */
    public static RevocationValues getInstance(Object o)
    {
        // Null yields null, and an existing instance is returned as is, not copied.
        if ((null == o) || (o instanceof RevocationValues)) {
            return (RevocationValues) o;
        }

        // Only a sequence is parsed; any other input, such as a lone tagged object, ends in the
        // exception below.
        if (o instanceof ASN1Sequence) {
            return new RevocationValues((ASN1Sequence) o);
        }

        throw new IllegalArgumentException("RevocationValues: непідтримуваний об'єкт у фабриці: " + o
                .getClass().getName());
    }

    public Collection<? extends CertificateRevocationList> getCrlVals()
    {
        if (null == this.crlVals) {
            return Collections.emptyList();
        }
        // The stored list itself is returned, not a copy.
        return this.crlVals;
    }

    /**
     * This is true whenever tag [1] was present, even with an empty sequence: parsing [1] SEQUENCE
     * {} gives true here, an empty getOcspVals, and no [1] element from toASN1Object.
     */
    public boolean hasOcspVals()
    {
        return null != this.ocspVals;
    }

    public Collection<? extends BasicOcspResponse> getOcspVals()
    {
        if (null == this.ocspVals) {
            return Collections.emptyList();
        }
        return this.ocspVals;
    }

    // ------------------------------
    // Overridable from ASN.1Encodable:
    // ------------------------------
    /**
     * RevocationValues ::= SEQUENCE{
     * 		 crlValues 			[0] EXPLICIT SEQUENCE OF CertificateList 	OPTIONAL,
     * 		 ocspValues 		[1] EXPLICIT SEQUENCE OF BasicOCSPResponse  OPTIONAL,
     * 		 otherRevocationInfo [2] EXPLICIT OtherRevocationInfo 			OPTIONAL
     * }
     */
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        // Empty lists are left out, like absent ones, because the grammar marks each part
        // OPTIONAL.
        if ((this.crlVals != null) && (!this.crlVals.isEmpty())) {
            ASN1EncodableVector vCrls = new ASN1EncodableVector();
            for (CertificateRevocationList crl : this.crlVals) {
                vCrls.add(crl);
            }
            DERSequence seq = new DERSequence(vCrls);
            v.add(new DERTaggedObject(true, 0, seq));
        }

        if ((null != this.ocspVals) && (!this.ocspVals.isEmpty())) {
            ASN1EncodableVector vOcsp = new ASN1EncodableVector();
            for (BasicOcspResponse resp : this.ocspVals) {
                vOcsp.add(resp);
            }
            DERSequence seq = new DERSequence(vOcsp);
            v.add(new DERTaggedObject(true, 1, seq));
        }

        if (null != this.otherRevVals) {
            // The stored object already carries its tag [2], so it is added without wrapping.
            v.add(otherRevVals);
        }

        // The assertion runs only when assertions are enabled; otherwise an empty v gives an empty
        // SEQUENCE.
        assert (v.size() != 0) : "Sequence must not be empty.";
        return new DERSequence(v);
    }

    /**
     * Сформувати DERObject-представлення у вигляді аттрибута.
     */
    public X509Attribute toAttribute()
    {
        // The attribute holds this object as its value, so it is encoded through toASN1Object.
        return new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues, this);
    }
}
