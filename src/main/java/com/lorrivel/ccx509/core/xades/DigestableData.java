/*
 * Computes a DigestInfo over data held either in memory or in a file under a root directory, so
 * callers can digest both through one abstract getDigest. Both subclasses get a Hash from
 * DigestFactory for the given AlgorithmIdentifier. They wrap the resulting bytes together with
 * that same identifier, so the DigestInfo names the algorithm that produced it.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.DigestUtils;
import com.lorrivel.ccx509.core.crypto.digests.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Абстрактный класс, данные которого можно представить как тип DigestInfo.
 */
public abstract class DigestableData {
	/**
	 * Возвращает дайджест (DigestInfo.) от данных.
	 */
	public abstract DigestInfo getDigest(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException, IOException;

	/**
	 * Данные представлены в виде байтового массива.
	 */
	public static class ByteData extends DigestableData {
		/**
		 * Kept by reference from the constructor, so changes the caller makes to the array after
		 * construction show up in later digests.
		 */
		private final byte[] data;

		public ByteData(byte[] data) {
			this.data = data;
		}

		@Override
		public DigestInfo getDigest(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException {
	        Hash md = DigestFactory.getInstance(algId);
	        // The whole array goes in a single update, so memory use matches the array size,
	        // unlike the streamed file case.
	        md.update(data);
	        byte[] digest = md.doFinal();
	        return new DigestInfo(algId, digest);
		}
	}

	/**
	 * Данные представлены как файл. Файл - бинарные данные, содержимое которых
	 * интерпретируется по mimeType. Информация об mimeType, в текущей реализации,
	 * игнорируется.
	 */
	public static class FileData extends DigestableData {
		private final File filePath;

		public FileData(File rootDir, String fileName, String mimeType) {
	        // The name is resolved against rootDir, and both paths are made absolute and
	        // normalized before the check, so a name such as '../x' that leaves rootDir is
	        // rejected. Path.startsWith compares whole name elements, so 'docs2/x' does not count
	        // as inside 'docs'. The mimeType argument is not used.
	        Path path = FileSystems.getDefault().getPath(rootDir.getPath(), fileName);
	        Path base = FileSystems.getDefault().getPath(rootDir.getPath()).toAbsolutePath().normalize();
	        if(!path.toAbsolutePath().normalize().startsWith(base))
	        	throw new IllegalArgumentException(String.format("Неприпустиме ім'я файла: '%s'.", fileName));
			filePath = path.toFile();
		}

		@Override
		public DigestInfo getDigest(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException, FileNotFoundException, IOException {
			Hash md = DigestFactory.getInstance(algId);

			// try-with-resources closes the stream even when digestStream throws; a missing or
			// unreadable file fails here with FileNotFoundException.
			try (InputStream is = new FileInputStream(filePath)) {
				byte[] digest = DigestUtils.digestStream(is, md);
				return new DigestInfo(algId, digest);
			}
		}
	}
}
