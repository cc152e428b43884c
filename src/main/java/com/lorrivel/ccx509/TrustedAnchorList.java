/*
 * Exposes a collection of certificate info entries through a single getter.
 */
package com.lorrivel.ccx509;

import java.util.Collection;

public interface TrustedAnchorList {
    Collection<? extends CCX509CertificateInfo> getCertificates();
}
