/*
 * Wraps another output stream and counts the bytes written through it, passing each write, flush
 * and close on to the wrapped stream.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/** Class of OutputStream with bytes written counter  */
public class OutputStreamStat extends OutputStream {

  private final OutputStream os;
  private long bytesWritten;

  public OutputStreamStat(OutputStream os) {
    this.os = Objects.requireNonNull(os);
    this.bytesWritten = 0;
  } // OutputStreamStat


  @Override
  public void write(int b) throws IOException {
    os.write(b);
    bytesWritten += 1;
  } // write


  @Override
  public void write(byte[] data, int offset, int len) throws IOException {
    os.write(data, offset, len);
    // The count grows only after the wrapped write returns, so a write that throws is not counted.
    bytesWritten += len;
  } // write


  @Override
  public void write(byte[] data) throws IOException {
    os.write(data);
    bytesWritten += data.length;
  } // write

  @Override
  public void flush() throws IOException {
    os.flush();
  } // flush


  @Override
  public void close() throws IOException {
    os.close();
  } // close

  public long getBytesWritten() {
    return bytesWritten;
  } // getBytesWritten

  /**
   * Returns the count so far and starts again from zero, so after 100 bytes it returns 100 and
   * getBytesWritten then gives 0.
   */
  public long reset() {
    long value = bytesWritten;
    bytesWritten = 0;
    return value;
  } // reset

} // OutputStreamStat
