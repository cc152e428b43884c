/*
 * Base for PDF sources that can also open a PDFBox random-access reader over the document.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.pades.PDFSource;

import java.io.IOException;

import org.apache.pdfbox.io.RandomAccessRead;

public abstract class PDFSourceBase implements PDFSource {
    public abstract RandomAccessRead getSource() throws IOException;    
}
