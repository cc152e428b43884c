/*
 * Wraps a DSTUField built from a field width and polynomial exponents, turning
 * DSTUInvalidPolyException into IllegalArgumentException so callers face only an unchecked error.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;

public class DSTU4145BinaryField {

    protected DSTUField f;

    public DSTU4145BinaryField(int fieldWidth, int k3, int k2, int k1) {
        try {
            f = new DSTUField(fieldWidth, k3, k2, k1, true);
        } catch (DSTUInvalidPolyException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public DSTU4145BinaryField(int fieldWidth, int k3) {
        try {
            // The trinomial form passes zero for k2 and k1, so width 163 with k3 7 becomes the
            // same call as (163, 7, 0, 0).
            f = new DSTUField(fieldWidth, k3, 0, 0, true);
        } catch (DSTUInvalidPolyException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public DSTU4145BinaryField(DSTUField f) {
        this.f = f;
    }

    public boolean is_trinomial() {
        return f.is_trinomial();
    }

    public DSTUField get_field() {
        return f;
    }

}
