/*
 * Builds, once in the constructor, a map from revoked certificate serial to CrlEntry so lookups do
 * not rescan the list. A map value is a single CrlEntry until the same serial appears again, then
 * a List of entries in list order; find unwraps both forms. CrlEntry precomputes the revocation
 * date, the reason from the reasonCode extension and an OCSP RevokedInfo. Issuer and update times
 * are read from the stored list info.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.core.certs.X509ExtensionEx;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Enumerated;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREnumerated;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public class IndexedCrl implements CRL {

    /**
     * Values read from one revoked entry at construction; none of them change afterwards.
     */
    public static class CrlEntry {
        private final Date revocationDate;
        private final CRLReason reason;
        private final RevokedInfo revokedInfo;
        private final List<X509ExtensionEx> extensions;

        /**
         * An entry without extensions gets an empty extension list.
         */
        public CrlEntry(TBSCertList.CRLEntry crlEntry) {
            revocationDate = crlEntry.getRevocationDate().getDate();

            this.extensions = new LinkedList<X509ExtensionEx>();
            X509Extensions extensions = crlEntry.getExtensions();
            // An entry with no extensions iterates an empty array, leaving the list empty.
            for (ASN1ObjectIdentifier oid : null == extensions ? new ASN1ObjectIdentifier[0] : extensions.getExtensionOIDs()) {
                X509Extension ext = extensions.getExtension(oid);
                X509ExtensionEx extex = new X509ExtensionEx(oid, ext);
                this.extensions.add(extex);
            }

            // reason is null when the entry has no reasonCode or it cannot be read, and
            // RevokedInfo is then built with a null reason.
            reason = getReasonCode(crlEntry);
            revokedInfo = new RevokedInfo(new DERGeneralizedTime(revocationDate), reason);
        }

        public final Date getRevocationDate() {
            return revocationDate;
        }

        public final CRLReason getReason() {
            return reason;
        }

        public RevokedInfo getRevokedInfo() {
            if (null != revokedInfo) {
                return revokedInfo;
            }
            return new RevokedInfo(new DERGeneralizedTime(revocationDate), reason);
        }

        @Override
        public final String toString() {
            // A null reason is printed as "null".
            String s = String.format("{%s, %s}", X509CertHelper.getCertDateText(revocationDate), reason);
            return s;
        }
    }

    private final CertificateRevocationListInfo crlInfo;
    /**
     * Values are either a CrlEntry or a List<CrlEntry>; code reading the map must handle both.
     */
    private final Map<BigInteger, Object> revokedMap;

    public IndexedCrl(CertificateRevocationList crl) {
        crlInfo = crl.getCrlInfo();
        revokedMap = new HashMap<BigInteger, Object>();

        // index revoked array
        TBSCertList.CRLEntry[] crlEntries = crl.getCrl().getRevokedCertificates();
        for (TBSCertList.CRLEntry crlEntry : crlEntries) {
            // The serial bytes are read as unsigned, so find must be called with the positive
            // serial value.
            BigInteger serial = crlEntry.getUserCertificate().getPositiveValue();
            CrlEntry entry = new CrlEntry(crlEntry);

            // add index or create new list of entries
            Object obj = revokedMap.get(serial);
            // Example: the first occurrence of serial 7 stores entry A, the second replaces it
            // with the list [A, B], and a third is appended to give [A, B, C].
            if (null != obj) {
                List<CrlEntry> list;
                if (obj instanceof List) {

                    @SuppressWarnings("unchecked")
                    List<CrlEntry> objList = (List<CrlEntry>) obj;
                    list = objList;

                    list.add(entry);
                } else {
                    list = new ArrayList<CrlEntry>();
                    list.add((CrlEntry) obj);
                    list.add(entry);
                    revokedMap.replace(serial, list);
                }
            } else {
                revokedMap.put(serial, entry);
            }
        }
    }

    public X500Principal getIssuer() {
        return crlInfo.getIssuer();
    }

    public Date getThisUpdate() {
        return crlInfo.getThisUpdate();
    }

    public Date getNextUpdate() {
        return crlInfo.getNextUpdate();
    }

    public static final CRLReason getReasonCode(TBSCertList.CRLEntry crlEntry) {
        // A missing extensions block or a missing reasonCode both lead to a null reason.
        X509Extension ext = null == crlEntry.getExtensions() ? null : crlEntry.getExtensions().getExtension(X509Extension.reasonCode);
        CRLReason reason = null;
        if (null != ext) {
            try {
                try {
                    // First tries the parsed value as an enumerated; if that cast fails, the inner
                    // catch rebuilds the enumerated from the raw extension octets.
                    ASN1Enumerated en = (ASN1Enumerated) ext.getParsedValue();
                    // we parsed enumerated successfully
                    reason = new CRLReason(en);

                } catch (ClassCastException e) {
                    // the value is not an enumerated, read it from the raw octets
                    DEREnumerated en = new DEREnumerated(ext.getValue().getOctets());
                    reason = new CRLReason(en);
                }
            } catch (ClassCastException | NullPointerException | IllegalArgumentException e) {
                reason = null;
            }
        } else {
            reason = null;
        }
        return reason;
    }

    @Override
    public CertificateRevocationListInfo getCrlInfo() {
        return crlInfo;
    }

    /**
     * Finds revoke information for certificate with given serial number.
     * 
     * @param serial certificate`s serial number
     * @return null, if not found, otherwise the last CrlEntry recorded for the
     *         serial number
     */
    public CrlEntry find(BigInteger serial) {
        // For a serial listed more than once, the last entry in list order is returned; an unknown
        // serial gives null.
        Object obj = revokedMap.get(serial);
        CrlEntry crlEntry = null;

        if (obj == null) {
            return null;
        } else if (obj instanceof List) {
            @SuppressWarnings("unchecked")
            List<CrlEntry> list = (List<CrlEntry>) obj;
            if (!list.isEmpty()) {
                crlEntry = list.get(list.size() - 1);
            }
        } else {
            crlEntry = (CrlEntry) obj;
        }
        return crlEntry;
    }

    @Override
    public String toString() {
        // Fails with NullPointerException if getCrlInfo returns null.
        return getCrlInfo().toString();
    }

}
