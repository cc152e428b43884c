/*
 * Caches a crypto context together with a SHA-1 digest of the password it was opened with, and
 * hands out the context only for a password that produces the same digest.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;

public class CryptoContextCacheEntry implements ICryptoContextCacheEntry {

  private final ICryptoContext<CCX509Context> context;
  private final byte[] contextPasswordHash;
  private final MessageDigest hash;

  public CryptoContextCacheEntry(ICryptoContext<CCX509Context> aContext, String aPassword) throws NoSuchAlgorithmException {
    // digest resets the instance after each call, so one MessageDigest serves both the constructor
    // and every later check.
    this.hash = MessageDigest.getInstance("SHA-1");
    this.context = aContext;
    // store password sha-1 hash code
    this.contextPasswordHash = hash.digest(aPassword.getBytes());
  }

  @Override
  public Optional<ICryptoContext<CCX509Context>> getContext(String aPassword) {
    // create sha-1 hash code of passed string 
    byte[] passwordHash = hash.digest(aPassword.getBytes());
    // and compare it with stored one
    if (Arrays.equals(contextPasswordHash, passwordHash)) {
      // Because of ofNullable, a matching password with a null wrapped context still yields an
      // empty Optional, just as a mismatch does.
      return Optional.ofNullable(context);
    } else {
      return Optional.empty();      
    }
  }
}
