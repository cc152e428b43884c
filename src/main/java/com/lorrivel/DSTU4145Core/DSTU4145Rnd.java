/*
 * Generates random bits by applying G28147.CoderSS, under a key and S-block, to an 8-byte state
 * m_S mixed with an 8-byte value m_I taken from the clock. Each bit costs two cipher calls and
 * replaces m_X and m_S. Bytes, byte arrays and BigIntegers are all built from nextBit, so
 * SecureRandom callers that go through nextBytes get this stream.
 */
package com.lorrivel.DSTU4145Core;

import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

public class DSTU4145Rnd extends SecureRandom implements IDSTU4145Rnd {
	private static final long serialVersionUID = 9029152766907018166L;
	//ключи и параметры
	protected G28147Key m_key;
	protected G28147Sblock m_Sblock;
	protected byte[] m_S;

	protected byte[] m_X = new byte[8];
	protected byte[] m_I = new byte[8];

	//конструктор, использует SecureRandom
	public DSTU4145Rnd() {
		do_init();
	}

	protected DSTU4145Rnd(byte[] seed) {
		super(seed);
		do_init();
	}

	protected void do_init() {
        try {
            m_key = new G28147Key(SecureRandom.getSeed(32));
            m_S = SecureRandom.getSeed(8);
            m_Sblock = new G28147Sblock();
        } 
        catch (InvalidKeyException err) {}
        long lTime = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            // m_I holds the clock value's eight bytes, least significant first; for example 0x0102
            // gives m_I[0]=0x02, m_I[1]=0x01 and zeros after.
            m_I[i] = (byte)((lTime >>> (i*8)) & 0xFF);
        }
	}

    //конструктор, использует предопределенное значение
    public DSTU4145Rnd(G28147Sblock Sblock, G28147Key key, byte[] S) {
        m_Sblock = Sblock;
        m_key    = key;
        // Only the first 8 bytes of S are used, and they are copied, so later changes to the
        // caller's array do not reach the state.
        if (S.length < 8) {
            throw new IllegalArgumentException("параметр S должен иметь длину 8 байт");
        }
        m_S      = new byte[8];
        System.arraycopy(S, 0, m_S, 0, m_S.length);
        long lTime = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            m_I[i] = (byte)((lTime >>> (i*8)) & 0xFF);
        }
    }

	/**
	* Генерация одного бита случайной последовательности.
	* 
	* @return случайный бит последовательности.
	*/
	@Override
	public byte nextBit() {
        byte[] byTemp = new byte[8];
        //Xt <- E(St-1 XOR It), St <- E(Xt XOR It)
		for (int i = 0; i < 8; i++) {
			byTemp[i] = (byte)(m_I[i] ^ m_S[i]);
		}
		G28147.CoderSS(0, byTemp, byTemp, 0, 1, 0, m_key, m_Sblock);
		System.arraycopy(byTemp, 0, m_X, 0, 8);
		for (int i = 0; i < 8; i++) {
			byTemp[i] = (byte)(byTemp[i] ^ m_I[i]);
		}
		G28147.CoderSS(0, byTemp, byTemp, 0, 1, 0, m_key, m_Sblock);
		System.arraycopy(byTemp, 0, m_S, 0, 8);
		// The bit is the lowest bit of the new m_S, so the result is only 0 or 1.
		return (byte)(byTemp[0] & 0x01);
	}

	/**
	* Получение случайного байта.
	* 
	* @return байт случайной последовательности.
	*/
	@Override
	public byte nextByte() {
		byte byTemp = 0;
		for (int i = 0; i < 8; i++) {
			byte nBit = nextBit();
			// Bits enter from the right, so the first bit ends as the most significant; bits
			// 1,0,0,0,0,0,0,1 give 0x81.
			byTemp = (byte)(byTemp << 1);
			byTemp = (byte)(byTemp | nBit);
		}
		return byTemp;
	}

	/**
	* Получение строки случайных байт.
	* 
	* @param bytes
	* [in,out] массив заполняемый случайными байтами.
	*/
	@Override
	public void nextBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = nextByte();
		}
	}

	@Override
	public BigInteger nextBigInteger(int nBits) {
		// BigInteger draws its bits through nextBytes, so the value comes from this generator; a
		// negative nBits is rejected by BigInteger.
		return new BigInteger(nBits, this);
	}

}
