/*
 * Semantics identifier data, extended with string accessors for a PSP identifier and an NCA id.
 */
package com.lorrivel.ccx509.cert.qc;

public interface PSD2AuthorizationNumberIdentifierInfo extends SemanticsIdentifierInfo {

    String getPspIdentifier();

    String getNcaId();
}
