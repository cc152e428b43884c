package com.lorrivel.ccx509.pades;

import com.lorrivel.ccx509.core.pkcs.pades.PDFSourceBytes;
import com.lorrivel.ccx509.core.pkcs.pades.PDFSourceFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This interface is an abstraction for a PDF document
 * source.
 */
public interface PDFSource {

    /**
     * Creates a new {@link PDFSource} using the specified file.
	 *
	 * @param file to create a {@link PDFSource} from.
     * @return A new PDFSource object.
	 * @throws java.io.IOException
     */
    static PDFSource getInstance(File file) throws IOException { return new PDFSourceFile(file); }

    /**
     * Creates a new {@link PDFSource} using the specified file.
	 *
	 * @param file to create a {@link PDFSource} from.
     * @return A new PDFSource object.
	 * @throws java.io.IOException
     */
    static PDFSource getInstance(String file) throws IOException { return new PDFSourceFile(new File(file)); }

    /**
     * Creates a new {@link PDFSource} using the specified bytes.
	 *
	 * @param bytes bytes to create a {@link PDFSource} from.
     * @return A new PDFSource object.
     */
    static PDFSource getInstance(byte[] bytes) { return new PDFSourceBytes(bytes); }

    /**
     * Возвращает InputStream из источника.
	 *
	 * @return Поток источника.
	 * @throws java.io.IOException
     */
    InputStream getStream() throws IOException;

    /**
     * Возвращает размер источника.
	 *
	 * @return Размер источника.
	 * @throws java.io.IOException
     */
    long getLength() throws IOException;

}
