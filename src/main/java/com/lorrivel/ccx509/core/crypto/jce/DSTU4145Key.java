/*
 * Marker interface tying DSTU 4145 key types to java.security.Key.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import java.security.Key;

public interface DSTU4145Key extends Key {
}
