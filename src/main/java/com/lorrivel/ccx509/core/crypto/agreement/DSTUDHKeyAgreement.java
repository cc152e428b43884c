/*
 * Contract for DSTU 4145 key agreement: call init with the local private key first.
 * generate_secret_key then derives a wrapping key from a peer public key, a wrap algorithm OID and
 * user keying material.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.ixrodor.security.SecretKeyEx;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface DSTUDHKeyAgreement {
    void init(PrivateKey pri_key) throws InvalidKeyException;

    SecretKeyEx generate_secret_key(PublicKey pub_key, ASN1ObjectIdentifier wrap_oid, byte[] ukm) throws InvalidKeyException, IllegalArgumentException, CCX509UnsupportedAlgorithmException;
}
