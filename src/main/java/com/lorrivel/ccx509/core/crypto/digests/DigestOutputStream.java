package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.io.OutputStream;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Потік, що передає всі записані в нього байти в обчислення геша.
 */
public class DigestOutputStream
    extends OutputStream
{
  private final Hash digest;

  public DigestOutputStream(Hash digest)
  {
    // The digest is shared rather than copied, so other users of it see the same state.
    this.digest = digest;
  }

  public DigestOutputStream(AlgorithmIdentifier digestAlgId)
      throws CCX509UnsupportedAlgorithmException
  {
    this(DigestFactory.getInstance(digestAlgId));
  }

  @Override
  public void write(int b)
  {
    // Only the low 8 bits of b are hashed, as the OutputStream contract specifies.
    digest.update((byte) b);
  }

  @Override
  public void write(byte[] b, int off, int len)
  {
    digest.update(b, off, len);
  }

  public void reset()
  {
    digest.reset();
  }

  /**
   * Завершує обчислення і повертає значення геша; після цього обчислення починається спочатку.
   */
  public byte[] doFinal()
  {
    return digest.doFinal();
  }

  /**
   * Те саме, що {@link #doFinal()}.
   */
  public byte[] getDigestValue()
  {
    // Because doFinal() restarts the calculation, a second call returns the hash of no data.
    return doFinal();
  }
}
