/*
 * Stream-hashing helpers: one feeds a single Hash, the other hands an algorithm list to
 * HashEngineSet and returns its DigestInfo results.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class DigestUtils
{
  public static final int DIGEST_BUFFER_SIZE =
      16 * 1024;

  private DigestUtils()
  {
    // utility class
  }

  public static byte[] digestStream(InputStream is,
      Hash digest) throws IOException
  {
    byte[] buffer = new byte[DIGEST_BUFFER_SIZE];

    // Reads 16 KiB chunks until read returns -1; a zero-byte read is skipped rather than taken as
    // the end. The stream is left open.
    for (;;)
    {
      int bytesRead = is.read(buffer);

      if (bytesRead < 0)
      {
        break;
      }
      else if (bytesRead > 0)
      {
        digest.update(buffer, 0, bytesRead);
      }
    }

    return digest.doFinal();
  }

  public static Collection<DigestInfo> multiAlgStreamDigest(
      InputStream is,
      Collection<AlgorithmIdentifier> digestAlgIdList)
      throws CCX509UnsupportedAlgorithmException,
      IOException
  {
    // Construction, update and doFinal must run in this order; the stream is read through a single
    // update call.
    HashEngineSet mdSet =
        new HashEngineSet(digestAlgIdList);
    mdSet.update(is);
    Collection<DigestInfo> digestValues =
        mdSet.doFinal();

    return digestValues;
  }
}
