package com.ixrodor.security;

import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * Substitution table of GOST 28147-89: eight rows of sixteen 4-bit values, row i substituting
 * bits 4i..4i+3 of the round word. The plain form holds one value per byte (128 bytes); the
 * compressed form holds two values per byte, the first of them in the high nibble (64 bytes),
 * as the DSTU 4145 parameters encode it. The default table is the default DKE of DSTU 4145.
 */
public class G28147Sblock
{
	/**
	 * Static fields initialise in textual order, so this array must stay above m_byDefault, whose
	 * initialiser reads it.
	 */
	private static final byte[] m_byDefaultCompressed={
		(byte)0xA9,(byte)0xD6,(byte)0xEB,(byte)0x45,(byte)0xF1,(byte)0x3C,(byte)0x70,(byte)0x82,
		(byte)0x80,(byte)0xC4,(byte)0x96,(byte)0x7B,(byte)0x23,(byte)0x1F,(byte)0x5E,(byte)0xAD,
		(byte)0xF6,(byte)0x58,(byte)0xEB,(byte)0xA4,(byte)0xC0,(byte)0x37,(byte)0x29,(byte)0x1D,
		(byte)0x38,(byte)0xD9,(byte)0x6B,(byte)0xF0,(byte)0x25,(byte)0xCA,(byte)0x4E,(byte)0x17,
		(byte)0xF8,(byte)0xE9,(byte)0x72,(byte)0x0D,(byte)0xC6,(byte)0x15,(byte)0xB4,(byte)0x3A,
		(byte)0x28,(byte)0x97,(byte)0x5F,(byte)0x0B,(byte)0xC1,(byte)0xDE,(byte)0xA3,(byte)0x64,
		(byte)0x38,(byte)0xB5,(byte)0x64,(byte)0xEA,(byte)0x2C,(byte)0x17,(byte)0x9F,(byte)0xD0,
		(byte)0x12,(byte)0x3E,(byte)0x6D,(byte)0xB8,(byte)0xFA,(byte)0xC5,(byte)0x79,(byte)0x04};

	/**
	 * The default table is expanded once, when the class loads. Every default instance and
	 * get_default_sbox copy from this array.
	 */
	private static final byte[] m_byDefault=expand(m_byDefaultCompressed);

	protected byte[] m_bySblock;
	protected byte[] m_byExpanded;

	/***
	 * Default table (DSTU 4145 default DKE).
	 */
	public G28147Sblock()
	{
		SetSblock(m_byDefault);
	}

	/***
	 * @param bySblock table in plain (128 bytes) or compressed (64 bytes) form
	 * @throws InvalidKeyException if the array does not describe a table
	 */
	public G28147Sblock(byte[] bySblock)
		throws InvalidKeyException
	{
		// A 64-byte table is expanded before the nibble check, so a compressed table always passes
		// the check. Any length other than 64 or 128 is rejected.
		if(bySblock.length==64)bySblock=expand(bySblock);
		else if(bySblock.length!=128)throw new InvalidKeyException("Invalid S-box length: "+bySblock.length);
		for(int i=0;i<128;i++)
		{
			// Every plain entry must fit in four bits. For example, 0x10 is rejected.
			if((bySblock[i]&0xF0)!=0)throw new InvalidKeyException("Invalid S-box value at "+i);
		}
		SetSblock(bySblock);
	}

	private void SetSblock(byte[] bySblock)
	{
		// The table is kept as a copy, so later writes to the caller's array do not reach it. The
		// expanded table is built from this copy.
		m_bySblock=bySblock.clone();
		// Four 256-entry quarters, quarter q substituting byte q of the round word through rows
		// 2q (low nibble) and 2q+1 (high nibble).
		m_byExpanded=new byte[1024];
		for(int q=0;q<4;q++)
		{
			for(int b=0;b<256;b++)
			{
				// For example, with q = 0 and b = 0x3A, the low nibble 0xA goes through row 0 and
				// the high nibble 3 through row 1. The entry sits at q*256 + b.
				m_byExpanded[(q<<8)+b]=(byte)(m_bySblock[(2*q)*16+(b&0xF)]|(m_bySblock[(2*q+1)*16+(b>>>4)]<<4));
			}
		}
	}

	/***
	 * @return table in plain form, 128 bytes
	 */
	public byte[] GetSblock()
	{
		return m_bySblock.clone();
	}

	/***
	 * @return 1024-byte table substituting a whole byte per entry, as G28147 reads it
	 */
	public byte[] GetExpandedSblock()
	{
		// This returns the stored array itself, not a copy, so a caller must not write to it.
		return m_byExpanded;
	}

	public boolean is_default()
	{
		// Only the plain forms are compared, so a compressed table equal to the default also
		// counts as default.
		return Arrays.equals(m_bySblock,m_byDefault);
	}

	/***
	 * @return default table in plain form, 128 bytes
	 */
	public static byte[] get_default_sbox()
	{
		return m_byDefault.clone();
	}

	/***
	 * Packs a plain table into the compressed form.
	 */
	public static byte[] compress(byte[] bySblock)
	{
		// This reverses expand: the even-index value goes to the high nibble. For example, {0x0A,
		// 0x09} gives 0xA9. With an odd length, the last entry is left out.
		byte[] byOut=new byte[bySblock.length/2];
		for(int i=0;i<byOut.length;i++)
		{
			byOut[i]=(byte)(((bySblock[2*i]&0xF)<<4)|(bySblock[2*i+1]&0xF));
		}
		return byOut;
	}

	private static byte[] expand(byte[] byCompressed)
	{
		byte[] byOut=new byte[byCompressed.length*2];
		for(int i=0;i<byCompressed.length;i++)
		{
			byOut[2*i]=(byte)((byCompressed[i]>>>4)&0xF);
			byOut[2*i+1]=(byte)(byCompressed[i]&0xF);
		}
		return byOut;
	}

	public boolean equals(Object o)
	{
		return (o instanceof G28147Sblock)&&Arrays.equals(m_bySblock,((G28147Sblock)o).m_bySblock);
	}

	public int hashCode()
	{
		return Arrays.hashCode(m_bySblock);
	}
}
