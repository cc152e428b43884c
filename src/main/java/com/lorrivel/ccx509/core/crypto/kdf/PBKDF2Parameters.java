/*
 * Holds the PKCS#5 PBKDF2 parameters: salt, iteration count, optional key length and PRF
 * algorithm. Instances come either from plain values through the constructors or from an ASN.1
 * sequence through getInstance or the sequence constructor. toASN1Object writes the fields back in
 * the same order, leaving out any that are absent. Accessors convert the ASN.1 wrappers to Java
 * bytes and ints.
 */
package com.lorrivel.ccx509.core.crypto.kdf;

import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Параметри для алгоритму формування ключа на основі пароля для стандарта PKCS#5
 * (PBKDF2).
 */
public class PBKDF2Parameters extends ASN1Encodable {

    protected ASN1OctetString salt;
    protected DERInteger iterationCount;
    /**
     * Null when no key length was given.
     */
    protected DERInteger keyLength;
    protected AlgorithmIdentifier prf;

    /**
     * Спеціальна фабрика для створення необхідного представлення параметрів.
     * @param obj обєкт для створення представлення параметрів
     * @return екземпляр класу.
     * @throws IllegalArgumentException
     */
    public static PBKDF2Parameters getInstance(Object obj) {
        // Null input gives null, not an exception.
        if (null == obj)
            return null;
        // An already decoded instance is returned unchanged.
        if (obj instanceof PBKDF2Parameters)
            return (PBKDF2Parameters) obj;
        if (obj instanceof ASN1Sequence)
            return new PBKDF2Parameters((ASN1Sequence) obj);
        // Any other type is refused. PBKDF2Factory turns this into a checked exception.
        throw new IllegalArgumentException("PBKDF2Parameters: непідтримуваний тип об'єкта у фабриці: " + obj.getClass().getName());
    }

    /**
     * Створити параметри; keyLength <= 0 означає, що довжину ключа не вказано.
     */
    public PBKDF2Parameters(byte[] salt, int iterationCount, int keyLength, AlgorithmIdentifier prf) {
        this.salt = new DEROctetString(salt);
        this.iterationCount = new DERInteger(iterationCount);
        // For example, 32 is stored, while 0 or -5 leave keyLength null, so it is left out of the
        // encoding and getKeyLength returns 0.
        if (keyLength > 0)
            this.keyLength = new DERInteger(keyLength);
        else
            this.keyLength = null;
        this.prf = prf;
    }

    /**
     * Створити параметри без довжини ключа.
     */
    public PBKDF2Parameters(byte[] salt, int iterationCount, AlgorithmIdentifier prf) {
        this(salt, iterationCount, 0, prf);
    }

    /**
     * The expected order is salt, iterationCount, an optional keyLength, then prf. The size check
     * of at least 3 elements ensures the first three nextElement calls succeed.
     */
    public PBKDF2Parameters(ASN1Sequence seq) {
        if (seq.size() < 3)
            throw new IllegalArgumentException("Неприпустимий формат параметрів PBKDF2.");
        Enumeration en = seq.getObjects();
        Object o = en.nextElement();
        if (!(o instanceof ASN1OctetString)) {
            throw new IllegalArgumentException("PBKDF2Parameteres: неприпустимий тип параметра salt.");
        }
        salt = (ASN1OctetString) o;
        o = en.nextElement();
        if (!(o instanceof DERInteger))
            throw new IllegalArgumentException("PBKDF2Parameteres: неприпустимий тип параметра iterationCount.");
        iterationCount = (DERInteger) o;
        // The count is read as a positive magnitude, so an encoded 0 is rejected here.
        if (iterationCount.getPositiveValue().intValue() < 1)
            throw new IllegalArgumentException("PBKDF2Parameteres: значення параметра iterationCount не може бути меншим 1.");

        // The third element decides the layout. For [salt, 10000, 32, algId], 32 becomes keyLength
        // and a fourth element is required for prf. For [salt, 10000, algId], keyLength stays null
        // and the third element is parsed as prf.
        o = en.nextElement();
        // є параметр keyLength ?
        if (o instanceof DERInteger) {
        	keyLength = (DERInteger)o;
        	if (!en.hasMoreElements())
                throw new IllegalArgumentException("Неприпустимий формат параметрів PBKDF2: відсутній параметр 'prf'.");
        	o = en.nextElement();
        }
    	try {
	    	// A parse failure is rethrown with a prf-specific message, keeping the original as the
	    	// cause.
	    	prf = AlgorithmIdentifier.getInstance(o);
        }
        catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("PBKDF2Parameteres: неприпустимий формат параметра 'prf'.", ex);
        }
    }

    /**
     * Отримати параметр salt.
     */
    public byte[] getSalt() {
        return salt.getOctets();
    }

    /**
     * Отримати значення для параметра iterationCount.
     */
    public int getIterationCount() {
        return iterationCount.getPositiveValue().intValue();
    }

    /**
     * Отримати значення параметра keyLength. Може повертати 0, якщо параметр не
     * вказано.
     */
    public int getKeyLength() {
        // 0 means the key length was not given.
        if (null == keyLength)
            return 0;
        return keyLength.getPositiveValue().intValue();
    }

    /**
     * Отримати параметри алгоритму використовуваного для перетворення пароля.
     */
    public AlgorithmIdentifier getPrf() {
        return prf;
    }

    /**
     * Отримати представлення у ASN.1
     */
    @Override
    public DERObject toASN1Object() {
        // The fields are added in the same order the sequence constructor reads them. With prf
        // set, decoding this output restores the same fields.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(salt);
        v.add(iterationCount);
        if (null != keyLength) {
            v.add(keyLength);
        }
        if (null != prf)
            v.add(prf);
        return new DERSequence(v);
    }

}
