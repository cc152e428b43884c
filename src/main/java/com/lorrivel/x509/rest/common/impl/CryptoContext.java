/*
 * Wraps one crypto context object of any type, treating it as valid exactly when the wrapped
 * object is not null.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.ICryptoContext;

public class CryptoContext<V> implements ICryptoContext<V> {
  private V context;

  public CryptoContext(V aContext) {
    this.context = aContext;
  }

  @Override
  public V getBaseInstance() {
    return context;
  }

  @Override
  public boolean isValid() {
    return context != null;
  }

}
