/*
 * Maps the three supported DSTU 7564 digest sizes to their bit length, algorithm name and OID, and
 * getInstance goes the other way, from a bit length to a constant.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.core.crypto.CryptoOids;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public enum DSTU7564DigestLength
{
  KUPYNA256,
  KUPYNA384,
  KUPYNA512;

  public int getBitLength()
  {
    if (this == KUPYNA256)
    {
      return 256;
    }
    if (this == KUPYNA384)
    {
      return 384;
    }
    if (this == KUPYNA512)
    {
      return 512;
    }
    throw new IllegalStateException(
        "Unknown enum value: " + this);
  }

  /**
   * Only the exact values 256, 384 and 512 are accepted; anything else, such as 224 or 0, throws
   * IllegalArgumentException.
   */
  public static DSTU7564DigestLength getInstance(
      int digestBitLength)
  {
    if (digestBitLength == 256)
    {
      return KUPYNA256;
    }
    else if (digestBitLength == 384)
    {
      return KUPYNA384;
    }
    else if (digestBitLength == 512)
    {
      return KUPYNA512;
    }
    throw new IllegalArgumentException(
        "Непідтримувана довжина геша ДСТУ-7564: "
            + digestBitLength);
  }

  public String getAlgName()
  {
    switch (this)
    {
    case KUPYNA256:
      return "DSTU7564-256";
    case KUPYNA384:
      return "DSTU7564-384";
    case KUPYNA512:
      return "DSTU7564-512";
    // Unreachable with the three current constants; a constant added without a case here fails
    // only at run time, not at compile time.
    default:
      throw new IllegalStateException(
          "Непідтримувана довжина геша.");
    }
  }

  public ASN1ObjectIdentifier getOid()
  {
    switch (this)
    {
    case KUPYNA256:
      return CryptoOids.id_Kupyna256;
    case KUPYNA384:
      return CryptoOids.id_Kupyna384;
    case KUPYNA512:
      return CryptoOids.id_Kupyna512;
    default:
      throw new IllegalStateException(
          "Непідтримувана довжина геша.");
    }
  }

}
