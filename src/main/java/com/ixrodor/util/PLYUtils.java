package com.ixrodor.util;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.utils.Utils;

import java.math.BigInteger;

/**
 * Byte, int and BigInteger conversions: those of Utils, plus the forms below.
 */
public class PLYUtils extends Utils
{
	/**
	 * BigInteger to big-endian bytes, padded with leading zeros to the (nBits+7)/8 bytes of an
	 * nBits-wide field element; a longer value keeps all its bytes.
	 */
	public static final byte[] BigIntegerToBigBytes(BigInteger bn, int nBits)
	{
		// For example, with nBits = 163 the output is 21 bytes. A 20-byte value gets one leading
		// zero byte.
		byte[] byBytes=BigIntegerToBigBytes(bn);
		int nSize=(nBits+7)/8;
		if(byBytes.length>=nSize)return byBytes;
		byte[] byOut=new byte[nSize];
		System.arraycopy(byBytes,0,byOut,nSize-byBytes.length,byBytes.length);
		return byOut;
	}

	public static final void fillArray(byte[] bytes, byte byValue)
	{
		fillArray(bytes,0,-1,byValue);
	}

	/**
	 * Reverses the order of nSize bytes from nOffset in place.
	 */
	public static final void reverse_array(byte[] bytes, int nOffset, int nSize)
	{
		// With nSize 0 or 1 the loop does not run and the array is left unchanged.
		for(int i=nOffset,j=nOffset+nSize-1;i<j;i++,j--)
		{
			byte t=bytes[i];
			bytes[i]=bytes[j];
			bytes[j]=t;
		}
	}

	/**
	 * Reads up to 4 bytes from nOffset as one little-endian int.
	 */
	public static final int bytes_to_int(byte[] bytes, int nOffset, int nSize)
	{
		return bytesToInts(bytes,nOffset,nSize)[0];
	}

	public static final String to_hex(byte[] bytes)
	{
		return DSTUUtils.toHex(bytes);
	}
}
