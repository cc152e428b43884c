/*
 * Known-answer self-test of Diffie–Hellman key agreement with DSTU 4145 domain parameters. Two
 * parties are built from fixed key values, and each combines its own private key with the other
 * party's public key. The test passes only when both parties reach the same shared key and that
 * key equals byRefSharedKey. A failed key check, a mismatch or any of the three caught exceptions
 * gives false.
 */
package com.lorrivel.tests;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.security.InvalidKeyException;

public class TestDSTU15946 {
	// Эталон общего ключа и открытые ключи ниже (d·P в сжатой форме): Bouncy Castle 1.87, ГОСТ 34.311
	// (таблица ДСТУ 4145 по умолчанию) от сжатой общей точки с кофактором
	private static final byte[] byRefSharedKey = new byte[] {
		17, (byte)200, 122, (byte)132, (byte)193, (byte)244, 61,
		41, 83, 37, (byte)175, (byte)147, (byte)238, (byte)186, 31,
		(byte)171, (byte)253, (byte)235, (byte)152, 76, (byte)214, (byte)190, (byte)252,
		(byte)214, (byte)167, (byte)128, (byte)159, (byte)145, 104,
		34, 32, (byte)240
	};

	/**
	 * silent controls only console output; the returned value is the same either way.
	 */
	public static boolean Test(boolean silent) {
		if (!silent) {
			System.out.print("Тест протокола ДХ по ДСТУ 15946: ");
		}

		try {
			// The field, coefficients and order are the same as in TestDSTU4145; here the base
			// point is passed as an encoded byte string instead of a DSTUPoint.
			DSTUDHDomainParams pars = new DSTUDHDomainParams(new DSTUField(163, 7, 6, 3, true),
										   BigInteger.ONE,
										   DSTUUtils.hexToBigInteger("05FF6108462A2DC8210AB403925E638A19C1455D21"),
										   DSTUUtils.hexToBigInteger("0400000000000000000002BEC12BE2262D39BCF14D"),
										   DSTUUtils.hexToByteArray("04072D867F93A93AC27DF9FF01AFFE74885C8C54042000224A9C3947852B97C5599D5F4AB81122ADC3FD9B"),
										   new G28147Sblock(),
										   true);

			DSTUDHPublicKey pubKey1 = new DSTUDHPublicKey(pars, DSTUUtils.hexToByteArray("03079db54f675e77f1c20afcde84d2c7cc39f0fe8d6d"), true);
	
			DSTUDHPublicKey pubKey2 = new DSTUDHPublicKey(pars, DSTUUtils.hexToByteArray("03003e9e3bc2ba62667e7cdc495f496f77c1b2ce7cb8"), true);
	
			DSTUDHPrivateKey priKey1 = new DSTUDHPrivateKey(pars, DSTUUtils.hexToBigInteger("0385d118f166b760531b0e091c3c5b7d778f71c211"));
	
			// A private key that does not match its public key ends the test with false before any
			// agreement is computed.
			if (false == priKey1.verify(pubKey1)) {
				if (!silent) {
					System.out.println("Секретный ключ не соответствует открытому.");
				}
	
				return false;
			}
	
			DSTUDHPrivateKey priKey2 = new DSTUDHPrivateKey(pars, DSTUUtils.hexToBigInteger("00b050cff78f72c73d312fb845e3f985d3147b7031"));
	
			if (false == priKey1.verify(pubKey1)) {
				if (!silent) {
					System.out.println("Секретный ключ не соответствует открытому.");
				}
	
				return false;
			}
	
			// The engine is rebuilt for the second party so that each side uses its own private
			// key against the other side's public key.
			DSTUDHProtocol engine = new DSTUDHProtocol(priKey1);
			byte[] sharedKey1 = engine.getSharedKey(pubKey2).getEncoded();
			
			engine = new DSTUDHProtocol(priKey2);
			byte[] sharedKey2 = engine.getSharedKey(pubKey1).getEncoded();
			
			// Both conditions must hold: party one's key equals the stored reference, and the two
			// keys are equal, so an agreement that is symmetric but wrong still fails.
			if (DSTUUtils.equals(sharedKey1, byRefSharedKey) && DSTUUtils.equals(sharedKey1, sharedKey2)) {
				if (!silent) {
					System.out.println("тест прошёл");
				}
	
				return true;
			} else {
				if (!silent) {
					System.out.println("тест НЕ ПРОШЁЛ");
				}
	
				return false;
			}
		} catch (InvalidKeyException e) {
			// Each of the three caught exceptions ends the test with false; the stack trace prints
			// only when silent is false.
			if (!silent) {
				e.printStackTrace();
			}
	
			return false;
		} catch (DSTUInvalidPolyException e) {
			if (!silent) {
				e.printStackTrace();
			}
	
			return false;
		} catch (DSTUInvalidDomainParamsException e) {
			if (!silent) {
				e.printStackTrace();
			}
	
			return false;
		}
	}	
}
