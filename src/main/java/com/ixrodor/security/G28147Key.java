/*
 * Holds a key as an int array, built from eight ints or from at least 32 bytes. The key is read
 * raw by GetKey and as bytes by getKeyBytes and getEncoded. Equality and hashing go by array
 * contents, while the copy constructor and clone share the array rather than copying it.
 */
package com.ixrodor.security;

import com.ixrodor.util.PLYUtils;

import java.security.InvalidKeyException;
import java.util.Arrays;

public class G28147Key implements SecretKeyEx,Cloneable
{

	private static final long serialVersionUID = 4775518295312505714L;
	protected int[] m_nKey;

	/***
	 * copy
	 *
	 * @param v
	 */

	public G28147Key(G28147Key v)
	{
		// The copy shares this array, so a change made through GetKey on either key shows in both.
		m_nKey=v.m_nKey;
	}

	/***
	 * clone
	 */

	public Object clone()
	{
		return new G28147Key(this);
	}

	/***
	 * ctor
	 *
	 * @param nKey
	 */
	public G28147Key(int[] nKey)
		throws InvalidKeyException
	{
		SetKey(nKey);
	}

	public G28147Key(byte[] byKey)
		throws InvalidKeyException
	{
		SetKey(byKey);
	}

	protected void SetKey(int[] nKey)
		throws InvalidKeyException
	{
		// Only the first eight words are copied; extra words are ignored and the caller's array is
		// not kept.
		if(nKey.length<8)throw new InvalidKeyException("Key too short");
		m_nKey=new int[8];
		System.arraycopy(nKey,0,m_nKey,0,8);
	}

	protected void SetKey(byte[] byKey)
		throws InvalidKeyException
	{
		if(byKey.length<32)throw new InvalidKeyException("Key too short");
		// The whole byte array is passed for conversion, not only its first 32 bytes.
		m_nKey=PLYUtils.bytesToInts(byKey,0,byKey.length);
	}

	/***
	 * get key
	 *
	 * @return key
	 */

	public int[] GetKey()
	{
		// Returns the internal array itself, which the cipher routines read directly.
		return m_nKey;
	}

	public byte[] getKeyBytes()
	{
		return PLYUtils.intsToBytes(m_nKey,0,m_nKey.length);
	}


	public String getAlgorithm()
	{
		return "GOST28147";
	}

	public String getFormat()
	{
		return "RAW";
	}

	public byte[] getEncoded()
	{
		byte[] byKey=new byte[m_nKey.length*4];
		PLYUtils.intsToBytes(m_nKey,0,-1,byKey,0 );
		return byKey;
	}


	public boolean equals(Object other)
	{
		if(!(other instanceof G28147Key))return false;
		G28147Key otherKey=(G28147Key)other;
		// Keys of different lengths are never equal.
		if(m_nKey.length!=otherKey.m_nKey.length)return false;
		for(int i=0; i<m_nKey.length; i++ )
		{
			if(m_nKey[i]!=otherKey.m_nKey[i])return false;
		}
		return true;
	}

	public int hashCode()
	{
		// This hash is content-based, matching equals.
		return Arrays.hashCode(m_nKey);
	}


	public String toString()
	{
		return PLYUtils.to_hex(PLYUtils.intsToBytes(m_nKey,0,-1) );
	}

}
