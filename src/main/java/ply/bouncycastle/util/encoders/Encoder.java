/*
 * Contract for encoding or decoding a byte range, or a whole String, into an OutputStream; each
 * call returns an int and may throw IOException.
 */
package ply.bouncycastle.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
    public int encode(byte[] data, int off, int length, OutputStream out)
        throws IOException;

    public int decode(byte[] data, int off, int length, OutputStream out)
        throws IOException;

    public int decode(String data, OutputStream out)
        throws IOException;
}
