/*
 * Opens an ASiC-S container from a file through ZipFile and keeps that ZipFile open for the life
 * of the object. getInstance scans every entry once: it parses the mimetype entry and
 * META-INF/signature.p7s, and it remembers one other root-level entry as the signed data. A
 * missing data file or signature, a second root file, or any IOException becomes
 * CCX509InvalidSignatureFormatException. The caller owns the result and must call close() to
 * release the file.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/* Контейнер на базе ZipFile (файла). */
public class AsicFileImpl extends AsicBasics
{
	/* Чтение файла контейнера. */
	public static AsicFileImpl getInstance(X509Manager x509Mgr, File file)
		throws CCX509InvalidSignatureFormatException
	{
		ZipEntry signedDataZipEntry = null;
		String mimeType = null;
		SignedDocumentImpl signature = null;

		try
		{
			ZipFile zip = new ZipFile(file);
			try
			{
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements())
				{
					ZipEntry zipEntry = entries.nextElement();

					String entryName = zipEntry.getName();

					// Names are compared case-insensitively, so MIMETYPE or META-INF/Signature.p7s
					// also match.
					if (entryName.equalsIgnoreCase("mimetype"))
					{
						// The size comes from the central directory, and ZipEntry reports -1 when
						// it is unknown.
						long size = zipEntry.getSize();
						try (InputStream is = zip.getInputStream(zipEntry))
						{
							mimeType = readMimeType(is, size);
						}
					}
					else if (entryName.equalsIgnoreCase("META-INF/signature.p7s"))
					{
						try (InputStream is = zip.getInputStream(zipEntry))
						{
							signature = readSignature(x509Mgr, is);
						}
					}
					else if (0 > entryName.indexOf('/'))  // файл в корневом каталоге
					{
						if (signedDataZipEntry == null)   // в корневом каталоге допускается только один файл
						{
							signedDataZipEntry = zipEntry;
							continue;
						}
						else
						{
							throw new CCX509InvalidSignatureFormatException("Помилка у форматі електронного підпису в ASIC-S файлі: декілька файлів у кореневому каталозі.");
						}
					}
				}
				if (signedDataZipEntry == null)
				{
					throw new CCX509InvalidSignatureFormatException("Помилка у форматі електронного підпису в ASIC-S файлі: відсутні підписані дані.");
				}
				if (signature == null)
				{
					throw new CCX509InvalidSignatureFormatException("Помилка у форматі електронного підпису в ASIC-S файлі: відсутній електронний підпис.");
				}
				AsicFileImpl asic = new AsicFileImpl(x509Mgr, zip, mimeType, signature, signedDataZipEntry);
				// Clearing the local hands the open ZipFile to the returned object, so the finally
				// block closes it only on the failure paths.
				zip = null;
				return asic;
			}
			finally
			{
				if (zip != null)
				{
					zip.close();
				}
			}
		}
		catch (IOException e)
		{
			throw new CCX509InvalidSignatureFormatException("Помилка у форматі ASIC-S файла: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Stays open until close(), and getSignedDataStream reads the signed data from it on demand.
	 */
	private final ZipFile zip;

	public AsicFileImpl(X509Manager x509Mgr, ZipFile zip, String mimeType, SignedDocumentImpl signature, ZipEntry signedDataZipEntry)
		throws CCX509InvalidSignatureFormatException
	{
		super(x509Mgr, mimeType, signature, signedDataZipEntry);
		this.zip = zip;
	}

	protected static SignedDocumentImpl readSignature(X509Manager x509Mgr, InputStream is)
		throws CCX509InvalidSignatureFormatException
	{
		try
		{
			// Any exception from parsing, checked or not, is wrapped in the format exception.
			return SignedDocumentImpl.open(x509Mgr, is);
		}
		catch (Exception e)
		{
			throw new CCX509InvalidSignatureFormatException("Помилка у форматі електронного підпису в ASIC-S файлі: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public InputStream getSignedDataStream()
		throws IOException
	{
		// Each call returns a new stream over the remembered entry, so the data can be read more
		// than once while the file stays open.
		InputStream is = zip.getInputStream(signedDataZipEntry);
		return is;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" mimeType=");
		sb.append(mimeType);
		return sb.toString();
	}

	@Override
	public void close()
		throws IOException
	{
		zip.close();
	}
}
