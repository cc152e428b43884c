package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.utils.ByteRange;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.io.RandomAccessInputStream;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadView;

/**
 * Exposes one byte range of another source as if it were a standalone PDF source.
 */
public class PDFSourceReadView extends PDFSourceBase {
    
    
                    
    // fields
    private final PDFSourceBase source;
    /**
     * Offsets are relative to the underlying source; start 100 with size 50 exposes bytes 100 to
     * 149.
     */
    private final ByteRange range;
    


// CONSTRUCTORS    
    
    /**
     * Обернення діапазону байтів PDF документа у посилку, котра реалізує інтерфейс PDFSource.
     * 
     * @param source PDF документ.
     * @param range Діапазон байтів.
     */
    public PDFSourceReadView(PDFSourceBase source, ByteRange range) {
        this.source = source;
        this.range = range;
    }
    
    
// PUBLIC OVERRIDES
    
    @Override
    public long getLength() throws IOException {
        return range.getSize();
    }


    @Override
    public RandomAccessRead getSource() throws IOException {
        RandomAccessRead reader = source.getSource();
        // The underlying reader opened here is closed together with the view.
        RandomAccessReadView readView = new RandomAccessReadView(reader, range.getStartOffset(), range.getSize(), true);
        return readView;
    }


    @Override
    public InputStream getStream() throws IOException {
        RandomAccessRead reader = getSource();
        // Reads go through the view, so the stream ends after range.getSize() bytes; closing the
        // stream closes the view.
        return new RandomAccessInputStream(reader) {
            @Override
            public void close() throws IOException {
                reader.close();
            }
        };
    }

}
