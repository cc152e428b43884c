/*
 * Passes bytes through unchanged from a wrapped stream while feeding each byte read into a shared
 * CryptoState; bulk reads also go through read() via InputStream's default implementations.
 */
package com.lorrivel.ccx509.core.ctx;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class ImitInputStream extends InputStream{

	private InputStream is;

	private CryptoState state;

	public ImitInputStream( ) {

	}

  
	public CryptoState getState(){
		return this.state;
	}
  
	public ImitInputStream( InputStream is, CryptoState state) throws InvalidAlgorithmParameterException, InvalidKeyException {
		this.is = is;
		this.state = state;
	}
	@Override
	public int read() throws IOException {
		int b = this.is.read();
		// At end of stream, -1 is not passed to update.
		if (b != -1) {
			this.state.update((byte) b);
		}
		return b;
	}


}
