/*
 * Serves a PDF file on disk by opening a new PDFBox buffered-file reader or FileInputStream on
 * each call; whoever calls getSource or getStream gets a fresh handle and must close it.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

public class PDFSourceFile extends PDFSourceBase  {
   

    // fields
    private final File file;    
    

    
// CONSTRUCTORS
    
    /**
     * Обернення файла у посилку, котра реалізує інтерфейс PDFSource.
     * @param file Файл PDF документа.
     */
    public PDFSourceFile(File file) {
        this.file = Objects.requireNonNull(file);
        
        // Fails early for a directory or a path that does not exist, since isFile is false for
        // both.
        if (!file.isFile())
            throw new IllegalArgumentException(String.format("Вказаний шлях не є файлом: %s.", file.getAbsolutePath()));
    }  
    
    @Override
    public RandomAccessRead getSource() throws IOException {  
        return new RandomAccessReadBufferedFile(file);
    } 

    @Override
    public InputStream getStream() throws IOException {
        return new FileInputStream(file);
    }       

    
    @Override
    public long getLength() throws IOException {
        // Checked again because the file may have been removed after construction; a
        // FileNotFoundException is thrown then instead of returning the 0 that File.length gives.
        if (file.isFile())
            return file.length();
        else
            throw new FileNotFoundException(String.format("Путь вказує не на файл: %s", file.getAbsolutePath()));
    }     

    
}
