package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.cert.qc.QcStatements;
import com.lorrivel.ccx509.cert.qc.QcType;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * Представлення розширення <i>id-pe-qcStatements</i> сертифікату
 * (<i>ASN1Encodable</i>).<p>
 * 
 * Власне, представляє послідовність елементів <i>QCStatement</i>.
 * 
 */
public class QcStatementsImpl extends ASN1Encodable implements QcStatements {
    
    /**
     * Отримує список з усіх {@link QcStatement}, знайдених у розширенні сертифіката.
     * 
     * @param extension об'єкт розширення сертифіката.
     * 
     * @return список.
     * 
     */
    
    public static final QcStatementsImpl parseFromExtension(X509Extension extension) {
        // A failure partway keeps the statements parsed before it; the result is never null, even
        // for a null extension.
        ArrayList<QcStatement> qcStatements = new ArrayList<>();

        if (null != extension) {
            try {
                ASN1Encodable extValue = extension.getParsedValue();
                ASN1Sequence seq = (ASN1Sequence)extValue;
                    
                for (int index = 0; index < seq.size(); index++) {
                    QcStatement qcStatement = QcStatement.getInstance(seq.getObjectAt(index));
                    qcStatements.add(qcStatement);
                }
                    
            } catch (IllegalArgumentException | ClassCastException e) {
                DebugHelper.println("QcStatements: error parsing QCStatements: "+e.getLocalizedMessage());
                DebugHelper.println(e);
            }
        }

        return new QcStatementsImpl(qcStatements);
    }
    
    /**
     * Отримує список з усіх {@link QcStatement}, знайдених у розширенні сертифіката,
     * що задане секцією розширень сертифіката.
     * 
     * @param extensions секція розширень сертифіката.
     * 
     * @return об'єкт зі списком або null, якщо розширення відсутнє.
     * 
     */
    
    public static final QcStatementsImpl parseFromeExtensions(X509Extensions extensions) {

        // розширення QCStatements
        X509Extension ext = extensions.getExtension(X509Extension.qCStatements);
        // Unlike parseFromExtension, an absent extension gives null here, not an empty object.
        if (null != ext) {
            QcStatementsImpl qcStatements = parseFromExtension(ext);
            return qcStatements;
        }

        return null;
    }
    
    // ---
    
    private List<QcStatement> qcStatements;
    
    /**
     * Конструктор 
     * 
     * @param qcStatements список {@link QcStatement}.
     */
    
    public QcStatementsImpl(Collection<? extends QcStatement> qcStatements) {
        // The input is copied before wrapping, so later changes to the caller's collection are not
        // seen.
        this.qcStatements = Collections.unmodifiableList(
            new ArrayList<>(Objects.requireNonNull(qcStatements))
        );
    }
    
    /**
     * A null statement is accepted here and would fail later on getOid or encoding.
     */
    public QcStatementsImpl(QcStatement qcStatement) {
        ArrayList<QcStatement> qcsList = new ArrayList<>();
        qcsList.add(qcStatement);
        this.qcStatements = Collections.unmodifiableList(qcsList);
    }
    
    /**
     * Отримує список включень для <i>EtsiQCStatement</i> із заданим oid.
     * 
     * @param oid пошуковий ідентифікатор.
     * 
     * @return список, або порожній при відсутності результатів.
     */
    
    public final List<QcStatement> get(ASN1ObjectIdentifier oid) {
        ArrayList<QcStatement> found = new ArrayList<>();
        qcStatements.forEach(qc -> {
            if (qc.getOid().equals(oid)) {
                found.add(qc);
            }
        });
        
        return found;
    }
    
    /**
     * Отримує перший QCStatement по заданому oid.
     * 
     * @param oid OID шуканого об'єкта.
     * 
     * @return об'єкт або null, якщо у списку відсутній об'єкт із заданим oid.
     */
    
