/*
 * Produces and checks DSTU 4145 signatures over a binary-field curve, taking the message digest
 * either from bytes fed through update or from a hash the caller supplies. init must run first: it
 * picks signing or verifying mode, stores the key and its parameters, and builds the G3411Hash
 * that update feeds. sign and verify finish that hash, or reverse a supplied hash's bytes, then
 * call generateSignature or verifySignature. Both convert the hash to a field element with
 * hashToFieldElement. In debug mode a fixed e replaces the random one, for exactly one signature.
 */
package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECFieldElement;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;
import com.ixrodor.util.PLYUtils;

import java.io.PrintStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

public class DSTUSignEngine implements Cloneable {
	
    /**
     * Holds one presignature: the random e and the x coordinate of eP as a field element.
     */
    static class DSTUPresign {
    	public ECFieldElement m_feFe;
    	public BigInteger m_bnE;
    }	
	/**
	 * Static, so switching on the dump of hashes, signatures and parameters affects every engine
	 * instance at once.
	 */
	public static boolean enableDebugOutput = false;
	public static PrintStream debugOut = System.out;
	
	protected DSTUSignParams m_params;
	protected DSTUKey m_key;
	protected SecureRandom m_rnd;
	protected G3411Hash m_hash;
	protected boolean m_bDebug = false;
	protected BigInteger m_bnE;

	/**
	 * Создание узуальной копии
	 * 
	 * @param right
	 *            Оригинал
	 */
	public DSTUSignEngine(DSTUSignEngine right) {
		this.m_params = right.m_params;
		this.m_key = right.m_key;
		this.m_rnd = right.m_rnd;
		// The source's hash object is passed to a new G3411Hash, so both engines continue from the
		// same digest state.
		this.m_hash = new G3411Hash(right.m_hash);
		this.m_bDebug = right.m_bDebug;
		this.m_bnE = right.m_bnE;
		this.signing_mode = right.signing_mode;		
	}
	
	public Object clone(){
		return new DSTUSignEngine(this);
	}	

	/**
	 * m_hash stays null here, so init must be called before any update, sign or verify.
	 */
	public DSTUSignEngine(SecureRandom rnd){
    	this.m_rnd = rnd;
    }
    
    protected boolean signing_mode;
    /**
     * m_key is stored before the type check, so a rejected key is still left in the field when the
     * exception is thrown.
     */
    public void init(boolean bForSigning, DSTUKey key) throws InvalidKeyException{
    	this.m_key = key;
    	this.signing_mode = bForSigning; 
    	if(bForSigning){    		
    		if(!(key instanceof DSTUPrivateKey))
    		throw new InvalidKeyException("Ключ не является экземпляром секретного ключа ЦП");
    	}else if(!(key instanceof DSTUPublicKey))
    		throw new InvalidKeyException("Ключ не является экземпляром открытого ключа ЦП");
    	this.m_params = key.getParams();
    	// When the parameters carry no S-box, a default G28147Sblock is used for the hash.
    	G28147Sblock Sblock = this.m_params.getSblock();
    	if(null == Sblock){
    		Sblock = new G28147Sblock();
    	}
    	this.m_hash = new G3411Hash(Sblock);  	
    }
    
    public void update(byte[] data, int nOffset, int nLength){
    	this.m_hash.Update(data, nOffset, nLength);
    }
    public void update(byte[] data){
    	this.m_hash.Update(data, 0, data.length);
    }
    public void update(byte b){
    	byte[] data = new byte[1];
    	data[0] = b;
    	this.m_hash.Update(data, 0, 1);
    }
    /**
     * Completes the digest accumulated through update and checks the signature against it.
     */
    public boolean verify(byte[] sign){
    	this.m_hash.Final();
    	byte[] h = this.m_hash.get_hash_be();
    	DSTUSignature s = new DSTUSignature(sign);
    	return verifySignature(h,s);
    }

    /**
     * The supplied hash goes through DSTUUtils.reverseArray, so it is expected in the opposite
     * byte order to the one verifySignature uses.
     */
    public boolean verify(byte[] hashValue, byte[] signature){
    	byte[] hashReversed = DSTUUtils.reverseArray(hashValue);
    	DSTUSignature s = new DSTUSignature(signature);
    	return verifySignature(hashReversed,s);
    }

    public byte[] sign(){
    	this.m_hash.Final();
    	byte[] h = this.m_hash.get_hash_be();
    	DSTUSignature s = generateSignature(h);
    	return s.getEncoded(0);
    }

    public byte[] sign(byte[] hashValue){
    	byte[] hashReversed = DSTUUtils.reverseArray(hashValue);
    	DSTUSignature s = generateSignature(hashReversed);
    	return s.getEncoded(0);
    }
    
