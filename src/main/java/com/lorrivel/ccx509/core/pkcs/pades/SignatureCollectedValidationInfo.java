/*
 * Carries what was gathered while validating one signature: the ordered set of certificates, a
 * status for each certificate, and an optional SHA-1 digest of the signature. Both collections are
 * kept as given and returned without copies, so changes made through them or by the caller are
 * shared. OCSP responses are not stored separately; they are read out of the statuses on demand.
 * The digest stays null until setSigDigest is called.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SignatureCollectedValidationInfo {    
    
    
                    
    // fields
    private LinkedHashSet<CCX509Certificate> completeCertList; 
    /**
     * Each status value is the source of the OCSP responses that getOcspResponses returns.
     */
    private Map<CCX509Certificate, CCX509CertificateStatus> completeCertStatuses;
    private byte[] signatureSHA1Digest;
    

// CONSTRUCTORS    
    
    public SignatureCollectedValidationInfo(
            LinkedHashSet<CCX509Certificate> completeCertList, 
            Map<CCX509Certificate, CCX509CertificateStatus> completeCertStatuses) {
        
        this.completeCertList = completeCertList;
        this.completeCertStatuses = completeCertStatuses;
    } 
    
// PUBLIC METHODS    
    
    public Set<? extends CCX509Certificate> getCertList() {
        return completeCertList;
    }
    
    public Map<? extends CCX509Certificate, CCX509CertificateStatus> getCertStatuses() {
        return completeCertStatuses;
    }
    
    public Collection<BasicOcspResponse> getOcspResponses() {
        
        final ArrayList<BasicOcspResponse> ocspResponses = new ArrayList<>();        
        
        // process all statuses
        for(CCX509CertificateStatus certStatus: completeCertStatuses.values()) {
            BasicOcspResponse ocspResponse = certStatus.getOcspResponse();                       
            // Added without a null check or duplicate removal, so the result always has exactly
            // one element per status, in the map's iteration order.
            ocspResponses.add(ocspResponse);
        }       
        
        return ocspResponses;
    }
    
    /**
     * Устанавливает SHA1-дайджест цифровой подписи.
     * @param sha1digest SHA1-дайджест цифровой подписи (160 бит).
     */
    public void setSigDigest(byte[] sha1digest) {
        // Only a 20-byte (160-bit) value is accepted; a 32-byte SHA-256 digest, for example, is
        // rejected with a message reporting 256, and a null argument fails with
        // NullPointerException when its length is read.
        if (sha1digest.length != 20)
            throw new IllegalArgumentException(String.format("Довжина дайджеста цифрового підпису повинна бути 160 біт, передано %d.", sha1digest.length * 8));
        // Stored by reference, so getSigDigest returns the same array.
        signatureSHA1Digest = sha1digest;
    }
    
    /**
     * Возвращает дайджест цифровой подписи.
     * @return дайджест цифровой подписи (160 бит).
     */
    public byte[] getSigDigest() {
        return signatureSHA1Digest;
    }
    
}
