/*
 * Supplies file contents by name, either as a raw stream or as digest values computed over that
 * content for a collection of algorithm identifiers passed as byte arrays.
 */
package com.lorrivel.ccx509.xades;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public interface FileDataSource {
	InputStream getStream(String fileName) throws IOException;
	Collection<byte[]> getDigest(String fileName, Collection<byte[]> digestAlg) throws IOException, CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, CCX509ActionNotAllowedException;
}
