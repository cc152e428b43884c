/*
 * Checks data against an expected digest: the constructor picks the algorithm through
 * DigestFactory, update calls feed the data, and verify finishes the digest and compares.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.util.Arrays;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;

/**
 * Реализация алгоритма вычисления дайджеста
 * некоторых данных.
 */
public class DigestVerifierImpl implements HashVerifier
{
  private Digest hasher;
  private byte[] orgHashValue;

  public DigestVerifierImpl(
      AlgorithmIdentifier hashAlgId,
      byte[] hashValue)
      throws CCX509UnsupportedAlgorithmException
  {
    if (null == hashAlgId)
      throw new NullPointerException();
    if (null == hashValue)
      throw new NullPointerException();

    // The array is kept by reference, so changing it before verify changes the expected value.
    orgHashValue = hashValue;

    hasher =
        DigestFactory.getInstance(hashAlgId);
  }

  @Override
  public void update(byte[] data, int offset,
      int length)
  {
    hasher.update(data, offset, length);
  }

  @Override
  public void update(byte[] data)
  {
    hasher.update(data, 0, data.length);
  }

  @Override
  public boolean verify()
  {
    byte[] calculatedHashValue =
        new byte[hasher.getDigestSize()];
    hasher.doFinal(calculatedHashValue, 0);

    // Arrays.equals also compares lengths, so a stored value whose size differs from the digest
    // output gives false.
    return (Arrays.equals(orgHashValue,
        calculatedHashValue));
  }
}
