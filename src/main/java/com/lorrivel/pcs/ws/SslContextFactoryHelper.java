package com.lorrivel.pcs.ws;

import java.math.BigInteger;

import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SslContextFactoryHelper {
	
	private static final BigInteger K = new BigInteger("12315678");
	
	/**
	 * Unmasks aP by XOR with K and sets the result as both passwords. aP must be a decimal integer
	 * string, or a NumberFormatException is thrown.
	 */
	public static void prepareKeyStore(SslContextFactory aSslContextFactory, String aP) {
		
		// The given value is the password masked by XOR with K
		String p = (new BigInteger(aP)).xor(K).toString();
		
		aSslContextFactory.setKeyStorePassword(p);
		aSslContextFactory.setKeyManagerPassword(p);
		
	}
	
}
