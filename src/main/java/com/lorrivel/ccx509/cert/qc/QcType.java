/*
 * Reports which QC types are enabled, by flag or by identifier string; ESIGN, ESEAL and WEB hold
 * the getId strings of three QCStatementOids entries.
 */
package com.lorrivel.ccx509.cert.qc;

import com.lorrivel.ccx509.core.certs.qc.QCStatementOids;

import java.util.Collection;

public interface QcType {
    String ESIGN = QCStatementOids.id_etsi_qct_esign.getId();
    String ESEAL = QCStatementOids.id_etsi_qct_eseal.getId();
    String WEB   = QCStatementOids.id_etsi_qct_web.getId();

    boolean esignEnabled();

    boolean esealEnabled();

    boolean webEnabled();

    boolean enabled(String qcType_qualifierId);

    Collection<String> getTypes();
}
