/*
 * Reads little-endian integers of 1, 2, 4 and 8 bytes from a stream, building each wider value
 * from narrower reads and turning end of stream into an EOFException.
 */
package ua.lorrivel.scm.cont;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class IOHelper {
    public final static byte read_byte(final InputStream is) throws IOException {
        final int value = is.read();
        if (value == -1) {
            throw new EOFException("попытка чтения после конца файла (файл повреждён?)");
        }

        // The cast keeps the low 8 bits, so 0xFF returns as -1.
        return (byte)value;
    }

    public final static short read_short(final InputStream is) throws IOException {
        final int b1 = read_byte(is);
        final int b2 = read_byte(is);

        // Each byte is sign-extended when widened to int, so the masks drop those extra bits;
        // bytes 0x34 then 0x12 give 0x1234.
        final int n = (b2 << 8) & 0x0000ff00 | (b1 & 0x000000ff);
        return (short)n;
    }

    public final static int read_int(final InputStream is) throws IOException {
        final int b1 = read_byte(is);
        final int b2 = read_byte(is);
        final int b3 = read_byte(is);
        final int b4 = read_byte(is);

        final int n = (b4 << 24) & 0xff000000 | (b3 << 16) & 0x00ff0000 | (b2 << 8) & 0x0000ff00 | (b1 & 0x000000ff);
        return n;
    }

    public final static long read_long(final InputStream is) throws IOException {
        final int i1 = read_int(is);
        final int i2 = read_int(is);

        // The first int is the low half; masking with 0xffffffffL stops a negative i1 from filling
        // the high 32 bits with ones.
        final long l = (i2 & 0xffffffffL) << 32 | (i1 & 0xffffffffL);
        return l;
    }
}
