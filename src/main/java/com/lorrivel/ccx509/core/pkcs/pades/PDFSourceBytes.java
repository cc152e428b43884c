/*
 * Keeps a PDF in memory and, on every call, serves it as a new PDFBox buffer reader or a new
 * ByteArrayInputStream over the same array, so several readers can be open at once; the length is
 * the array length.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

public class PDFSourceBytes extends PDFSourceBase {
    
    
                    
    // fields
    private final byte[] bytes;

    
    
// CONSTRUCTORS    
    
    /**
     * Обернення потока байтів PDF документа у посилку, котра реалізує інтерфейс PDFSource.
     * 
     * @param bytes Байтьовий потік.
     */
    public PDFSourceBytes(byte[] bytes) {
        // The array is stored as given, not copied, so later changes by the caller show through;
        // null is rejected.
        this.bytes = Objects.requireNonNull(bytes);
    }
    
    
    @Override
    public RandomAccessRead getSource() throws IOException {
        return new RandomAccessReadBuffer(bytes);
    }

    @Override
    public InputStream getStream() throws IOException {
        return new ByteArrayInputStream(bytes);
    }        

    @Override
    public long getLength() throws IOException {
        return bytes.length;
    }     

}
