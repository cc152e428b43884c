/*
 * Holds DSTU 4145 curve domain parameters taken from an X.509 algorithm identifier, together with
 * a GOST 28147 S-box. getInstance is the only way to build one. It reads the field, coefficients,
 * base point, order and S-box, derives the cofactor from A, and fills in a default S-box when none
 * is present. equals compares every field, and it also accepts an AlgorithmIdentifier by parsing
 * it first.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;

import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class ECDHParameters {
    private final DSTUField FR;
    private final int a;
    private final BigInteger b;
    private final DSTUPoint G;
    private final BigInteger n;
    private final int h;  // 1 if a = 1, 4 if a = 0
    private final G28147Sblock sbox;

    public static ECDHParameters getInstance(AlgorithmIdentifier algId) {
        final DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);
        final DSTUSignParams sigParams = dstuAlgId.get_parameters();
        final DSTUField FR = sigParams.getField();
        final int a = sigParams.getA().intValue();
        final BigInteger b = sigParams.getB();
        final DSTUPoint G = sigParams.getBasePoint(false);
        final BigInteger n = sigParams.getBasePointOrder();
        // Only A = 0 or A = 1 is accepted, and any other value throws IllegalArgumentException. So
        // every instance holds one of the two cofactor values.
        int h;
        if (a == 1)
            h = 1;
        else if (a == 0)
            h = 4;
        else
            throw new IllegalArgumentException(String.format("Параметр А має неприпустиме значення %d.", a));
        G28147Sblock sbox = sigParams.getSblock();
        // A missing S-box becomes a default-constructed G28147Sblock, so sbox is never null, which
        // equals relies on.
        if (null == sbox)
            sbox = new G28147Sblock();
        return new ECDHParameters(FR, a, b, G, n, h, sbox);
    }

    private ECDHParameters(DSTUField FR, int a, BigInteger b, DSTUPoint G, BigInteger n, int h, G28147Sblock sbox) {
        this.FR = FR;
        this.a = a;
        this.b = b;
        this.G = G;
        this.n = n;
        this.h = h;
        this.sbox = sbox;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        else if (o instanceof ECDHParameters) {
            final ECDHParameters right = (ECDHParameters) o;
            // Fields are checked one by one, and the first difference returns false.
            if (!FR.equals(right.FR))
                return false;
            if (a != right.a)
                return false;
            if (!b.equals(right.b))
                return false;
            if (!G.equals(right.G))
                return false;
            if (!n.equals(right.n))
                return false;
            if (h != right.h)
                return false;
            if (!sbox.equals(right.sbox))
                return false;
            else
                return true;
        } else if (o instanceof AlgorithmIdentifier) {
            // An AlgorithmIdentifier is parsed through getInstance and then compared field by
            // field. A coefficient A other than 0 or 1 makes this throw IllegalArgumentException
            // instead of returning false.
            final ECDHParameters right = getInstance((AlgorithmIdentifier) o);
            return this.equals(right);
        } else {
            return false;
        }
    }
}
