package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.cert.qc.PSD2QcType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERUTF8String;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * Вміст <i>QCStatement</i> з ідентифікатором <i>id-etsi-psd2-qcStatement</i> (ETSI TS 119 495, 5.1).
 * 
 * <pre>
 * PSD2QcType ::= SEQUENCE {
 *         rolesOfPSP RolesOfPSP,
 *         nCAName    NCAName,
 *         nCAId      NCAId }
 * RolesOfPSP ::= SEQUENCE OF RoleOfPSP
 * NCAName ::= UTF8String (SIZE (256))
 * NCAId ::= UTF8String (SIZE (256))
 * </pre>
 */
public class PSD2QcTypeImpl implements PSD2QcType {

    /**
     * Отримує всі PSD2QcType з розширення QCStatements.
     * 
     * @param extensions секція розширень сертифіката.
     * 
     * @return список, порожній при відсутності.
     */
    public static List<PSD2QcTypeImpl> parseFromExtensions(X509Extensions extensions) {
        // Absent extensions or absent QCStatements give an empty list, never null.
        ArrayList<PSD2QcTypeImpl> list = new ArrayList<>();
        if (null == extensions)
            return list;

        QcStatementsImpl qcStatements = QcStatementsImpl.parseFromeExtensions(extensions);
        if (null == qcStatements)
            return list;

        // Every statement with the PSD2 OID is parsed. A malformed one throws from getInstance and
        // aborts the whole result instead of being skipped. A null statement info is skipped.
        for (QcStatement qcs : qcStatements.get(QcObjectIdentifiers.id_etsi_psd2_qcStatement)) {
            PSD2QcTypeImpl psd2Type = getInstance(qcs.getStatementInfo());
            if (null != psd2Type)
                list.add(psd2Type);
        }
        return list;
    }

    public static PSD2QcTypeImpl getInstance(Object o) {
        // A null argument gives null, and an existing instance is returned unchanged.
        if (null == o || o instanceof PSD2QcTypeImpl)
            return (PSD2QcTypeImpl)o;

        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence)o;
            // Exactly three components are accepted, so both missing and extra fields are
            // rejected.
            if (seq.size() != 3) {
                throw new IllegalArgumentException(
                    String.format("PSD2QcType: неприпустима довжина SEQUENCE: %d.", seq.size())
                );
            }
            // Element 0 must be a sequence of roles. An empty roles sequence is accepted and
            // yields no roles.
            ASN1Sequence rolesSeq = ASN1Sequence.getInstance(seq.getObjectAt(0));
            ArrayList<RoleOfPSPImpl> roles = new ArrayList<>();
            for (int index = 0; index < rolesSeq.size(); index++) {
                roles.add(RoleOfPSPImpl.getInstance(rolesSeq.getObjectAt(index)));
            }
            // Both names are taken as UTF8String values, and their lengths are not checked.
            DERUTF8String ncaName = DERUTF8String.getInstance(seq.getObjectAt(1));
            DERUTF8String ncaId = DERUTF8String.getInstance(seq.getObjectAt(2));
            return new PSD2QcTypeImpl(roles, ncaName.getString(), ncaId.getString());
        }

        throw new IllegalArgumentException(
            String.format("PSD2QcType: непідтримуваний об'єкт у фабриці: %s.", o.getClass().getName())
        );
    }

    // ---

    private final List<RoleOfPSPImpl> rolesOfPSP;
    private final String ncaName;
    private final String ncaId;

    public PSD2QcTypeImpl(Collection<? extends RoleOfPSPImpl> rolesOfPSP, String ncaName, String ncaId) {
        // The roles are copied into an unmodifiable list, which getRolesOfPSP returns directly.
        this.rolesOfPSP = Collections.unmodifiableList(new ArrayList<>(rolesOfPSP));
        this.ncaName = Objects.requireNonNull(ncaName);
        this.ncaId = Objects.requireNonNull(ncaId);
    }

    @Override
    public Collection<? extends RoleOfPSPImpl> getRolesOfPSP() {
        return rolesOfPSP;
    }

    @Override
    public String getNcaName() {
        return ncaName;
    }

    @Override
    public String getNcaId() {
        return ncaId;
    }

    @Override
    public String toString() {
        return String.format("rolesOfPSP: %s, nCAName: '%s', nCAId: '%s'", rolesOfPSP, ncaName, ncaId);
    }
}
