package com.lorrivel.ccx509.core.certs.qc;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Набір ASN1ObjectIdentifier для роботи з QC.
 *
 */
public interface QcObjectIdentifiers {
    
    /**
     * <pre>
     * id-pe-qcStatements OBJECT IDENTIFIER ::= {id-pe 3}
     * </pre>
     */
    static final ASN1ObjectIdentifier id_qcStatements = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.1.3");
    
    /**
     * ETSI NIs for qc.
     */
    static final ASN1ObjectIdentifier id_etsi_qcs = new ASN1ObjectIdentifier("0.4.0.1862.1");
    
    /**
     * id-etsi-qcs-QcType
     */
    static final ASN1ObjectIdentifier id_etsi_qcs_QcType = id_etsi_qcs.branch("6");
    
    /**
     * id-etsi-psd2-qcStatement
     */
    static final ASN1ObjectIdentifier id_etsi_psd2_qcStatement = new ASN1ObjectIdentifier("0.4.0.19495.2");
    
}
