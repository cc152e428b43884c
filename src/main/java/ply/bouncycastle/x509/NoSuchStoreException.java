/*
 * Checked exception whose only constructor takes a message string.
 */
package ply.bouncycastle.x509;

public class NoSuchStoreException
    extends Exception
{
    public NoSuchStoreException(
            String message)
    {
        super(message);
    }
}
