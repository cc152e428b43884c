/*
 * Contract for matching, ordering, hashing and keying X.500 names, with interchangeable DER-based
 * and text-based implementations.
 */
package com.lorrivel.ccx509.core.utils;

import javax.security.auth.x500.X500Principal;

public interface X500PrincipalComparator {
    public boolean equals(X500Principal left, X500Principal right);
    public int compareTo(X500Principal left, X500Principal right);
    public int nameHash(X500Principal name);
    public String getNameKey(X500Principal name);
}
