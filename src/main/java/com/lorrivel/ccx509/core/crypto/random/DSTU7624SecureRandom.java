/*
 * Generates random bits from a block cipher keyed once with 32 fresh bytes from
 * SecureRandom.getSeed. The constructor enciphers the padded seed into m_I, and each update sets
 * m_X to E(m_I xor m_S) and replaces m_S with E(m_X xor m_I), so m_I stays fixed while m_S carries
 * the state forward. Each update yields one output bit from m_X, and bytes, byte arrays and
 * BigIntegers are built from those bits.
 */
package com.lorrivel.ccx509.core.crypto.random;

import com.lorrivel.DSTU4145Core.IDSTU4145Rnd;
import com.lorrivel.ccx509.core.crypto.ciphers.DSTU7624Engine;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import ply.bouncycastle.crypto.params.KeyParameter;

/* Выдача выполняется поразрядно: каждый байт, в том числе в nextBytes,
собирается из восьми последовательно сгенерированных битов. */

public class DSTU7624SecureRandom extends SecureRandom implements IDSTU4145Rnd
{
	private static final long serialVersionUID = 1L;
    private final DSTU7624Engine engine = new DSTU7624Engine(256);
    
    protected byte[] m_S;
    protected final byte[] m_X = new byte[32];
    protected final byte[] m_I = new byte[32];

    public DSTU7624SecureRandom(){this(null);}
    
    public DSTU7624SecureRandom(byte[] seed)
    {
		// The key and the initial m_S come from getSeed even when a seed is given, so equal seeds
		// still yield different streams.
		byte[] keyBytes = SecureRandom.getSeed(32);
		m_S             = SecureRandom.getSeed(32);
        byte[] seedBuf;
		
		if (null == seed) seedBuf = SecureRandom.getSeed(32);
        else 			  
        {
        	seedBuf = new byte[32];
        	// Seeds shorter than 32 bytes are zero-padded, and longer ones keep only their first
        	// 32 bytes.
        	if (seed.length < seedBuf.length)
        	{
        		Arrays.fill(seedBuf, (byte)0);
        		System.arraycopy(seed, 0, seedBuf, 0, seed.length);
        		for (int i=seed.length; i < seedBuf.length; i++)
        		{
        			seedBuf[i] = 0;
        		}
        	}
        	else System.arraycopy(seed, 0, seedBuf, 0, seedBuf.length);
        }
		
        byte[] block = new byte[32];
        System.arraycopy(seedBuf, 0, block, 0, seedBuf.length);
        for (int i=seedBuf.length; i < block.length; i++)
        {
        	block[i] = 0;
        }
        
		KeyParameter keyParam = new KeyParameter(keyBytes);
		engine.init(true, keyParam);
        engine.processBlock(block, 0, m_I, 0);  
    }

    private void update()
    {
    	byte[] block = new byte[32];
    	
        for (int i=0; i < block.length; i++) block[i] = (byte)(m_I[i] ^ m_S[i]);
        engine.processBlock(block, 0, m_X, 0);
        
        for (int i=0; i < block.length; i++) block[i] = (byte)(m_X[i] ^ m_I[i]);
        
        engine.processBlock(block, 0, m_S, 0);        
    }

	@Override
	public byte nextBit() 
	{
		// Each bit costs one update, which is two block encryptions, so one byte needs sixteen.
		update();
		return (byte)(m_X[0] & 1);
	}

	@Override
	public byte nextByte() 
	{
		byte byTemp=0, nBit;
		for (int i = 0; i<8; i++)
		{
			nBit = nextBit();
			// The first bit ends up in the most significant position, so bits 1,0,1,1,0,0,0,1 give
			// 0xB1.
			byTemp <<= 1;
			byTemp |= nBit;
		}
		return byTemp;
	}

	@Override
	public void nextBytes(byte[] bytes) 
	{
		for (int i = 0; i<bytes.length; i++)
			bytes[i] = nextByte();
	}

	@Override
	public BigInteger nextBigInteger(int nBits) 
	{
		// BigInteger draws its bits from this instance as its Random source, and a negative nBits
		// makes it throw IllegalArgumentException.
		return new BigInteger(nBits, this);
	}
}
