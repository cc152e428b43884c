/*
 * Equality is delegated to X500Principal.equals. Ordering compares DER encodings. Hash and key
 * come from the upper-cased string form of the name.
 */
package com.lorrivel.ccx509.core.utils;

import javax.security.auth.x500.X500Principal;

public class X500PrincipalDerComparator implements X500PrincipalComparator {

    @Override
    public boolean equals(X500Principal left, X500Principal right) {
        return left.equals(right);
    }

    @Override
    public int compareTo(X500Principal left, X500Principal right) {
        byte[] leftBytes = left.getEncoded();
        byte[] rightBytes = right.getEncoded();
        if (leftBytes.length != rightBytes.length) {
            // A shorter encoding sorts first, e.g. lengths 10 and 12 give -2.
            return leftBytes.length - rightBytes.length; 
        }
        for (int i = 0; i < leftBytes.length; ++i) {
            if (leftBytes[i] != rightBytes[i]) {
                // Bytes are compared unsigned, so 0x80 sorts after 0x7F.
                return (leftBytes[i] & 0xFF) - (rightBytes[i] & 0xFF);
            }
        }
        return 0;
    }

    @Override
    public int nameHash(X500Principal name) {
        return name.toString().toUpperCase().hashCode();
    }

    @Override
    public String getNameKey(X500Principal name) {
        return name.toString().toUpperCase();
    }

}
