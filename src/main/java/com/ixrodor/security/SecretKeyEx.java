/*
 * A secret key that also exposes its raw key bytes.
 */
package com.ixrodor.security;

import javax.crypto.SecretKey;

public interface SecretKeyEx extends SecretKey {
        byte[] getKeyBytes();
}
