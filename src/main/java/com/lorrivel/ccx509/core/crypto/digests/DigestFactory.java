/*
 * Builds a Hash for an AlgorithmIdentifier by delegating to JCEDigest, letting its
 * CCX509UnsupportedAlgorithmException reach the caller.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DigestFactory
{
  public static Hash getInstance(
      AlgorithmIdentifier digestAlgId)
      throws CCX509UnsupportedAlgorithmException
  {
    JCEDigest digest =
        JCEDigest.getInstance(digestAlgId);

    return digest;
  }
}
