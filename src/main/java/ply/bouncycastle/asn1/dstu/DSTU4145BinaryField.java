/*
 * Wraps a binary-field polynomial (degree m and exponents k3, k2, k1) as an ASN.1 object. It can
 * be built from integers, from an existing field, or decoded from a sequence, and it can be
 * written back out. Decoding reads SEQUENCE { m, k3 } for a trinomial or SEQUENCE { m, SEQUENCE {
 * k1, k2, k3 } } otherwise, and toASN1Object writes the same two shapes. Every constructor fixes a
 * hash from the four values, and hashCode and equals both agree with it.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;

import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

public class DSTU4145BinaryField extends ASN1Encodable {

    /**
     * Only the two integer constructors read this flag when they build the field; the decoding
     * constructor always asks for verification.
     */
    public static boolean verify_parameters = false;

    private final DSTUField field;
    /**
     * Computed once as ((m*31+k3)*31+k2)*31+k1; for m=163, k3=7, k2=6, k1=3 the steps give 5060,
     * then 156866, then 4862849.
     */
    private final int hashValue;

    public DSTU4145BinaryField(int m, int k3, int k2, int k1) {
        try {
            field = new DSTUField(m, k3, k2, k1, verify_parameters);
            int hash = m;
            hash = (hash * 31) + k3;
            hash = (hash * 31) + k2;
            hash = (hash * 31) + k1;
            hashValue = hash;
        } catch (DSTUInvalidPolyException e) {
            // A polynomial rejected by the field is reported as IllegalArgumentException, with the
            // original exception kept as the cause.
            throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Trinomial form: k2 and k1 are zero, so the hash matches a four-argument build with zeros.
     */
    public DSTU4145BinaryField(int m, int k3) {
        try {
            field = new DSTUField(m, k3, 0, 0, verify_parameters);
            int hash = m;
            hash = (hash * 31) + k3;
            hash = (hash * 31) + 0;
            hash = (hash * 31) + 0;
            hashValue = hash;
        } catch (DSTUInvalidPolyException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Nothing is validated here; the given field is kept as is and its getters feed the hash.
     */
    public DSTU4145BinaryField(DSTUField dstuField) {
        field = dstuField;
        int hash = dstuField.getM();
        hash = (hash * 31) + dstuField.getK3();
        hash = (hash * 31) + dstuField.getK2();
        hash = (hash * 31) + dstuField.getK1();
        hashValue = hash;
    }

    public DSTU4145BinaryField(ASN1Sequence seq) {
        int m, k1, k2, k3;

        Enumeration params = seq.getObjects();

        try {
            m = ((DERInteger) params.nextElement()).getPositiveValue().intValue();

            DERObject nextObj = (DERObject) params.nextElement();
            if (nextObj instanceof ASN1Sequence) {
                // The nested sequence stores k1 first and k3 last, the reverse of the constructor
                // argument order.
                ASN1Sequence k_seq = (ASN1Sequence) nextObj;
                Enumeration k_e = k_seq.getObjects();
                k1 = ((DERInteger) k_e.nextElement()).getPositiveValue().intValue();
                k2 = ((DERInteger) k_e.nextElement()).getPositiveValue().intValue();
                k3 = ((DERInteger) k_e.nextElement()).getPositiveValue().intValue();
            } else {
                k3 = ((DERInteger) nextObj).getPositiveValue().intValue();
                k2 = 0;
                k1 = 0;
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Помилка у форматі полінома.");
        }

        try {
            // Decoded values are always verified, whatever verify_parameters holds.
            field = new DSTUField(m, k3, k2, k1, true);
            int hash = m;
        hash = (hash * 31) + k3;
        hash = (hash * 31) + k2;
        hash = (hash * 31) + k1;
        hashValue = hash;
        } catch (DSTUInvalidPolyException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        }
    }

    public int getM() {
        return field.getM();
    }

    public int getL() {
        return field.getK3();
    }

    public int getJ() {
        return field.getK2();
    }

    public int getK() {
        return field.getK1();
    }

    public DSTUField getField() {
        return field;
    }

    public DERObject toASN1Object() {
        final ASN1EncodableVector vector = new ASN1EncodableVector();

        final int m = field.getM();
        final int k3 = field.getK3();
        final int k2 = field.getK2();
        final int k1 = field.getK1();

        vector.add(new DERInteger(m));

        // A field with k1 and k2 both zero is written in the short trinomial form, which the
        // decoding constructor reads back to the same values.
        if (0 == k1 && 0 == k2) {
            vector.add(new DERInteger(k3));
        } else {
            final ASN1EncodableVector k_vector = new ASN1EncodableVector();
            k_vector.add(new DERInteger(k1));
            k_vector.add(new DERInteger(k2));
            k_vector.add(new DERInteger(k3));
            vector.add(new DERSequence(k_vector));
        }

        return new DERSequence(vector);
    }

    public int hashCode() {
        return hashValue;
    }

    /**
     * Compares the same four values the hash is built from, so objects that are equal share a hash
     * code.
     */
    public boolean equals(Object o) {
        if (null == o || !(o instanceof DSTU4145BinaryField)) return false;

        DSTU4145BinaryField b = (DSTU4145BinaryField) o;

        if (!(getM() == b.getM() && getL() == b.getL()
                && getJ() == b.getJ() && getK() == b.getK())) {
            return false;
        }

        return true;
    }
}
