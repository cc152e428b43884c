/*
 * Known-answer self-test of DSTU 4145-2002 signatures with fixed curve parameters and a fixed key
 * pair. It signs a fixed hash, compares the encoded signature byte for byte with a reference, and
 * then verifies the same signature with the public key. Each step that fails returns false at
 * once, so later steps run only after earlier ones pass.
 */
package com.lorrivel.tests;

import com.lorrivel.DSTU4145Core.DSTU4145Rnd;
import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUSignature;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.security.InvalidKeyException;

public class TestDSTU4145 {
	/**
	 * Returns true only if the key check, the reference comparison and the verification all pass;
	 * silent only suppresses console output.
	 */
	public static boolean Test(boolean silent) {
		if (!silent) {
			System.out.print("Тест выработки ЦП по ДСТУ 4145-2002: ");
		}

		try {
			DSTUSignParams pars = new DSTUSignParams(new DSTUField(163, 7, 6, 3, true),
										   BigInteger.ONE,
										   DSTUUtils.hexToBigInteger("05FF6108462A2DC8210AB403925E638A19C1455D21"),
										   DSTUUtils.hexToBigInteger("0400000000000000000002BEC12BE2262D39BCF14D"),
										   new DSTUPoint(DSTUUtils.hexToBigInteger("072D867F93A93AC27DF9FF01AFFE74885C8C540420"),
													   DSTUUtils.hexToBigInteger("224A9C3947852B97C5599D5F4AB81122ADC3FD9B")),
										   new G28147Sblock(),
										   0,
										   true);

			DSTUPublicKey pubKey = new DSTUPublicKey(pars, new DSTUPoint(DSTUUtils.hexToBigInteger("57DE7FDE023FF929CB6AC785CE4B79CF64ABDC2DA"),
																DSTUUtils.hexToBigInteger("3E85444324BCF06AD85ABF6AD7B5F34770532B9AA")), true);
			// Личный ключ из примера ДСТУ 4145-2002
			DSTUPrivateKey priKey = new DSTUPrivateKey(pars, DSTUUtils.hexToBigInteger("188301ABB385CFB49D5A7B1612EFF69163F2F7C31"));
	
			// A mismatched key pair fails the test before any signing.
			if (false == priKey.verify(pubKey)) {
				if (!silent) {
					System.out.println("Секретный ключ не соответствует открытому.");
				}
	
				return false;
			}
	
			DSTUSignEngine engine = new DSTUSignEngine(new DSTU4145Rnd());
			byte[] signRef = DSTUUtils.hexToByteArray("02100D86957331832B8E8C230F5BD6A332B3615ACA0274EA2C0CAA014A0D80A424F59ADE7A93068D08A7");
			// The 32-byte value is signed as given; nothing is hashed in this test.
			byte[] hash = DSTUUtils.hexToByteArray("09C9C44277910C9AAEE486883A2EB95B7180166DDF73532EEB76EDAEF52247FF");
	
			engine.init(true, priKey);
			// enableDebugMode receives a fixed value after init(true, ...) and before
			// generateSignature; comparing with a constant signRef can pass only if signing gives
			// the same bytes on every run.
			engine.enableDebugMode(DSTUUtils.hexToBigInteger("1025E40BD97DB012B7A1D79DE8E12932D247F61C6"));
			DSTUSignature sign = engine.generateSignature(hash);
			// The encoding length comes from the parameters, so bySign and signRef are compared at
			// a fixed length.
			byte[] bySign = sign.getEncoded(pars.getSignLength());
	
			if (!DSTUUtils.equals(signRef, bySign)) {
				if (!silent) {
					System.out.println("тест НЕ ПРОШЁЛ");
				}
	
				return false;
			} else {
				if (!silent) {
					System.out.println("тест прошёл");
				}
	
				if (!silent) {
					System.out.print("Тест проверки ЦП по ДСТУ 4145-2002: ");
				}
	
				// Verification re-initialises the same engine with the public key and checks the
				// DSTUSignature object rather than bySign, so only the comparison above tests the
				// encoding.
				engine.init(false, pubKey);
	
				if (engine.verifySignature(hash, sign)) {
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
			}
		} catch (InvalidKeyException e) {
			// Any of the three caught exceptions ends the test with false, and the stack trace
			// prints only when silent is false.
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
