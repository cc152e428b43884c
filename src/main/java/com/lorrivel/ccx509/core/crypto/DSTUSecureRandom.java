/*
 * Supplies random bytes to DSTU 4145 code and to any SecureRandom caller from one static generator
 * shared by all instances. The static block chooses that generator once at class load. nextBytes
 * and nextBigInteger both draw through the locked nextByte, so every instance consumes the same
 * sequence.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.DSTU4145Core.DSTU4145Rnd;
import com.lorrivel.DSTU4145Core.IDSTU4145Rnd;
import com.lorrivel.ccx509.core.crypto.random.DSTU7624SecureRandom;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

public class DSTUSecureRandom extends SecureRandom implements IDSTU4145Rnd {

	private static final long serialVersionUID = 9029152766907018167L;
	
	protected static IDSTU4145Rnd random;
	public static boolean useKupynaRnd = false;
	
	static {
		if (random == null) {
			try {
				// The flag is read only here during class initialization, where it still holds
				// false, so assigning it later does not change the generator.
				if(useKupynaRnd){
					byte[] key_bytes = new byte[32];
					SecureRandom rnd = new SecureRandom();
					rnd.nextBytes(key_bytes);
					G28147Key key = new G28147Key(key_bytes);
					byte[] S = new byte[8];
					rnd.nextBytes(S);
					G28147Sblock sbox = new G28147Sblock(); 
					random = new DSTU4145Rnd(sbox, key, S);
				} else {
					random = new DSTU7624SecureRandom();
				}
			} catch (InvalidKeyException e) {
				throw new RuntimeException("Помилка ініціалізації генератора випадкової послідовності.", e);
			}						
		}
	}
	
	public DSTUSecureRandom() {
		super();
	}
	
	protected DSTUSecureRandom(byte[] seed) {
		super(); //seed - ігнорується !
	}
	
	@Override
	public byte nextBit() {
		// Locks on the shared generator so calls from concurrent instances cannot interleave its
		// state.
		synchronized (random) {
			return random.nextBit();
		}
	}

	@Override
	public byte nextByte() {
		synchronized (random) {
			return random.nextByte();
		}
	}

	@Override
	public void nextBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = this.nextByte();
		}
	}

	@Override
	public BigInteger nextBigInteger(int nBits) {
		// BigInteger's constructor pulls its random bits through this object's nextBytes, and so
		// through the shared generator.
		return new BigInteger(nBits, this);
	}

}
