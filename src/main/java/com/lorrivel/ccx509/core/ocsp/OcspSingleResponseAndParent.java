/*
 * Pairs one SingleResponse with the BasicOcspResponse it was read from, so a match result still
 * reaches the enclosing response; the constructor rejects null for either.
 */
package com.lorrivel.ccx509.core.ocsp;

import java.util.Objects;

import ply.bouncycastle.asn1.ocsp.SingleResponse;

public class OcspSingleResponseAndParent {

  private final SingleResponse singleResponse;
  private final BasicOcspResponse parent;

  public OcspSingleResponseAndParent(SingleResponse singleResponse, BasicOcspResponse parent) {
    this.singleResponse = Objects.requireNonNull(singleResponse);
    this.parent = Objects.requireNonNull(parent);
  }

  public SingleResponse getSingleResponse() {
    return singleResponse;
  }

  public BasicOcspResponse getParent() {
    return parent;
  }
}
