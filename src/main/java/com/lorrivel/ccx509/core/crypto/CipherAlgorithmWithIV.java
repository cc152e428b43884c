/*
 * Extends an algorithm identifier whose parameters must be an octet string holding the IV; both
 * constructors reject any other parameter type and keep the octet string's bytes.
 */
package com.lorrivel.ccx509.core.crypto;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CipherAlgorithmWithIV extends AlgorithmIdentifier {

    /**
     * Bytes taken once from the octet-string parameter at construction.
     */
    private final byte[] iv;

    public CipherAlgorithmWithIV(DERObjectIdentifier objectId, DEREncodable parameters) {
        super(objectId, parameters);
        // A null parameter also fails here, because instanceof is false for null.
        if(!(parameters instanceof ASN1OctetString)) throw new IllegalArgumentException("Неприпустимий тип параметра вектора інінціалізації IV.");
        this.iv = ((ASN1OctetString)parameters).getOctets();
    }

    public CipherAlgorithmWithIV(ASN1Sequence seq) {
        super(seq);
        DEREncodable parameters = getParameters();
        // A parsed sequence may have no parameters, which gets its own message before the type
        // check.
        if(null == parameters) throw new IllegalArgumentException("В параметрах алгоритму має бути присутнім вектор інінціалізації IV.");
        if(!(parameters instanceof ASN1OctetString)) throw new IllegalArgumentException("Неприпустимий тип параметра вектора інінціалізації IV.");
        this.iv = ((ASN1OctetString)parameters).getOctets();
    }
}
