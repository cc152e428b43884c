/*
 * Holds a raw DSTU 7624 key of 16, 32 or 64 bytes that can be wiped. Accessors return copies or
 * sizes and throw IllegalStateException once destroy has run. Equality and hashing follow the key
 * bytes.
 */
package com.lorrivel.ccx509.core.crypto.ciphers;

import com.ixrodor.security.SecretKeyEx;

import java.util.Arrays;
import java.util.Objects;

import javax.security.auth.Destroyable;

public class Dstu7624SecretKey implements SecretKeyEx, Destroyable {

    private static final long serialVersionUID = 5493960243207991883L;

    /**
     * A null value here is the destroyed state, and isDestroyed tests for exactly that.
     */
    private byte[] keyValue;

    public Dstu7624SecretKey(byte[] keyBytes) {

        // The caller's array is kept as it is, not copied, so destroy later zeroes that same
        // array. A null array is rejected before the length check runs.
        this.keyValue = Objects.requireNonNull(keyBytes);

        if (keyBytes.length != 16 && keyBytes.length != 32 && keyBytes.length != 64) {
            throw new IllegalArgumentException(String.format("Неприпустима довжина ключа для алгоритму '%s'.", "Калина"));
        }
    }

    @Override
    public String getAlgorithm() {
        return "Калина";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return getKeyBytes();
    }

    @Override
    public byte[] getKeyBytes() {
        assertNotDestroyed();
        // A fresh copy is returned, so callers cannot alter the stored key, and getEncoded hands
        // out the same copy.
        byte[] keyCopy = new byte[keyValue.length];
        System.arraycopy(keyValue, 0, keyCopy, 0, keyValue.length);
        return keyCopy;
    }

    public int bitLength() {
        assertNotDestroyed();
        return keyValue.length * 8;
    }

    public int length() {
        assertNotDestroyed();
        return keyValue.length;
    }

    private void assertNotDestroyed() {
        if (isDestroyed()) {
            throw new IllegalStateException("Значення ключа було знищено і наразі недоступно.");
        }
    }

    @Override
    public void destroy() {
        // A second call does nothing. The bytes are zeroed before the reference is dropped, so the
        // old array holds no key.
        if (!isDestroyed()) {
            Arrays.fill(this.keyValue, (byte) 0);
            this.keyValue = null;
        }
    }

    @Override
    public boolean isDestroyed() {
        return null == this.keyValue;
    }

    /**
     * Two keys compare by their bytes. Two destroyed keys are equal, since both arrays are null.
     * hashCode follows the bytes.
     */
    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        } else if (!(o instanceof Dstu7624SecretKey)) {
            return false;
        } else {
            Dstu7624SecretKey other = (Dstu7624SecretKey) o;
            if (!Arrays.equals(this.keyValue, other.keyValue)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // After destroy this hashes a null array and gives 0, which agrees with equals treating
        // two destroyed keys as equal.
        return Arrays.hashCode(keyValue);
    }
}