    public final QcStatement getFirst(ASN1ObjectIdentifier oid) {
        for (QcStatement qc : qcStatements) {
            if (qc.getOid().equals(oid)) {
                return qc;
            }
        }
        
        return null;
    }
    
    /**
     * <pre>
     * QCStatements ::= SEQUENCE OF QCStatement
     * </pre>
     * 
     * @return послідовність <i>QCStatement</i>.
     */

    public List<? extends QcStatement> getList() {
        return qcStatements;
    }
    
    /**
     * <pre>
     * id-etsi-qcs-QcType 	OBJECT IDENTIFIER ::= {id-etsi-qcs 6}
     * QcTypes 		       ::= SEQUENCE OF OBJECT IDENTIFIER
     * </pre>
     * 
     * @return ідентифікатори типів QC.
     */
    
    public List<EtsiQcsQcType> getQcTypes() {
        // Every statement with the QcType OID is scanned, not only the first.
        List<QcStatement> found = get(QCStatementOids.id_etsi_qcs_QcType);
        if (found.isEmpty())
            return Collections.emptyList();
        
        // ---
        
        ArrayList<EtsiQcsQcType> qcTypeList = new ArrayList<>();
        
        for (QcStatement qcs : found) {
            // Statements whose info cannot be parsed as a QcType are skipped silently, so the list
            // may be shorter than found.
            try {
                DEREncodable statementInfo = qcs.getStatementInfo();
                if (null != statementInfo) {
                    EtsiQcsQcType qcType = EtsiQcsQcType.getInstance(statementInfo);
                    qcTypeList.add(qcType);
                }
                
            } catch (Exception e) {
                /* NOP */
            }
        }
        
        return qcTypeList;
    }
    
    /**
     * @return перший з переліку типів QC або null.
     */

    @Override
    public final QcType getQcType() {
        // The first type of the first parseable QcType statement wins; the rest are ignored.
        List<EtsiQcsQcType> qcTypeList = getQcTypes();
        if (qcTypeList.isEmpty())
            return null;
        
        // ---
        
        EtsiQcsQcType qcType = qcTypeList.get(0);
        return qcType;
    }
    
    /**
     * Додає об'єкт <i>QcStatement</i> до списку; при наявності у списку об'єктів
     * з таким же oid, ці об'єкти будуть виключені зі списку
     * і замінені заданим.
     * 
     * @param qcStatement об'єкт <i>QcStatement</i>.
     * 
     * @return новий об'єкт зі зміненим списком.
     */
    
    public final QcStatementsImpl addOrReplace(QcStatement qcStatement) {
        // The receiver is never changed; a new instance is built from a copy of its list.
        ArrayList<QcStatement> newQcsList = new ArrayList<>(getList());
        
        // видалимо існуючі елементи з тим же oid, якщо вони є
        QcStatement first = getFirst(qcStatement.getOid());
        // All entries with the same OID are removed, not only the first, so the result holds
        // exactly one such entry.
        if (null != first) {
            // видалимо всі у списку зі співпадаючим oid
            for (Iterator<QcStatement> it = newQcsList.iterator(); it.hasNext();) {
                QcStatement value = it.next();
                if (value.getOid().equals(qcStatement.getOid())) {
                    it.remove();
                }
            }
        }

        // і новий додаємо
        newQcsList.add(qcStatement);
        // The new statement always goes last, so replacing changes the encoded order.
        QcStatementsImpl qcs = new QcStatementsImpl(newQcsList);
        
        return qcs;
    }

    @Override
    public String toString() {
        return qcStatements.toString();
    }
    
    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (QcStatement qcs : getList()) {
            v.add(qcs);
        }
        
        return new DERSequence(v);
    }
    
    public X509Extension generateExtension() {
        // The extension is marked non-critical and wraps the DER of the whole SEQUENCE in an OCTET
        // STRING.
        X509Extension ext = new X509Extension(false, new DEROctetString(this));
        return ext;
    }
    
}
