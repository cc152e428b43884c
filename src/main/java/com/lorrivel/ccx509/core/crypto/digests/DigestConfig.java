/*
 * Holds a fixed table of size parameters for each supported digest, keyed by OID, and looks
 * entries up by OID or by a name or dotted OID string; the table is filled once in the static
 * initializer and only read afterwards.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;

import java.util.HashMap;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DigestConfig
{
  /**
   * Written only by the static block, so any OID not put there fails in getDigestConfig.
   */
  private static HashMap<ASN1ObjectIdentifier, DigestConfig> digestConfigMap;
  private final ASN1ObjectIdentifier oid;
  private final int blockLength;
  private final int digestValueLength;
  private final int internalStateLength;

  static
  {
    HashMap<ASN1ObjectIdentifier, DigestConfig> map =
        new HashMap<>();
    map.put(CryptoOids.id_gost34311,
        new DigestConfig(
            CryptoOids.id_gost34311,
            256, 256, 256));
    // Constructor order is block, internal state, then digest value, so Kupyna-256 here has a
    // 256-bit block, 512-bit state and 256-bit output; sizes are in bits, as the SHA-1 entry's 160
    // shows.
    map.put(CryptoOids.id_Kupyna256,
        new DigestConfig(
            CryptoOids.id_Kupyna256, 256, 512, 256));
    map.put(CryptoOids.id_Kupyna384,
        new DigestConfig(
            CryptoOids.id_Kupyna384, 512, 1024, 384));
    map.put(CryptoOids.id_Kupyna512,
        new DigestConfig(
            CryptoOids.id_Kupyna512, 512, 1024, 512));

    map.put(CryptoOids.id_sha1,
        new DigestConfig(
            CryptoOids.id_sha1, 512, 512, 160));
    map.put(CryptoOids.id_sha224,
        new DigestConfig(
            CryptoOids.id_sha224, 512, 256, 224));
    map.put(CryptoOids.id_sha256,
        new DigestConfig(
            CryptoOids.id_sha256, 512, 256, 256));
    map.put(CryptoOids.id_sha384,
        new DigestConfig(
            CryptoOids.id_sha384, 1024, 512, 384));
    map.put(CryptoOids.id_sha512,
        new DigestConfig(
            CryptoOids.id_sha512, 1024, 512, 512));

    digestConfigMap = map;
  }

  /**
   * Arguments are not in field order: internalStateLength comes before digestValueLength, so
   * swapping them silently corrupts an entry.
   */
  public DigestConfig(ASN1ObjectIdentifier oid,
      int blockLength,
      int internalStateLength,
      int digestValueLength)
  {
    this.oid = oid;
    this.blockLength = blockLength;
    this.internalStateLength = internalStateLength;
    this.digestValueLength = digestValueLength;
  }

  public ASN1ObjectIdentifier getOid()
  {
    return oid;
  }

  public int getBlockLength()
  {
    return blockLength;
  }

  public int getDigestValueLength()
  {
    return digestValueLength;
  }

  public int getInternalStateLength()
  {
    return internalStateLength;
  }

  public static DigestConfig getDigestConfig(
      ASN1ObjectIdentifier oid)
      throws CCX509UnsupportedAlgorithmException
  {
    DigestConfig digestConfig =
        digestConfigMap.get(oid);
    // An OID missing from the table, including null, yields null from the map and so this
    // exception.
    if (digestConfig == null)
    {
      throw new CCX509UnsupportedAlgorithmException(
          "Непідтримуваний алгоритм дайджеста: "
              + oid);
    }
    return digestConfig;
  }

  public static DigestConfig getDigestConfig(String algName)
      throws CCX509UnsupportedAlgorithmException
  {
    ASN1ObjectIdentifier oid;
    // A string starting with a digit is parsed as a dotted OID such as "1.2.3"; otherwise it is
    // treated as an algorithm name for JCEHelper. An empty string throws from charAt.
    if (Character.isDigit(algName.charAt(0)))
    {
      oid = new ASN1ObjectIdentifier(algName);
    }
    else
    {
      oid = JCEHelper.getDigestOid(algName);
    }
    return getDigestConfig(oid);
  }
}
