/*
 * Models one element of a qcStatements sequence as an OID plus an optional statement-info value,
 * and converts it in both directions. getInstance accepts an existing instance or an ASN.1
 * SEQUENCE of one or two items whose first item is an OID. toASN1Object writes the OID back and
 * adds the info only when it is non-null. The two fields are final and are set only in the
 * constructor.
 */
package com.lorrivel.ccx509.core.certs.qc;

import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Базовий клас для елемента <i>qcStatements</i>.
 * 
 */
public class QcStatement extends ASN1Encodable {
    
    /**
     * Метод-фабрика для створення об'єкта з даних.
     * 
     * @param o DER-представлення об'єкта/виду {@link QcStatement} або об'єкт.
     * 
     * @return null - об'єкт не заданий, в противному випадку - об'єкт QcStatement.
     */

    public static final QcStatement getInstance(Object o) {
        if (null == o)
            return null;
        
        // ---
        
        if (o instanceof QcStatement)
            return (QcStatement)o;
        
        // ---
        
        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence)o;
            // Only sizes 1 and 2 pass. A three-item sequence throws here, and so does an empty
            // one, before index 0 is ever read.
            if (seq.size() < 1 || seq.size() > 2) {
                throw new IllegalArgumentException(
                    String.format("QcStatement: неприпустима довжина SEQUENCE: %d.", seq.size())
                );
            }
            
            DEREncodable statementInfo = null;
            
            // The test is instanceof on the raw element, so a tagged or otherwise wrapped OID is
            // rejected, not unwrapped.
            if (!(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
                throw new IllegalArgumentException(
                    "QcStatement: неприпустимий тип об'єкта поля oid: "+
                        seq.getObjectAt(0).getClass().getName()
                );
            }
            
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)seq.getObjectAt(0);
            // For a one-item sequence statementInfo stays null, which toASN1Object later reads as
            // "absent".
            if (seq.size() > 1) {
                statementInfo = seq.getObjectAt(1);
            }

            return new QcStatement(oid, statementInfo);
        }
        
        // Any input type other than null, QcStatement or ASN1Sequence ends here.
        throw new IllegalArgumentException(
            String.format("QcStatement: непідтримуваний об'єкт у фабриці: %s.", o.getClass().getName())
        );
    }
    
    // ---
    
    private final ASN1ObjectIdentifier oid;
    private final DEREncodable statementInfo;
    
    /**
     * Конструктор.
     * 
     * @param oid ідентифікатор оператора.
     * @param statementInfo вміст, або null.
     */

    public QcStatement(ASN1ObjectIdentifier oid, DEREncodable statementInfo) {
        // A null OID fails at once with NullPointerException. A null statementInfo is allowed and
        // means the statement carries no info.
        this.oid = Objects.requireNonNull(oid);
        this.statementInfo = statementInfo;
    }

    /**
     * @return ідентифікатор оператора для елемента послідовності.
     */
    
    public final ASN1ObjectIdentifier getOid() {
        return oid;
    }

    /**
     * @return вміст елемента або null.
     */
    
    public DEREncodable getStatementInfo() {
        return statementInfo;
    }
    
    @Override
    public String toString() {
        return String.format("oid: %s, statement: %s", oid, statementInfo);
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(oid);
        // Skipping a null info keeps the output a one-item SEQUENCE, so a parsed one-item input
        // encodes back to the same shape.
        if (null != statementInfo)
            v.add(statementInfo);
        
        return new DERSequence(v);
    }
    
}
