/*
 * Pairs an authorization number identifier with a PSD2 QC type, both read-only.
 */
package com.lorrivel.ccx509.cert.qc;

public interface PSD2Info {

    PSD2AuthorizationNumberIdentifierInfo getAuthNumberInfo();

    PSD2QcType getPsd2Info();
}
