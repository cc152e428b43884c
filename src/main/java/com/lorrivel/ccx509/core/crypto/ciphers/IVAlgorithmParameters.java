package com.lorrivel.ccx509.core.crypto.ciphers;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;

import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Курсор на SEQUENCE (OCTET STRING (IV)) OPTIONAL.
 *
 */
@SuppressWarnings("serial")
public class IVAlgorithmParameters extends ASN1Encodable {

    /** Вектор инициализации. */
    private final byte[] iv;

    /**
     * Создание экземпляра из заданного объекта.
     *
     * @param o
     *        Задан. Если <code>null</code>, возвращается <code>null</code>.
     * @return Новый экземпляр или тот, который указан в заданном
     *         объекте.
     */
    public static IVAlgorithmParameters getInstance(final Object o) {
        // Null passes through as null, which lets an absent optional parameters field map to no
        // object.
        if (null == o) {
            return null;
        }

        // An existing instance is returned as is, not copied.
        if (o instanceof IVAlgorithmParameters) {
            return (IVAlgorithmParameters) o;
        }

        if (o instanceof ASN1Sequence) {
            final ASN1Sequence seq = (ASN1Sequence) o;
            // An empty SEQUENCE is rejected; elements after the first are ignored.
            if (seq.size() < 1) {
                throw new IllegalArgumentException("Відсутній об'єкти в SEQUENCE.");
            }
            final DEREncodable derEnc = seq.getObjectAt(0);
            if (!(derEnc instanceof ASN1OctetString)) {
                throw new IllegalArgumentException(
                        "Неприпустимий тип параметра IV: " + derEnc.getClass().getName());
            }
            // The IV length is not checked here; any OCTET STRING length is accepted.
            return new IVAlgorithmParameters(
                    ((ASN1OctetString) derEnc).getOctets());
        }

        throw new IllegalArgumentException(
                "Непідтримуваний об'єкт у фабриці: "
                        + o.getClass().getName());
    }
    
    /**
     * Генерация экземпляра со случайным вектором.
     * 
     * @param byteLength
     *        Размер вектора.
     * 
     * @return Новый экземпляр.
     */
    public static IVAlgorithmParameters generateRandom(final int byteLength) {
        // A negative byteLength throws NegativeArraySizeException from the array allocation.
        final byte[] iv = new byte[byteLength];

        final DSTUSecureRandom rnd = new DSTUSecureRandom();
        rnd.nextBytes(iv);

        return new IVAlgorithmParameters(iv);
    }

    /**
     * Создание параметра алгоритма.
     * 
     * @param iv
     *        Вектор инициализации.
     */
    public IVAlgorithmParameters(final byte[] iv) {
        // Заполним значения параметров.
        this.iv = Objects.requireNonNull(iv);
    }

    /**
     * Возврат вектора инициализации.
     * 
     * @return Вектор инициализации.
     */
    public byte[] getIV() {
        // The internal array is returned, not a copy, so changes by the caller alter this object.
        return this.iv;
    }

    @Override
    public DERObject toASN1Object() {
        // Encodes back as SEQUENCE { OCTET STRING iv }, the same shape getInstance accepts.
        final DERSequence seq = new DERSequence(new DEROctetString(iv));
        return seq;
    }
    
    @Override
    public String toString() {
        return "iv=" + DSTUUtils.toHex(iv);
    }
}
