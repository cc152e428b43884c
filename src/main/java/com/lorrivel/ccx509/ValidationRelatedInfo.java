/*
 * Bundles certificates, OCSP responses and an optional validation time, and converts the responses
 * into RevocationInfoChoice entries on request.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.pkcs.pkcs7.RevocationInfoChoice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ValidationRelatedInfo {
    private Set<CCX509Certificate> certificates;
    private List<BasicOcspResponse> ocspResponses;
    private Date validationTime;

    /**
     * Empty collections and a null time; the collections are the JDK's immutable empty ones.
     */
    public ValidationRelatedInfo() {
        this.certificates = Collections.emptySet();
        this.ocspResponses = Collections.emptyList();
        this.validationTime = null;
    }

    /**
     * Each entry must be non-null and must actually be a CCX509Certificate, otherwise
     * NullPointerException or ClassCastException is thrown. A null certificates collection throws
     * NullPointerException in the loop. Duplicates by equals are dropped and order is kept. The
     * response collection is copied and must be non-null; the time may be null.
     */
    public ValidationRelatedInfo(Collection<? extends CCX509CertificateInfo> certificates, Collection<? extends BasicOcspResponse> ocspResponses, Date validationTime) {
        this.certificates = new LinkedHashSet<CCX509Certificate>();
        for (CCX509CertificateInfo certInfo : certificates) {
            this.certificates.add((CCX509Certificate) Objects.requireNonNull(certInfo));
        }
        this.ocspResponses = new ArrayList<>(Objects.requireNonNull(ocspResponses));
        this.validationTime = validationTime;
    }

    public Set<? extends CCX509Certificate> getCertificates() {
        return this.certificates;
    }

    public Collection<? extends BasicOcspResponse> getOcspResponses() {
        return this.ocspResponses;
    }

    public Date getValidationTime() {
        return this.validationTime;
    }

    public List<RevocationInfoChoice> getAsRevocationChoice() {
        // With no responses, returns the immutable empty list without allocating a new one.
        if (this.ocspResponses.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<RevocationInfoChoice> revInfoList = new ArrayList<>();
        // Creates one choice per OCSP response, in list order.
        this.ocspResponses.forEach((ocspResp) -> {
            revInfoList.add(new RevocationInfoChoice(ocspResp));
        });
        return revInfoList;
    }
}
