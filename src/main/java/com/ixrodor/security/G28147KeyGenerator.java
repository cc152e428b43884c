/*
 * Makes keys from 32 bytes drawn from the supplied SecureRandom.
 */
package com.ixrodor.security;

import java.security.InvalidKeyException;
import java.security.SecureRandom;

public class G28147KeyGenerator
{

	/***
	 * ctor
	 *
	 * @param rnd
	 */

	public G28147KeyGenerator(SecureRandom rnd)
	{
		m_rnd=rnd;
	}

	/***
	 * key generator
	 *
	 *         <p/>
	 *         Generates new key
	 */


	public G28147Key generate()
	{
		byte[] byKey=new byte[32];
		m_rnd.nextBytes(byKey );
		G28147Key key=null;
		// Key stays null only if the constructor throws; 32 bytes pass its length check.
		try { key=new G28147Key(byKey); } catch(InvalidKeyException e) {}
		return key;
	}

	protected SecureRandom m_rnd;

}
