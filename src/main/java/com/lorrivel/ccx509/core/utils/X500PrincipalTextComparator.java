/*
 * Equality compares the string forms ignoring case, matching nameHash and getNameKey, which both
 * upper-case the string. Ordering still uses DER bytes.
 */
package com.lorrivel.ccx509.core.utils;

import javax.security.auth.x500.X500Principal;

public class X500PrincipalTextComparator implements X500PrincipalComparator {

    @Override
    public boolean equals(X500Principal left, X500Principal right) {
        String leftIssuerStr = left.toString();
        String rightIssuerStr = right.toString();
        // Two names whose strings differ only in case are equal here, yet compareTo can still
        // return nonzero for them.
        return leftIssuerStr.equalsIgnoreCase(rightIssuerStr);
    }

    @Override
    public int compareTo(X500Principal left, X500Principal right) {
        byte[] leftBytes = left.getEncoded();
        byte[] rightBytes = right.getEncoded();
        // Length decides first; equal lengths fall through to an unsigned byte-by-byte comparison.
        if (leftBytes.length != rightBytes.length) {
            return leftBytes.length - rightBytes.length; 
        }
        for (int i = 0; i < leftBytes.length; ++i) {
            if (leftBytes[i] != rightBytes[i]) {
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
