/*
 * Serves files from one root directory, refusing any name that resolves outside it. Digests are
 * computed by opening the same stream that getStream returns and passing it to
 * MessageDigestGenerator.
 */
package com.lorrivel.ccx509.xades;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.MessageDigestGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class LocalFileDataSource implements FileDataSource {
	private final File rootDir;
	
	public LocalFileDataSource(File rootDir) {
		this.rootDir = Objects.requireNonNull(rootDir);
	}

	@Override
	public InputStream getStream(String fileName) throws IOException {
		Path base = rootDir.toPath().toAbsolutePath().normalize();
		// An absolute or ".."-laden name is resolved and normalized before the check. With root
		// /data, "../etc/x" becomes /etc/x and fails startsWith, which compares whole path
		// elements, so /data2/x is not counted as inside /data.
		Path path = base.resolve(fileName).normalize();
		if (!path.startsWith(base)) {
			throw new IOException(String.format("Неприпустиме ім'я файла: '%s'.", fileName));
		}
		File file = path.toFile();
		return new FileInputStream(file);
	}
	
	@Override
	public Collection<byte[]> getDigest(String fileName, Collection<byte[]> digestAlg) throws IOException, CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, CCX509ActionNotAllowedException {
		InputStream is = getStream(fileName);
		// Only the values of the returned map are passed on; its algorithm keys are dropped.
		Map<byte[], byte[]> digestValueMap = MessageDigestGenerator.createDigest(digestAlg, is);
		return digestValueMap.values();
	}
}
