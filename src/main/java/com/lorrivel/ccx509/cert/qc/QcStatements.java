/*
 * Gives read access to a QcType; that is the only member declared.
 */
package com.lorrivel.ccx509.cert.qc;

public interface QcStatements {

    QcType getQcType();
}