    /**
     * Проеобразование хеш значения к типу аффиннойкоординаты точки на кривой
     * @param byHash Хешв начения в новом формате
     * @return Аффинная координата точки
     */
    protected ECFieldElement hashToFieldElement(byte[] byHash){
    	// Hashes shorter than 20 bytes give null; generateSignature then throws
    	// IllegalArgumentException and verifySignature returns false.
    	if(byHash.length < 20)
    	{
    		return null;
    	}
    	// The hash is cut to at most m bits, taken from its end. Example: a 32-byte hash with m =
    	// 163 gives nH = 163 and a 21-byte buffer copied from offset 11, and the mask 0xFF >>> 5 =
    	// 0x07 keeps 3 bits of the first byte, 163 bits in all.
    	int nH = byHash.length * 8;
    	if(nH > m_params.getField().getM())
    		nH = m_params.getField().getM();
    	byte[] byH = new byte[((nH+7)&0xFFFFFFF8)/8];
    	System.arraycopy(byHash, byHash.length - byH.length, byH, 0, byH.length);
    	int nMask = 0xFF >>> (((nH+7)&0xFFFFFFF8) - nH);
    	byH[0] &= (byte) nMask;
    	BigInteger bnHash = new BigInteger(1, byH);
    	// A zero value is replaced by one, so the element is never zero.
    	if(bnHash.compareTo(BigInteger.ZERO) == 0)
    		bnHash = BigInteger.ONE;
    	return new ECFieldElement.F2m(m_params.getField(), bnHash);
    }
    

