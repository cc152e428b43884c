package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.AsicSContainer;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.utils.StreamUtils;
import com.lorrivel.ccx509.core.utils.ZipInMemory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/* Загальна частина контейнера ASiC-S: підписані дані в кореневому каталозі та підпис CMS
 * META-INF/signature.p7s. */
public abstract class AsicBasics implements AsicSContainer
{
	/**
	 * Written to the mimetype entry and the ZIP comment, and compared on reading.
	 */
	public static final String ASICS_MIME_TYPE = "application/vnd.etsi.asic-s+zip";

	/* Створення контейнера ASiC-S у потоці; потік закривається. */
	public static void createNew(OutputStream osAsic, SignedDocumentImpl sigDoc, InputStream isSignedData, String signedDataFileName)
		throws IOException, IllegalArgumentException
	{
		// Only one file in the root folder is read back as the signed data, so the name must
		// stay in the root and must not take the place of the mimetype entry.
		if (null == signedDataFileName || signedDataFileName.isEmpty() || 0 <= signedDataFileName.indexOf('/')
			|| signedDataFileName.equalsIgnoreCase("mimetype"))
		{
			throw new IllegalArgumentException(String.format("Неприпустиме ім'я файла підписаних даних: '%s'.", signedDataFileName));
		}

		// Closing the ZipOutputStream writes the central directory and closes osAsic.
		try (ZipOutputStream zos = new ZipOutputStream(osAsic))
		{
			// The ZIP comment repeats the MIME type as mimetype=<type>.
			zos.setComment("mimetype=" + ASICS_MIME_TYPE);

			// The mimetype entry goes first and uncompressed, so a STORED entry needs its size and
			// CRC before writing.
			byte[] mimeTypeBytes = ASICS_MIME_TYPE.getBytes(StandardCharsets.US_ASCII);
			ZipEntry zipEntry = new ZipEntry("mimetype");
			zipEntry.setMethod(ZipEntry.STORED);
			zipEntry.setSize(mimeTypeBytes.length);
			// For a STORED entry the compressed size equals the size.
			zipEntry.setCompressedSize(mimeTypeBytes.length);
			CRC32 crc32 = new CRC32();
			crc32.update(mimeTypeBytes);
			zipEntry.setCrc(crc32.getValue());
			zos.putNextEntry(zipEntry);
			zos.write(mimeTypeBytes);
			zos.closeEntry();

			// Uses the default DEFLATED method; the name was checked above to lie in the root.
			zos.putNextEntry(new ZipEntry(signedDataFileName));
			// Copies until end of stream; isSignedData is not closed here.
			isSignedData.transferTo(zos);
			zos.closeEntry();

			zos.putNextEntry(new ZipEntry("META-INF/signature.p7s"));
			// The encoded CMS signature is the last entry.
			zos.write(sigDoc.get_encoded());
			zos.closeEntry();
		}
	}

	/* Створення файла контейнера ASiC-S. */
	public static void createNew(File file, SignedDocumentImpl sigDoc, InputStream isSignedData, String signedDataFileName)
		throws IOException, IllegalArgumentException
	{
		// The file is created or truncated.
		try (OutputStream os = new FileOutputStream(file))
		{
			createNew(os, sigDoc, isSignedData, signedDataFileName);
		}
	}

	/* Читання mimetype з потоку; size < 0 означає невідомий розмір. */
	public static String readMimeType(InputStream is, long size)
		throws IOException
	{
		byte[] buffer = StreamUtils.readStreamFully(is, size);
		// Decoded without trimming, so a trailing newline makes the value differ from
		// ASICS_MIME_TYPE.
		return new String(buffer, StandardCharsets.UTF_8);
	}

	/* Читання mimetype з архіву в пам'яті; відсутній файл дає FileNotFoundException. */
	public static String readMimeType(ZipInMemory zip)
		throws IOException
	{
		try (InputStream is = zip.getInputStream("mimetype"))
		{
			// -1: the entry size is not passed on.
			return readMimeType(is, -1);
		}
	}

	protected final X509Manager x509Mgr;
	protected final String mimeType;
	protected final SignedDocumentImpl signature;
	protected final ZipEntry signedDataZipEntry;

	protected AsicBasics(X509Manager x509Mgr, String mimeType, SignedDocumentImpl signature, ZipEntry signedDataZipEntry)
		throws CCX509InvalidSignatureFormatException
	{
		// The mimetype entry is optional in ASiC-S, but when present it must name ASiC-S.
		if (null != mimeType && !mimeType.equals(ASICS_MIME_TYPE))
		{
			throw new CCX509InvalidSignatureFormatException(String.format("Mime-type, зазначений у контейнері, не відповідає типу контейнера ASIC-S: %s.", mimeType));
		}
		this.x509Mgr = x509Mgr;
		this.mimeType = mimeType;
		this.signature = signature;
		this.signedDataZipEntry = signedDataZipEntry;
	}

	@Override
	public long getSignedDataSize()
	{
		// ZipEntry.getSize returns -1 when the size is unknown.
		return signedDataZipEntry.getSize();
	}

	@Override
	public SignedDocument getSignature()
	{
		return signature;
	}

	@Override
	public String getSignedDataFileName()
	{
		return signedDataZipEntry.getName();
	}

	@Override
	public void close()
		throws IOException
	{
	}
}
