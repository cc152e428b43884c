package ply.bouncycastle.x509;

import java.io.InputStream;
import java.util.Collection;

import ply.bouncycastle.x509.util.StreamParsingException;

/**
 * The base class for parsing X.509 certificates or CRLs from arbitrary streams.
 */
public abstract class X509StreamParserSpi
{
    public abstract void engineInit(InputStream stream);

    /**
     * These two match read and readAll of StreamParser, including the checked
     * StreamParsingException.
     */
    public abstract Object engineRead()
            throws StreamParsingException;

    public abstract Collection engineReadAll()
            throws StreamParsingException;
}
