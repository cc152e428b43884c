/*
 * Subtype of G28147Key that adds only two constructors, passing int or byte key material to the
 * superclass, which may throw InvalidKeyException.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.ixrodor.security.G28147Key;

import java.security.InvalidKeyException;

public class Gost28147SecretKey
    extends G28147Key
{
  /**
   * Fixed so serialized keys stay readable while the class shape stays compatible.
   */
  private static final long serialVersionUID =
      -359192403649559661L;

  /**
   * Constructor.
   * 
   * @param nKey
   * @throws InvalidKeyException
   */
  public Gost28147SecretKey(int[] nKey)
      throws InvalidKeyException
  {
    super(nKey);
  }

  /**
   * Constructor.
   * 
   * @param byKey
   * @throws InvalidKeyException
   */
  public Gost28147SecretKey(byte[] byKey)
      throws InvalidKeyException
  {
    super(byKey);
  }

}