    /**
     * Проеобразование хеш значения к типу аффиннойкоординаты точки на кривой
     * по алгоритму ошибочной реализации DSTU 4145-02
     * @param byHash Хеш в начения в новом формате
     * @return Аффинная координата точки
     */
    protected ECFieldElement hashToFieldElement_buggy(byte[] byHash){
    	if(byHash.length < 20)
    	{
    		return null;
    	}
    	int nH = byHash.length * 8;
    	// Same steps as hashToFieldElement, but the limit is the bit length of the base point
    	// order rather than m. Example: an order of 161 bits gives 21 bytes and mask 0xFF >>> 7 =
    	// 0x01.
    	int bitlength = m_params.getBasePointOrder().bitLength(); 
    	if(nH > bitlength)
    		nH = bitlength;
    	byte[] byH = new byte[((nH+7)&0xFFFFFFF8)/8];
    	System.arraycopy(byHash, byHash.length - byH.length, byH, 0, byH.length);
    	int nMask = 0xFF >>> (((nH+7)&0xFFFFFFF8) - nH);
    	byH[0] &= (byte) nMask;
    	BigInteger bnHash = new BigInteger(1, byH);
    	if(bnHash.compareTo(BigInteger.ZERO) == 0)
    		bnHash = BigInteger.ONE;
    	return new ECFieldElement.F2m(m_params.getField(), bnHash);
    }

    
    public DSTUSignature generateSignature(byte[] byHash) throws IllegalArgumentException{        
    	ECFieldElement feH = hashToFieldElement(byHash);    	
    	DSTUPrivateKey priKey = (DSTUPrivateKey)m_key;
    	if(null == feH)
    		throw new IllegalArgumentException("Illegal hash value");      			
    	else
    	{
    		// Retries with a new presignature whenever y or s comes out zero; in debug mode the
    		// fixed e would repeat the same result, so it throws instead.
    		while(true)
    		{
    			DSTUPresign pre = genPresign();
    			// 3 y:=e(tildae)*h
    			ECFieldElement feY = feH.multiply(pre.m_feFe);
    			if(feY.toBigInteger().compareTo(BigInteger.ZERO) == 0){
    				if(this.m_bDebug)
    					throw new IllegalArgumentException("illegal value of secret parameter in debug mode");
    				continue;
    			}
    			// 4 r:= floor(y) mod 2^(l-1)
    			BigInteger bnR = DSTUUtils.truncate(feY.toBigInteger(), this.m_params.m_BasePointOrder.bitLength()-1);				
    			// 5 s:=(r*d+tildae*) mod n
    			BigInteger bnS = priKey.getPrivateKey().multiply(bnR);
    			bnS = bnS.add(pre.m_bnE);
    			bnS = bnS.mod(this.m_params.getBasePointOrder());
    			
    			if(bnS.compareTo(BigInteger.ZERO)==0){
    				if(this.m_bDebug)
    					throw new IllegalArgumentException("illegal value of secret parameter in debug mode");
    				continue;
    			}
    			// Debug mode is cleared after the first successful signature, so the fixed e is
    			// used only once.
    			m_bDebug = false;				
    			BigInteger bnR1 = bnR;
    			BigInteger bnS1 = bnS;
    			int sigLength = this.m_params.getSignLength();
    			DSTUSignature sign = new DSTUSignature(bnR1, bnS1,sigLength);
    			if (enableDebugOutput) {
    				debugOut.println("Message hash:\t" + DSTUUtils.toHex(DSTUUtils.reverseArray(byHash)));
    				debugOut.println("Signature R:\t" + DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(sign.getR())));
    				debugOut.println("Signature S:\t" + DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(sign.getS())));
    				debugOut.println("params: "+ this.m_params.toString());    				
    			}
    			return sign;    			
    		}    			
    	}    	
    }
        
    public boolean verifySignature(byte[] byHash, DSTUSignature sign){
    	BigInteger bnR = sign.getR();
    	BigInteger bnS = sign.getS();
    	DSTUPublicKey pubKey = (DSTUPublicKey)m_key;
		// 1 и 2
    	if (enableDebugOutput) {
    		debugOut.println("Message hash:\t" + DSTUUtils.toHex(DSTUUtils.reverseArray(byHash)));
    		debugOut.println("Signature R:\t" + DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(sign.getR())));
    		debugOut.println("Signature S:\t" + DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(sign.getS())));
    		DSTUPoint pubKeyPoint = pubKey.getPublicKey(false);
    		debugOut.println("Public key X:\t" + DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getX())));
    		debugOut.println("Public key Y:\t" + DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getY())));
    		debugOut.println("params: "+ this.m_params.toString());    				
    	}    	
    	// r and s must both lie in 1 to n-1, otherwise the signature is rejected before any point
    	// arithmetic.
    	if(bnR.compareTo(this.m_params.m_BasePointOrder) >= 0 ||
    	   bnR.compareTo(BigInteger.ZERO) == 0 ||
    	   bnS.compareTo(this.m_params.m_BasePointOrder) >= 0 ||
    	   bnS.compareTo(BigInteger.ZERO) == 0)
    	   return false;
 	   
 	   ECFieldElement feH = hashToFieldElement(byHash);
 	   if(null == feH)
 		   return false;
 	   ECPoint ptP = this.m_params.getBasePointEC();
 	   ECPoint ptQ = pubKey.toECPoint();
 	   // 3 R := sP + rQ
 	   ECPoint ptR =  ptP.multiply(bnS).add(ptQ.multiply(bnR));
 	   
 	   // 4 y := xR * h
 	   ECFieldElement feY = ptR.getX().multiply(feH);
 	   
 	   // 5 r' := floor(y) mod 2^(l-1)
 	   BigInteger bnY = feY.toBigInteger();
 	   bnY = DSTUUtils.truncate(bnY, this.m_params.m_BasePointOrder.bitLength()-1);
 	   
 	   // If the standard conversion does not reproduce r, the signature is also accepted when the
 	   // hashToFieldElement_buggy conversion does.
 	   if(bnY.compareTo(bnR) != 0){
 		   // try another hash value conversion algoritm
 		   feH = hashToFieldElement_buggy(byHash);
 		   if(null == feH)
 			   return false;
 		   feY = ptR.getX().multiply(feH);
 		   
 		   // 5 r' := floor(y) mod 2^(l-1)
 		   bnY = feY.toBigInteger();
 		   bnY = DSTUUtils.truncate(bnY, this.m_params.m_BasePointOrder.bitLength()-1);

   		   if(bnY.compareTo(bnR) != 0)
 			   return false;
 	   }
 	   // 6 if r'=r = true else false
 	   return true;
    }
    
	protected DSTUPresign genPresign(){
		DSTUPresign pre = new DSTUPresign();
		do {
			// 1 Случайным образом генерируется натуральное число e, e < n
			if(m_bDebug)
				pre.m_bnE = m_bnE;
			else
				do{
					// Draws random numbers of the same bit length as n until one falls strictly
					// between 0 and n.
					pre.m_bnE = new BigInteger(m_params.getBasePointOrder().bitLength(), m_rnd);
				}while(pre.m_bnE.compareTo(BigInteger.ZERO) <= 0
						|| pre.m_bnE.compareTo(m_params.getBasePointOrder()) >= 0);
			// 2 P = eA и y' = x(P)
			ECPoint P = m_params.getBasePointEC().multiply(pre.m_bnE);
			// A point whose x coordinate is zero is rejected and e is drawn again; with a fixed
			// debug e that would never end, so an exception is thrown.
			if(P.getX().toBigInteger().compareTo(BigInteger.ZERO) > 0){
				ECFieldElement xr = P.getX();
				pre.m_feFe = xr;				
				return pre;			
			}
			if(m_bDebug)
				throw new RuntimeException("Invalid 'e' debug parameter value.");
		}while(true);
	}

	/**
	 * The given e replaces the random one for the next signature, and a zero y or s throws instead
	 * of retrying.
	 */
	public void enableDebugMode(BigInteger e){
		m_bDebug = true;
		m_bnE = e;
	}
	public int getMinSignSize(){
		int size = this.m_params.m_BasePointOrder.bitLength();
		// Rounds the bit length of n up to a whole number of bytes, in bits, and doubles it for r
		// and s. Example: 163 bits gives 168, so the result is 336.
		size = 2 * ((size + 7) & 0xFFFFFFF8);
		return size;
	}
}
