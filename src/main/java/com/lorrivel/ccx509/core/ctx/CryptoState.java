/*
 * Holds a G28147 key and S-block shared by a MAC and a block coder. The update methods feed the
 * MAC directly, and encrypt and decrypt also feed it the plaintext they handle, so finalizeMac
 * returns a MAC over all the plaintext fed so far.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147MacSpi;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147ParameterSpec;
import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class CryptoState
{
	private G28147MacSpi mac;
	private G28147Sblock Sblock;
	private G28147Key key;
	/**
	 * When true, decrypt feeds the MAC the whole block-padded plaintext, and when false, only its
	 * first nNewSize bytes.
	 */
	private boolean compatibility_mode;

	public CryptoState(G28147Sblock Sblock, G28147Key key, boolean compat_mode) throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		this.Sblock = Sblock;
		this.key = key;
		this.compatibility_mode = compat_mode;
		
		mac = new G28147MacSpi();
		G28147ParameterSpec params = new G28147ParameterSpec(Sblock);
		mac.engineInit(key, params);
	}
	
	public byte[] finalizeMac()
	{
		return mac.engineDoFinal();
	}
	
	public void reset()
	{
		mac.reset();
	}
	
	public void update(int b)
 {
 	mac.engineUpdate((byte)b);
	}

 public void update(byte[] b, int nOffset, int nLength)
 {
 	mac.engineUpdate(b, nOffset, nLength);
	}
	
	public void update(byte[] b) 
	{
		this.update(b, 0, b.length);
	}
	
	public void updateShort(int data)
	{
		byte[] b = new byte[2];
		// Bytes go in little-endian order, so 0x1234 is fed as 0x34 and then 0x12.
		b[0] = (byte)(data & 0xFF);
		b[1] = (byte)((data >>> 8) & 0xFF);
		this.update(b, 0, b.length);
	}
	
	public void updateInt(int data)
	{	
		byte[] b = new byte[4];
		// Bytes also go in little-endian order here, so 0x12345678 is fed as 78 56 34 12.
		b[0] = (byte)(data & 0xFF);
		b[1] = (byte)((data >>> 8) & 0xFF);
		b[2] = (byte)((data >>> 16) & 0xFF);
		b[3] = (byte)((data >>> 24) & 0xFF);
		this.update(b, 0, b.length);
	}
	
	public byte[] encrypt(byte[] b) 
  {
		// Rounds the length up to a multiple of 8, the block unit CoderSS counts in, so 13 gives
		// 16 and 16 stays 16.
		int nNewSize = (b.length + 7) & (~7);
		byte[] out = new byte[nNewSize];
		// The MAC covers only the original bytes, not the zero padding added next.
		this.update(b, 0, b.length);
		System.arraycopy(b, 0, out, 0, b.length);
		Utils.fillArray(out, b.length, (nNewSize - b.length), (byte)0);
		// режим 0 - зашифрование
		G28147.CoderSS(0, out, out, 0, (out.length / 8), 0, key, Sblock);
		return out;
	}
	
	public byte[] decrypt(byte[] b, int nNewSize)
	{
		byte[] out = new byte[b.length];
		System.arraycopy(b, 0, out, 0, b.length);
		// режим 1 - расшифрование
		G28147.CoderSS(1, b, out, 0, (out.length / 8), 0, key, Sblock);
		if (compatibility_mode) this.update(out, 0, out.length);
		// nNewSize trims off the padding, and it must not exceed b.length or arraycopy throws.
		byte[] out1 = new byte[nNewSize];
		System.arraycopy(out, 0, out1, 0, nNewSize);
		if (!compatibility_mode) this.update(out1, 0, out1.length);
		return out1;
	}
}
