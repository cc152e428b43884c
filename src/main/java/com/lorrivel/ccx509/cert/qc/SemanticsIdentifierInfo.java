/*
 * Read-only identifier data: a type reference, the identifier value and a country code.
 */
package com.lorrivel.ccx509.cert.qc;

public interface SemanticsIdentifierInfo {

    String getIdTypeRef();

    String getIdentifier();

    String getCountryCode();
}
