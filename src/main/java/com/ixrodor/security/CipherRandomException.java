/*
 * Unchecked exception CipherRandom throws when its generator fails the statistical self-test.
 */
package com.ixrodor.security;

public class CipherRandomException extends RuntimeException {

    static final long serialVersionUID = 6739399050106916007L;

    public CipherRandomException() {
        super();
    }

    public CipherRandomException(String msg) {
        super(msg);
    }
}
