/*
 * Key store specification that reports the CONVENTIONAL type and inherits the temporary parameter
 * handling unchanged.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.EKeyStoreType;

public class ConventionalKeyStoreSpecification extends AKeyStoreSpecification {

  @Override
  public EKeyStoreType getKeyStoreType() {
    return EKeyStoreType.CONVENTIONAL;
  }
}
