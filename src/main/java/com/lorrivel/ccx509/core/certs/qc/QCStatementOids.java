package com.lorrivel.ccx509.core.certs.qc;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * OID для QCStatements (RFC 3739, ETSI EN 319 412-5, ETSI EN 319 412-1).
 *
 */
public interface QCStatementOids extends QcObjectIdentifiers {

    /**
     * id-pe-qcStatements OBJECT IDENTIFIER ::= {id-pe 3}
     */
    static final ASN1ObjectIdentifier id_pe_qcStatements = id_qcStatements;

    /**
     * id-etsi-qct-esign OBJECT IDENTIFIER ::= {id-etsi-qcs-QcType 1}
     */
    static final ASN1ObjectIdentifier id_etsi_qct_esign = id_etsi_qcs_QcType.branch("1");

    /**
     * id-etsi-qct-eseal OBJECT IDENTIFIER ::= {id-etsi-qcs-QcType 2}
     */
    static final ASN1ObjectIdentifier id_etsi_qct_eseal = id_etsi_qcs_QcType.branch("2");

    /**
     * id-etsi-qct-web OBJECT IDENTIFIER ::= {id-etsi-qcs-QcType 3}
     */
    static final ASN1ObjectIdentifier id_etsi_qct_web = id_etsi_qcs_QcType.branch("3");

    /**
     * id-etsi-qcs-semantics-identifiers OBJECT IDENTIFIER ::= {0 4 0 194121 1}
     */
    static final ASN1ObjectIdentifier id_etsi_qcs_semantics_identifiers = new ASN1ObjectIdentifier("0.4.0.194121.1");

    /**
     * id-etsi-qcs-semanticsId-Natural OBJECT IDENTIFIER ::= {id-etsi-qcs-semantics-identifiers 1}
     */
    static final ASN1ObjectIdentifier id_etsi_qcs_semanticsId_Natural = id_etsi_qcs_semantics_identifiers.branch("1");

    /**
     * id-etsi-qcs-semanticsId-Legal OBJECT IDENTIFIER ::= {id-etsi-qcs-semantics-identifiers 2}
     */
    static final ASN1ObjectIdentifier id_etsi_qcs_semanticsId_Legal = id_etsi_qcs_semantics_identifiers.branch("2");
}
