/*
 * Implements a 64-bit block cipher that uses eight 32-bit key words and an expanded substitution
 * table, as static routines. CoderSS transforms each 8-byte block on its own. CoderSS_N does the
 * same to one block held as two ints and drives both stream modes: CoderGamma (counter) and
 * CoderGammaFB (ciphertext feedback). Imit folds blocks into a 16-round checksum. Chaining state
 * between calls lives in the caller's nGamma or nImit array, which is read at entry and
 * overwritten at exit.
 */
package com.ixrodor.security;

public class G28147
{
	/**
	 * These are tested as bits of nMode: encryption is the absence of the decryption bit, and
	 * NOTFIRSTBLOCK can be ORed in for CoderGamma.
	 */
	public final static int G28147_ENCRYPTION=0;
	public final static int G28147_DECRYPTION=1;
	public final static int G28147_NOTFIRSTBLOCK=2;
	/**
	 * Reads 8*nBlocks bytes from in at nOffset and writes as many to out at nOutputOffset. Zero or
	 * negative nBlocks writes nothing. Each block is fully read before its output is written, so
	 * in and out may be one array at one offset.
	 */
	public static final void CoderSS(
	int nMode,
	byte[] in,
	byte[] out,
	int nOffset,
	int nBlocks,
	int nOutputOffset,
	G28147Key key,
	G28147Sblock Sblock)
	{
		int nN1,nN2,nWork,nCoderCycle,nDataIndex=nOffset;
		int[] nKey=key.GetKey();
		byte[] bySblock1024=Sblock.GetExpandedSblock();
		int[] nKeyShedule;
		int nTemp=0;
		// The decryption schedule is the encryption schedule read backwards, so the same round
		// loop undoes encryption.
		if((nMode&G28147_DECRYPTION)!=0)nKeyShedule=m_nDecKeyShedule;
		else nKeyShedule=m_nEncKeyShedule;
		while(nBlocks-->0)
		{
			// Bytes are little-endian. The int cast sign-extends negative bytes, so each shifted
			// value is masked down to its own 8 bits.
			nN1=in[nDataIndex++]&0xff;
			nN1|=(((int)in[nDataIndex++])<<8)&0xFF00;
			nN1|=(((int)in[nDataIndex++])<<16)&0xFF0000;
			nN1|=(((int)in[nDataIndex++])<<24)&0xFF000000;
			nN2=in[nDataIndex++]&0xff;
			nN2|=(((int)in[nDataIndex++])<<8)&0xFF00;
			nN2|=(((int)in[nDataIndex++])<<16)&0xFF0000;
			nN2|=(((int)in[nDataIndex++])<<24)&0xFF000000;
			for(nCoderCycle=0;nCoderCycle<32;nCoderCycle++)
			{
				// The round adds the key word modulo 2^32 and substitutes each byte through its
				// own 256-entry quarter of the 1024-byte table. It then rotates left by 11 and
				// XORs the result into the other half.
				nWork =nN1+(nKey[nKeyShedule[nCoderCycle]]&0xFFFFffff);
				nTemp=bySblock1024[nWork&0xFF]&0xff;
				nTemp|=(bySblock1024[((nWork>>>8)&0xFF)+0x100]<<8)&0xFF00;
				nTemp|=(bySblock1024[((nWork>>>16)&0xFF)+0x200]<<16)&0xFF0000;
				nTemp|=(bySblock1024[((nWork>>>24)&0xFF)+0x300]<<24)&0xFF000000;
				nTemp=(nTemp<<11)|(nTemp>>>21);
				nTemp=nTemp^nN2;
				// Halves swap after every round except the last, so the final result stays in
				// nTemp and is written as the second word.
				if(nCoderCycle<31)
				{nN2=nN1;
				nN1=nTemp;
				}
			}
			out[nOutputOffset++]=(byte)(nN1&0xFF);
			out[nOutputOffset++]=(byte)((nN1>>>8)&0xFF);
			out[nOutputOffset++]=(byte)((nN1>>>16)&0xFF);
			out[nOutputOffset++]=(byte)((nN1>>>24)&0xFF);
			out[nOutputOffset++]=(byte)(nTemp&0xFF);
			out[nOutputOffset++]=(byte)((nTemp>>>8)&0xFF);
			out[nOutputOffset++]=(byte)((nTemp>>>16)&0xFF);
			out[nOutputOffset++]=(byte)((nTemp>>>24)&0xFF);
		}
	}

