package ply.bouncycastle.x509.util;

import java.util.Collection;

/**
 * A StreamParser is an engine that takes data from an input stream and constructs one of a variety of objects,
 * or returns null.
 */
public interface StreamParser
{
    /**
     * Read a single object from the parsers input stream. Null is returned if there are no objects left.
     *
     * @return the next object in the parsers input stream, null if none remain.
     * @throws StreamParsingException if an object in the stream is corrupted.
     */
    public Object read()
        throws StreamParsingException;

    /**
     * Read objects from the parsers input stream until the stream is exhausted.
     *
     * @return a collection of parsed objects.
     * @throws StreamParsingException if an object in the stream is corrupted.
     */
    public Collection readAll()
        throws StreamParsingException;
}
