package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.List;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.qualified.QCStatement;

/**
 * Різні службові методи для роботи з QC.
 *
 */
public class QcHelper {
    
    /**
     * Розбирає розширення {@link X509Extension#qCStatements qCStatements} сертифіката
     * у список об'єктів {@link QCStatement}.
     * 
     * @param extensions секція розширень сертифіката.
     * 
     * @return список з {@link QCStatement}. Якщо розширення {@link X509Extension#qCStatements qCStatements}
     * відсутнє або не розібране, повертає порожній список.
     * 
     */
    
    public static final List<QCStatement> parseQcStatements(X509Extensions extensions) {
        // The list is always returned, never null; a parse failure partway keeps the statements
        // already added before the bad element.
        List<QCStatement> qcStatements = new ArrayList<>();

        // розширення QCStatements
        X509Extension ext = extensions.getExtension(X509Extension.qCStatements);
        if (null != ext) {
            try {
                ASN1Encodable extValue = ext.getParsedValue();
                // A non-SEQUENCE extension value throws ClassCastException here, which is caught
                // below and yields an empty list.
                ASN1Sequence seq = (ASN1Sequence)extValue;
                    
                for (int index = 0; index < seq.size(); index++) {
                    QCStatement qcStatement = QCStatement.getInstance(seq.getObjectAt(index));
                    qcStatements.add(qcStatement);
                }
                    
            } catch (IllegalArgumentException | ClassCastException e) {
                DebugHelper.println("createScmExtension: error parsing QCStatements: "+e.getLocalizedMessage());
                DebugHelper.println(e);
            }
        }

        return qcStatements;
    }
    
}
