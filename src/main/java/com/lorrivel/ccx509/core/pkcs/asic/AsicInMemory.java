/*
 * Parses an ASiC-S container held as a byte array in a single forward pass of ZipInputStream,
 * copying the mimetype, the signature and the one root-level data file into memory. Nothing refers
 * back to the archive afterwards, so the stream is closed before the object is built, and
 * getSignedDataStream is served from the copied bytes. A missing data file or signature, a second
 * root file, or any IOException while reading raises CCX509InvalidSignatureFormatException.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/* Чтение ASIC-S контейнера в память. */
public class AsicInMemory extends AsicBasics
{
	/**
	 * Чтение данных из текущей позиции потока.
	 */
	public static byte[] readStreamDataFully(ZipInputStream zis, long size)
		throws IOException
	{
		try
		{
			return StreamUtils.readStreamFully(zis, size);
		}
		catch (IOException e)
		{
			throw new IOException("Помилка читання даних з ASiC: " + e.getLocalizedMessage(), e);
		}
	}

	/* Чтение файла контейнера. */
	public static AsicInMemory getInstance(X509Manager x509Mgr, byte[] asicFileData)
		throws CCX509InvalidSignatureFormatException
	{
		ZipEntry signedDataZipEntry = null;
		String mimeType = null;
		SignedDocumentImpl signature = null;
		byte[] signedData = null;

		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(asicFileData)))
		{
			ZipEntry zipEntry = zis.getNextEntry();
			while (null != zipEntry)
			{
				String entryName = zipEntry.getName();

				if (entryName.equalsIgnoreCase("mimetype"))
				{
					// The size comes from the local header, which ZipInputStream reports as -1
					// when the entry uses a trailing data descriptor.
					long size = zipEntry.getSize();
					try
					{
						byte[] buffer = readStreamDataFully(zis, size);
						// The mime type bytes are decoded as UTF-8.
						mimeType = new String(buffer, "UTF-8");
					}
					catch (IOException e)
					{
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі контейнера ASIC: помилка читання mimetype: " + e.getLocalizedMessage(), e);
					}
				}
				else if (entryName.equalsIgnoreCase("META-INF/signature.p7s"))
				{
					long size = zipEntry.getSize();
					try
					{
						byte[] buffer = readStreamDataFully(zis, size);
						signature = SignedDocumentImpl.open(x509Mgr, buffer);
					}
					catch (IOException e)
					{
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі контейнера ASIC: помилка читання електронного підпису: " + e.getLocalizedMessage(), e);
					}
				}
				else if (0 > entryName.indexOf('/') && !zipEntry.isDirectory()) // файл в корневом каталоге
				{
					if (signedDataZipEntry != null)
					{
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі контейнера ASIC: декілька файлів у кореневому каталозі не дозволяється форматом.");
					}
					long size = zipEntry.getSize();
					// The bytes must fit in one Java array, so a size of 3000000000, for example,
					// is rejected here before any reading.
					if (size > Integer.MAX_VALUE)
					{
						throw new CCX509InvalidSignatureFormatException(String.format("Помилка у форматі контейнера ASIC: неприпустима довжина підписуваних даних: %d.", size));
					}

					signedDataZipEntry = zipEntry;

					signedData = readStreamDataFully(zis, size);
				}

				// Skips whatever is left of the current entry, including entries that were never
				// read, so the next header can be reached.
				zis.closeEntry();
				zipEntry = zis.getNextEntry();
			}
			if (signedDataZipEntry == null)
			{
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі контейнера ASIC: відсутні підписані дані.");
			}
			if (signature == null)
			{
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі контейнера ASIC: відсутній електронний підпис.");
			}
		}
		catch (IOException e)
		{
			throw new CCX509InvalidSignatureFormatException("Помилка у форматі контейнера ASIC: " + e.getLocalizedMessage(), e);
		}

		// Built after the try block, so the zip stream is already closed and the object holds only
		// the copied bytes.
		return new AsicInMemory(x509Mgr, mimeType, signature, signedDataZipEntry, signedData);
	}

	private final byte[] signedData;

	/* Конструктор. */
	public AsicInMemory(X509Manager x509Mgr, String mimeType, SignedDocumentImpl signature, ZipEntry signedDataZipEntry, byte[] signedData)
		throws CCX509InvalidSignatureFormatException
	{
		super(x509Mgr, mimeType, signature, signedDataZipEntry);
		this.signedData = signedData;
	}

	@Override
	public InputStream getSignedDataStream()
		throws IOException
	{
		// Returns a new stream over the same array each time, so the data can be reread any number
		// of times.
		return new ByteArrayInputStream(signedData);
	}

	@Override
	public void close() throws IOException
	{
		// This class holds no resource of its own, so only the base class's close runs.
		super.close();
	}
}