	/**
	 * Runs the same 32 rounds as CoderSS on one block whose halves are nData[0] and nData[1], and
	 * replaces them with the result.
	 */
	public static final void CoderSS_N(
	int nMode,
	int[] nData,
	G28147Key key,
	G28147Sblock Sblock)
	{
		int nN1,nN2,nWork,nCoderCycle;
		int[] nKey=key.GetKey();
		byte[] bySblock1024=Sblock.GetExpandedSblock();
		int[] nKeyShedule;
		int nTemp=0;
		if((nMode&G28147_DECRYPTION)!=0)nKeyShedule=m_nDecKeyShedule;
		else nKeyShedule=m_nEncKeyShedule;
			nN1=nData[0];
			nN2=nData[1];
			for(nCoderCycle=0;nCoderCycle<32;nCoderCycle++)
			{
				nWork =nN1+(nKey[nKeyShedule[nCoderCycle]]&0xFFFFffff);
				nTemp=bySblock1024[nWork&0xFF]&0xff;
				nTemp|=(bySblock1024[((nWork>>>8)&0xFF)+0x100]<<8)&0xFF00;
				nTemp|=(bySblock1024[((nWork>>>16)&0xFF)+0x200]<<16)&0xFF0000;
				nTemp|=(bySblock1024[((nWork>>>24)&0xFF)+0x300]<<24)&0xFF000000;
				nTemp=(nTemp<<11)|(nTemp>>>21);
				nTemp=nTemp^nN2;
				if(nCoderCycle<31)
				{
				nN2=nN1;
				nN1=nTemp;
				}
			}
			nData[0]=nN1;
			nData[1]=nTemp;
	}

	/**
	 * Encryption and decryption are the same XOR with the keystream. Only the NOTFIRSTBLOCK bit of
	 * nMode is consulted.
	 */
	public static final void CoderGamma(
	int nMode,
	byte[] in,
	byte[] out,
	int nOffset,
	int nBlocks,
	int nOutputOffset,
	int nGamma[],
	G28147Key key,
	G28147Sblock Sblock)
	{
		int nN[]=new int[4];
		int nDataIndex=nOffset;
			nN[0]=nGamma[0];
			nN[1]=nGamma[1];
			// On a first call the value in nGamma is encrypted once to form the starting counter.
			// With NOTFIRSTBLOCK set, nGamma is taken as the counter an earlier call left.
			if((nMode&G28147_NOTFIRSTBLOCK)==0)CoderSS_N(G28147_ENCRYPTION,nN,key,Sblock);
			nN[2]=nN[0];
			nN[3]=nN[1];
		while(nBlocks-->0)
		{
			// Adds nC1 modulo 2^32-1 by folding the carry back in. For 0xFFFFFFFF, lWork is
			// 0x101010103, adding the carry gives 0x101010104, and the int cast leaves 0x01010104.
			long lWork=(nN[3]&0xFFFFFFFFL)+nC1;
			nN[3]=(int)(lWork+(lWork>>32));
			// The lower half wraps normally, modulo 2^32.
			nN[2]=(int)((nN[2]&0xFFFFffff)+nC2);
			// The counter is copied because CoderSS_N overwrites its array, and nN[2..3] must
			// survive for the next block.
			nN[0]=nN[2];
			nN[1]=nN[3];
			CoderSS_N(G28147_ENCRYPTION,nN,key,Sblock);
			// Shift binds tighter than XOR, so each input byte meets the matching keystream byte,
			// lowest byte of nN[0] first.
			out[nOutputOffset++]=(byte)(in[nDataIndex++]^nN[0]);
			out[nOutputOffset++]=(byte)(in[nDataIndex++]^nN[0]>>>8);
			out[nOutputOffset++]=(byte)(in[nDataIndex++]^nN[0]>>>16);
			out[nOutputOffset++]=(byte)(in[nDataIndex++]^nN[0]>>>24);
			out[nOutputOffset++]=(byte)(in[nDataIndex++]^nN[1]);
			out[nOutputOffset++]=(byte)(in[nDataIndex++]^nN[1]>>>8);
			out[nOutputOffset++]=(byte)(in[nDataIndex++]^nN[1]>>>16);
			out[nOutputOffset++]=(byte)(in[nDataIndex++]^nN[1]>>>24);
		}
		// Saving the counter rather than the keystream lets a later call with NOTFIRSTBLOCK
		// continue the stream.
		nGamma[0]=nN[2];
		nGamma[1]=nN[3];
	}

