/*
 * A ByteArrayOutputStream that exposes its internal buffer and valid byte count, and can wrap an
 * existing array whose first aCount bytes count as already written.
 */
package com.lorrivel.x509.rest.common.impl.util;

import java.io.ByteArrayOutputStream;

public class UploadDataOutputStream extends ByteArrayOutputStream {
    public UploadDataOutputStream() {
        super();
    }

    public UploadDataOutputStream(int aSize) {
        super(aSize);
    }

    public UploadDataOutputStream(byte[] aBuf, int aCount) {
        buf = aBuf;
        count = aCount;
    }

    public int getValidByteNumber() {
        return count;
   }

    public byte[] getByteBuffer() {
        return buf;
    }
}
