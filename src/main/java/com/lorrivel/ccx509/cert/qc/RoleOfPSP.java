/*
 * Name and id string pair describing one PSP role.
 */
package com.lorrivel.ccx509.cert.qc;

public interface RoleOfPSP {

    String getName();

    String getId();
}
