/*
 * Computes message digests of one input stream by handing the stored stream and the encoded
 * algorithm identifiers to MessageDigestGenerator, and turns any CCX509Exception into an
 * IOException with the same message and cause.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.MessageDigestGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**  The MessageDigestFunction implementation. The instance of the
 *   MessageDigestFunction interface. */
public class MessageDigestFunctionImpl implements MessageDigestFunction {

  private     InputStream       dataStream;

  /** Constructor
   *
   * @param is - inputStream */
  public MessageDigestFunctionImpl(InputStream is) {
    // A null stream is rejected here, so both digest methods can pass dataStream on without
    // checking it.
    if (is == null)
      throw new NullPointerException("is");
    this.dataStream = is;
  } // MessageDigestFunctionImpl


  @Override
  public final byte[] digest(final byte[] algIdBytes) throws IOException {
    try {
      return MessageDigestGenerator.createDigest(algIdBytes, dataStream);
    } catch (CCX509Exception e) {
      throw new IOException(e.getLocalizedMessage(), e);
    }
  } // digest


  @Override
  public Collection<byte[]>
      digest(Collection<byte[]> encodedAlgIds) throws IOException {
    try {
      // Only the values of the result of createDigest are kept; its keys are dropped.
      return MessageDigestGenerator.createDigest(encodedAlgIds,
              dataStream).values();
    } catch (CCX509Exception e) {
      throw new IOException(e.getLocalizedMessage(), e);
    }
  } // digest

} // MessageDigestFunctionImpl class
