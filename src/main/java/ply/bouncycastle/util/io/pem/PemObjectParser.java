/*
 * Contract for turning a PemObject into an arbitrary Object, which may fail with IOException.
 */
package ply.bouncycastle.util.io.pem;

import java.io.IOException;

public interface PemObjectParser
{
    Object parseObject(PemObject obj) throws IOException;
}
