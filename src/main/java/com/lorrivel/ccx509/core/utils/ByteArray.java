package com.lorrivel.ccx509.core.utils;

import java.util.Objects;

import ply.bouncycastle.util.Arrays;

/**
 * Wraps a byte array and compares it by content.
 */
public class ByteArray
{
    final private byte [] value;

    public ByteArray(byte [] value) {
        // The array is kept by reference, so later changes to the caller's array change this value
        // and its equality.
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Returns the actual array of bytes, and not copy.
     * 
     * @return The array of bytes.
     */
    public final byte [] getBytes() { return value; }
    
    /**
     * Equality also holds against a raw byte[] with the same content; a byte[] cannot return the
     * favour, so the relation is not symmetric.
     */
    @Override
    public final boolean equals(Object o) {
        if(null == o) { return false; }
        byte [] right;
        if(o instanceof ByteArray) {
            right = ((ByteArray) o).getBytes();
        } else if(o instanceof byte[]) {
            right = (byte[]) o;
        } else {
            return false;
        }
        return Arrays.areEqual(value, right);
    }

    @Override
    public final int hashCode() {
        return java.util.Arrays.hashCode(value);
    }
    
    /**
     * Checks if one byte array starts with another.
     * 
     * @param left The left source of arrays comparison.
     * @param right The right source of array comparison.
     * @return Whether one byte array starts with another.
     */
    public static boolean startsWith(byte [] left, byte [] right)
    {
        /*
         * Identify the longer and shorter arrays.
         */
        byte [] larger, smaller;
        // Equal lengths take the else branch, so identical arrays compare as a full match.
        if(left.length > right.length) {
            larger = left;
            smaller = right;
        } else {
            larger = right;
            smaller = left;
        }
        // The test is symmetric: it is true when either array is a prefix of the other. An empty
        // array is therefore a prefix of any array.
        for(int index = 0; index < smaller.length; ++index) {
            if(larger[index] != smaller[index]) { return false; }
        }
        return true;
    }
}
