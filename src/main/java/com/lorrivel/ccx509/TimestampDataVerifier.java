/*
 * Accepts data in chunks through update, then gives a boolean result from verify.
 */
package com.lorrivel.ccx509;

public interface TimestampDataVerifier {
    void update(byte[] data, int offset, int length);
    
    void update(byte[] data);

    boolean verify();
}