	/**
	 * Each block XORs the input with the encrypted register, and that ciphertext block becomes the
	 * next register, kept in nGamma between calls.
	 */
	public static final void CoderGammaFB(
	int nMode,
	byte[] in,
	byte[] out,
	int nOffset,
	int nBlocks,
	int nOutputOffset,
	int nGamma[],
	G28147Key key,
	G28147Sblock Sblock)
	{
		int nN[]=new int[2];
		int nNTemp[]=new int[2];
		int nDataIndex=nOffset;
		nN[0]=nGamma[0];
		nN[1]=nGamma[1];
		if((nMode&G28147_DECRYPTION)==G28147_DECRYPTION)
		{
			while(nBlocks-->0)
			{
				CoderSS_N(G28147_ENCRYPTION,nN,key,Sblock);
				// The incoming ciphertext is captured before output is written, so in-place
				// decryption keeps the next register.
				nNTemp[0]=(in[nDataIndex])&0xFF;
				nNTemp[0]|=(((int)in[nDataIndex+1])<<8)&0xFF00;
				nNTemp[0]|=(((int)in[nDataIndex+2])<<16)&0xFF0000;
				nNTemp[0]|=(((int)in[nDataIndex+3])<<24)&0xFF000000;
				nNTemp[1]=(in[nDataIndex+4])&0xFF;
				nNTemp[1]|=(((int)in[nDataIndex+5])<<8)&0xFF00;
				nNTemp[1]|=(((int)in[nDataIndex+6])<<16)&0xFF0000;
				nNTemp[1]|=(((int)in[nDataIndex+7])<<24)&0xFF000000;
				out[nOutputOffset++]=(byte)(in[nDataIndex]^nN[0]);
				out[nOutputOffset++]=(byte)(in[nDataIndex+1]^nN[0]>>>8);
				out[nOutputOffset++]=(byte)(in[nDataIndex+2]^nN[0]>>>16);
				out[nOutputOffset++]=(byte)(in[nDataIndex+3]^nN[0]>>>24);
				out[nOutputOffset++]=(byte)(in[nDataIndex+4]^nN[1]);
				out[nOutputOffset++]=(byte)(in[nDataIndex+5]^nN[1]>>>8);
				out[nOutputOffset++]=(byte)(in[nDataIndex+6]^nN[1]>>>16);
				out[nOutputOffset++]=(byte)(in[nDataIndex+7]^nN[1]>>>24);
				nN[0]=nNTemp[0];
				nN[1]=nNTemp[1];
				nDataIndex+=8;
			}
		}
		else
		{
			while(nBlocks-->0)
			{
				CoderSS_N(G28147_ENCRYPTION,nN,key,Sblock);
				out[nOutputOffset]=(byte)(in[nDataIndex]^nN[0]);
				out[nOutputOffset+1]=(byte)(in[nDataIndex+1]^nN[0]>>>8);
				out[nOutputOffset+2]=(byte)(in[nDataIndex+2]^nN[0]>>>16);
				out[nOutputOffset+3]=(byte)(in[nDataIndex+3]^nN[0]>>>24);
				out[nOutputOffset+4]=(byte)(in[nDataIndex+4]^nN[1]);
				out[nOutputOffset+5]=(byte)(in[nDataIndex+5]^nN[1]>>>8);
				out[nOutputOffset+6]=(byte)(in[nDataIndex+6]^nN[1]>>>16);
				out[nOutputOffset+7]=(byte)(in[nDataIndex+7]^nN[1]>>>24);
				// When encrypting, the next register is the ciphertext just written to out.
				nN[0]=out[nOutputOffset]&0xFF;
				nN[0]|=(((int)out[nOutputOffset+1])<<8)&0xFF00;
				nN[0]|=(((int)out[nOutputOffset+2])<<16)&0xFF0000;
				nN[0]|=(((int)out[nOutputOffset+3])<<24)&0xFF000000;
				nN[1]=out[nOutputOffset+4]&0xFF;
				nN[1]|=(((int)out[nOutputOffset+5])<<8)&0xFF00;
				nN[1]|=(((int)out[nOutputOffset+6])<<16)&0xFF0000;
				nN[1]|=(((int)out[nOutputOffset+7])<<24)&0xFF000000;
				nDataIndex+=8;
				nOutputOffset+=8;
			}
		}
		nGamma[0]=nN[0];
		nGamma[1]=nN[1];
	}

