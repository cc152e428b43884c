/*
 * Feeds the same data to several hash engines at once, one per algorithm identifier, and collects
 * each result as a DigestInfo. The constructor creates the engines through DigestFactory in the
 * collection's order. doFinal returns results in that same order, each paired with the identifier
 * its engine reports through getAlgId.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Набор обработчиков хеширования
 */
public class HashEngineSet
{
	private final List<Hash> hashEngines;

	/**
	 * An empty collection is rejected; an unsupported identifier propagates the exception from
	 * DigestFactory, so no partial set is built.
	 */
	public HashEngineSet(Collection<AlgorithmIdentifier> algIdList) throws CCX509UnsupportedAlgorithmException
	{
		if (algIdList.isEmpty())
		{
			throw new IllegalArgumentException("Пустий список алгоритмів гешування не дозволяється.");
		}
		ArrayList<Hash> hashEngines = new ArrayList<Hash>();
		for (AlgorithmIdentifier algId : algIdList)
		{
			Hash hash = DigestFactory.getInstance(algId);
			hashEngines.add(hash);
		}

		this.hashEngines = hashEngines;
	}

	public void reset()
	{
		for (Hash hash : hashEngines)
		{
			hash.reset();
		}
	}

	public void update(byte[] data)
	{
		for (Hash hash : hashEngines)
		{
			hash.update(data);
		}
	}

	public void update(byte[] data, int offset, int size)
	{
		for (Hash hash : hashEngines)
		{
			hash.update(data, offset, size);
		}
	}

	/**
	 * Reads to end of stream in 16384-byte chunks and skips zero-length reads; the stream is left
	 * open.
	 */
	public void update(InputStream is) throws IOException
	{
		byte[] buffer = new byte[16384];
		while (true)
		{
			int bytesRead = is.read(buffer);
			if (bytesRead < 0)
			{
				return;
			}
			if (bytesRead > 0)
			{
				this.update(buffer, 0, bytesRead);
			}
		}
	}

	/**
	 * The list holds one entry per engine, in construction order.
	 */
	public List<DigestInfo> doFinal()
	{
		ArrayList<DigestInfo> digestValues = new ArrayList<DigestInfo>();
		for (Hash hash : hashEngines)
		{
			byte[] digestValue = hash.doFinal();
			AlgorithmIdentifier algId = hash.getAlgId();

			DigestInfo digestInfo = new DigestInfo(algId, digestValue);
			digestValues.add(digestInfo);
		}
		return digestValues;
	}
}
