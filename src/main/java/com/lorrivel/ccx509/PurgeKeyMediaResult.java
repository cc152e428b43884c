/*
 * Holds the private key identifiers, certification requests and certificates that were read from
 * key media, for reporting after that loaded data is purged, and renders them as text. The fields
 * are final and set once by a constructor. The getters hand out the stored collections themselves.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * Результат знищення завантажених даних, що були раніше завантажені з носія.
 */
public class PurgeKeyMediaResult {
    
    private final Collection<KeyIdentifier> privateKeyIds;
    private final Collection<CCX509CertificationRequestInfo> certRequests;
    private final Collection<CCX509CertificateInfo> certificates;
    
    /**
     * Empty lists keep every field non-null, so the getters and toString need no null checks.
     */
    public PurgeKeyMediaResult() {
        this.privateKeyIds = Collections.emptyList();
        this.certificates = Collections.emptyList();
        this.certRequests = Collections.emptyList();
    }
    
    /**
     * A null collection throws NullPointerException. The given collections are stored as passed,
     * so later changes made by the caller show through the getters.
     */
    public PurgeKeyMediaResult(Collection<KeyIdentifier> privateKeyIds, Collection<CCX509CertificationRequestInfo> certRequests, Collection<CCX509CertificateInfo> certificates) {
        this.privateKeyIds = Objects.requireNonNull(privateKeyIds);
        this.certificates = Objects.requireNonNull(certificates);
        this.certRequests = Objects.requireNonNull(certRequests);
    }
    
    /**
     * @return Колекція ідентифікаторів особистих ключів.
     */
    public Collection<? extends KeyIdentifier> getPrivateKeyIds() {
        return privateKeyIds;
    }
    
    /**
     * @return Колекція сертифікатів, що прочитані з носія.
     */
    public Collection<? extends CCX509CertificateInfo> getCertificates() {
        return certificates;
    }
    
    /**
     * @return Колекція запитів на сертифікацію, що прочитані з носія.
     */
    public Collection<CCX509CertificationRequestInfo> getCertRequests() {
        return certRequests;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("privateKeys: { ");
        // Keys are joined with ", " and no separator follows the last one; with keys a and b the
        // line reads "privateKeys: { a, b}".
        Iterator<KeyIdentifier> priKeysIt = privateKeyIds.iterator();
        while(priKeysIt.hasNext()) {
            final KeyIdentifier keyId = priKeysIt.next();
            sb.append(keyId);
            if(priKeysIt.hasNext()) { sb.append(", "); }
        }
        sb.append("}\n");
        sb.append("certificates: { ");
        
        Iterator<CCX509CertificateInfo> certIt = certificates.iterator();
        // Entries are numbered from 0 within each section; the counter is reset for the requests.
        int index = 0;
        while(certIt.hasNext()) {
            // Each certificate must be a CCX509Certificate, otherwise the cast throws
            // ClassCastException.
            final CCX509Certificate cert = (CCX509Certificate) certIt.next();
            sb.append(String.format("[%d]: %s\n", index, X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
            index++;
        }
        sb.append("}\n");
        sb.append("requests: { ");
        
        Iterator<CCX509CertificationRequestInfo> reqIt = certRequests.iterator();
        index = 0;
        while(reqIt.hasNext()) {
            final CCX509CertificationRequestInfo req = reqIt.next();
            // Each request goes on its own line, using its own toString text.
            sb.append(String.format("[%d]: %s\n", index, req.toString()));
            index++;
        }
        sb.append("}\n");
        return sb.toString();
    }
}