	/**
	 * XORs each 8-byte block into the running pair from nImit, then applies 16 rounds keyed by
	 * words 0-7 twice. Zero blocks leave nImit unchanged.
	 */
	public static final void Imit(
	byte[] byData,
	int nOffset,
	int nBlocks,
	int[] nImit,
	G28147Key key,
	G28147Sblock Sblock)
	{
		int nN1,nN2,nWork,nTemp,nCoderCycle,nDataIndex=nOffset;
		int[] nKey=key.GetKey();
		byte[] bySblock1024=Sblock.GetExpandedSblock();
		nN1=nImit[0];
		nN2=nImit[1];
		while(nBlocks-->0)
		{
			nN1^=byData[nDataIndex++]&0xff;
			nN1^=(((int)byData[nDataIndex++])<<8)&0xFF00;
			nN1^=(((int)byData[nDataIndex++])<<16)&0xFF0000;
			nN1^=(((int)byData[nDataIndex++])<<24)&0xFF000000;
			nN2^=byData[nDataIndex++]&0xff;
			nN2^=(((int)byData[nDataIndex++])<<8)&0xFF00;
			nN2^=(((int)byData[nDataIndex++])<<16)&0xFF0000;
			nN2^=(((int)byData[nDataIndex++])<<24)&0xFF000000;
			for(nCoderCycle=0;nCoderCycle<16;nCoderCycle++)
			{
				nWork =nN1+(nKey[m_nEncKeyShedule[nCoderCycle]]&0xFFFFffff);
				nTemp=bySblock1024[nWork&0xFF]&0xff;
				nTemp|=(bySblock1024[((nWork>>>8)&0xFF)+0x100]<<8)&0xFF00;
				nTemp|=(bySblock1024[((nWork>>>16)&0xFF)+0x200]<<16)&0xFF0000;
				nTemp|=(bySblock1024[((nWork>>>24)&0xFF)+0x300]<<24)&0xFF000000;
				nTemp=(nTemp<<11)|(nTemp>>>21);
				nTemp=nTemp^nN2;
				// Unlike CoderSS, every round here swaps the halves.
				nN2=nN1;
				nN1=nTemp;
			}
		}
		nImit[0]=nN1;
		nImit[1]=nN2;
	}

	/**
	 * This is the key-word index for each of the 32 rounds.
	 */
	private static final int m_nEncKeyShedule[]=new int[]{
		0,1,2,3,4,5,6,7,
		0,1,2,3,4,5,6,7,
		0,1,2,3,4,5,6,7,
		7,6,5,4,3,2,1,0
	};
	private static final int m_nDecKeyShedule[]=new int[]{
		0,1,2,3,4,5,6,7,
		7,6,5,4,3,2,1,0,
		7,6,5,4,3,2,1,0,
		7,6,5,4,3,2,1,0
	};

	/**
	 * These constants are added to the upper and lower counter halves in CoderGamma.
	 */
	private final static int nC1=0x01010104;
	private final static int nC2=0x01010101;
}
