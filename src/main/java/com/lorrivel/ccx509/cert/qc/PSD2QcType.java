/*
 * Read-only view of the PSP roles plus the NCA name and NCA id strings.
 */
package com.lorrivel.ccx509.cert.qc;

import java.util.Collection;

public interface PSD2QcType {

    Collection<? extends RoleOfPSP> getRolesOfPSP();

    String getNcaName();

    String getNcaId();
}
