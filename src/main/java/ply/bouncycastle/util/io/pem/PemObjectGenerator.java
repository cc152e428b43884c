/*
 * Contract for producing a PemObject, which may fail with PemGenerationException.
 */
package ply.bouncycastle.util.io.pem;

public interface PemObjectGenerator
{
    PemObject generate()
        throws PemGenerationException;
}
