/*
 * Checked exception whose only constructor takes a message string.
 */
package ply.bouncycastle.x509;

public class NoSuchParserException
    extends Exception
{
    public NoSuchParserException(
            String message)
    {
        super(message);
    }
}
