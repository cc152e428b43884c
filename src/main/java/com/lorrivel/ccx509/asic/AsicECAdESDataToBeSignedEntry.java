/*
 * Wraps a named file's bytes and type as a container entry whose equality depends on the file name
 * alone.
 */
package com.lorrivel.ccx509.asic;

import com.lorrivel.ccx509.xades.FileDataAndType;

/**
 * Обгортка Entry в пакеті
 */
public class AsicECAdESDataToBeSignedEntry extends FileDataAndType {

    public AsicECAdESDataToBeSignedEntry(String fileName, byte[] fileData, String fileType) {
        super(fileName, fileData, fileType);
    }

    @Override
    public boolean equals(Object right) {
        if (null == right)
            return false;
        if (right.getClass() != getClass())
            return false;
        // Only names are compared, so entries with different bytes or types still count as equal.
        return fileName.equals(((AsicECAdESDataToBeSignedEntry)right).fileName);
    }
}
