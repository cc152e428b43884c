package com.lorrivel.pcs.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;

class SslContextFactoryHelperTest {

	@Test
	void unmasksKeyStorePassword() {
		SslContextFactory.Server factory = new SslContextFactory.Server();
		String masked = new BigInteger("4711").xor(new BigInteger("12315678")).toString();

		SslContextFactoryHelper.prepareKeyStore(factory, masked);

		assertEquals("4711", factory.getKeyStorePassword());
		assertEquals("4711", factory.getKeyManagerPassword());
	}
}
