/*
 * Holds the list of QC type object identifiers from an id-etsi-qcs-QcType statement and answers
 * whether a given type is present. getInstance builds an instance from a decoded ASN.1 sequence
 * and checks that every element is an object identifier. The constructors copy the supplied
 * collection into an unmodifiable list, so later changes to the caller's collection do not reach
 * the object. Queries compare the dotted-string forms of the stored identifiers, and toASN1Object
 * re-encodes them as a DER sequence in stored order.
 */
package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.cert.qc.QcType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Вміст <i>QCStatement</i> з ідентифікатором <i>id-etsi-qcs-QcType</i> (ETSI EN 319 412-5, 4.2.3).
 * 
 * <pre>
 * QcType ::= SEQUENCE OF OBJECT IDENTIFIER (id-etsi-qct-esign | id-etsi-qct-eseal | id-etsi-qct-web, ...)
 * </pre>
 */
public class EtsiQcsQcType extends ASN1Encodable implements QcType {

    /**
     * Метод-фабрика.
     * 
     * @param o {@link EtsiQcsQcType} або {@link ASN1Sequence} ідентифікаторів.
     * 
     * @return об'єкт або null, якщо o дорівнює null.
     */
    public static EtsiQcsQcType getInstance(Object o) {
        // A null argument gives null, and an existing instance is returned as is rather than
        // rebuilt.
        if (null == o || o instanceof EtsiQcsQcType)
            return (EtsiQcsQcType)o;

        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence)o;
            ArrayList<ASN1ObjectIdentifier> types = new ArrayList<>();
            for (int index = 0; index < seq.size(); index++) {
                // One element that is not an object identifier rejects the whole sequence, so a
                // partly valid QcType never yields an object; an empty sequence passes and gives
                // an object with no types.
                if (!(seq.getObjectAt(index) instanceof ASN1ObjectIdentifier)) {
                    throw new IllegalArgumentException(
                        "QcType: неприпустимий тип елемента: " + seq.getObjectAt(index).getClass().getName()
                    );
                }
                types.add((ASN1ObjectIdentifier)seq.getObjectAt(index));
            }
            return new EtsiQcsQcType(types);
        }

        throw new IllegalArgumentException(
            String.format("QcType: непідтримуваний об'єкт у фабриці: %s.", o.getClass().getName())
        );
    }

    // ---

    private final List<ASN1ObjectIdentifier> qcTypes;

    /**
     * The check runs before singletonList, which would otherwise accept a null element.
     */
    public EtsiQcsQcType(ASN1ObjectIdentifier qcType) {
        this(Collections.singletonList(Objects.requireNonNull(qcType)));
    }

    public EtsiQcsQcType(Collection<? extends ASN1ObjectIdentifier> qcTypes) {
        // A null collection fails in the ArrayList constructor; null elements are not rejected
        // here.
        this.qcTypes = Collections.unmodifiableList(new ArrayList<>(qcTypes));
    }

    @Override
    public boolean esignEnabled() {
        return enabled(ESIGN);
    }

    @Override
    public boolean esealEnabled() {
        return enabled(ESEAL);
    }

    @Override
    public boolean webEnabled() {
        return enabled(WEB);
    }

    @Override
    public boolean enabled(String qcType_qualifierId) {
        for (ASN1ObjectIdentifier oid : qcTypes) {
            if (oid.getId().equals(qcType_qualifierId))
                return true;
        }
        return false;
    }

    @Override
    public Collection<String> getTypes() {
        // A new mutable list is built on each call, so a caller may change it without affecting
        // this object.
        ArrayList<String> types = new ArrayList<>();
        for (ASN1ObjectIdentifier oid : qcTypes) {
            types.add(oid.getId());
        }
        return types;
    }

    @Override
    public String toString() {
        return getTypes().toString();
    }

    @Override
    public DERObject toASN1Object() {
        // Elements are added in the stored order, so an instance made by getInstance encodes back
        // to the same sequence it was read from.
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1ObjectIdentifier oid : qcTypes) {
            v.add(oid);
        }
        return new DERSequence(v);
    }
}
