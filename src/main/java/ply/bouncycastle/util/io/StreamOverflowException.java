/*
 * An IOException subtype whose only constructor takes a message string.
 */
package ply.bouncycastle.util.io;

import java.io.IOException;

public class StreamOverflowException
        extends IOException
{
    public StreamOverflowException(String msg)
    {
        super(msg);
    }
}
