/*
 * Holds optional certificate search criteria: identifiers, names, validity dates, key usages, a
 * certificate digest and registry codes. Setters fill these criteria, and matches tests a
 * certificate against them, skipping any criterion left unset and rejecting at the first one that
 * fails. match adapts any java.security Certificate for use as a CertSelector, and getMatches
 * filters collections, stopping after the first hit when criteriaAreVerySpecific is set. Several
 * setters turn that flag on when they pin down a single certificate. toASN1Object encodes most
 * criteria as explicitly tagged fields of a DER sequence, and toString renders some of them for
 * logs.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.IssuerAndSerial;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ocsp.OcspIdentifier;
import com.lorrivel.ccx509.core.ocsp.OcspResponderID;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.math.BigInteger;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Name;

public class CertificateSelector extends ASN1Encodable implements CertSelector {

    @Override
    public Object clone() {
        try {
            CertificateSelector copy = (CertificateSelector) super.clone();
            copy.extendedKeyUsage = new HashSet<>(this.extendedKeyUsage);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * With no criteria set, matches accepts every certificate, and getMatches scans the whole
     * collection because the flag is off.
     */
    public CertificateSelector() {
        criteriaAreVerySpecific = false;
        extendedKeyUsage = new HashSet<>();
    }
    
    public CertificateSelector(KeyIdentifier subjectKeyId) {
        // The flag is set even if subjectKeyId is null, unlike setSubjectKeyId(KeyIdentifier),
        // which sets it only for a non-null id.
        criteriaAreVerySpecific = true;
        extendedKeyUsage = new HashSet<>();
        this.subjectKeyId = subjectKeyId;
    }
    
    /******************************
     * Extended criteria setters
     */
    public void setDRFOU(String drfou) {
        // Whitespace is trimmed because matches compares this value (ignoring case) with the
        // certificate's value, so " 1234 " matches "1234"; null removes the criterion.
        this.DRFOU = drfou == null ? null : drfou.trim();
    }
    
    public void setEDRPOU(String edrpou) {
        this.EDRPOU = edrpou == null ? null : edrpou.trim();
    }
    
    public void setExternalUserId(String externalUserId) {
        this.externalUserId = externalUserId == null ? null : externalUserId.trim();
    }
    
    public void setCertDigest(AlgorithmIdentifier algId, byte[] digestValue) {
        Objects.requireNonNull(algId);
        Objects.requireNonNull(digestValue);
        // matches rehashes each candidate with this same algorithm through its ESSCertIDv2 and
        // compares the hashes byte for byte.
        certDigest = new DigestInfo(algId, digestValue);
        criteriaAreVerySpecific = true;
    }
    
    public void setCertDigest(DigestInfo certDigest) {
        this.certDigest = Objects.requireNonNull(certDigest);
        criteriaAreVerySpecific = true;
    }
    
    public void setSignerIdentifier(CertificateIdentifier sid) {
        // The issuer-and-serial branch goes through setIssuer and setSerial, which leave
        // criteriaAreVerySpecific unchanged; the key-id branch sets it via setSubjectKeyId.
        if (sid.getType() == CertificateIdentifierInfo.CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER) {
            setIssuer(sid.getIssuer());
            setSerial(sid.getSerialNumber());
        } else {
            setSubjectKeyId(sid.getSubjectKeyIdentifier());
        }
    }
    
    public void setSignerIdentifier(SignerIdentifier sid) {
        DEREncodable sid_obj = sid.getId();
        // A tagged SignerIdentifier carries a subjectKeyIdentifier octet string; an untagged one
        // carries an IssuerAndSerialNumber structure.
        if (sid.isTagged()) {
            if (sid_obj instanceof ASN1OctetString) {
                ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;
                KeyIdentifier skid = new KeyIdentifier(skid_ostr.getOctets());
                setSubjectKeyId(skid);
            } else {
                throw new IllegalArgumentException("Неприпустимий формат ідентифікатора підписувача sid: " + sid_obj.getClass().getName());
            }
        } else {
            try {
                IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
                setIssuerAndSerial(issuer_and_serial.getName(), issuer_and_serial.getSerialNumber().getPositiveValue());
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Неприпустимий формат ідентифікатора підписувача IssuerAndSerialNumber: " + sid_obj.getClass().getName(), ex);
            }
        }
    }
    
    
    public void setCertificateIdentifier(CertificateIdentifier certId) {
        // Unlike setSignerIdentifier, this assigns the fields directly and turns the flag on for
        // both known types; any other type leaves the selector unchanged.
        switch (certId.getType()) {
            case ISSUER_AND_SERIAL_NUMBER:
                issuerName = certId.getIssuer();
                serial = certId.getSerial();
                setCriteriaVerySpecific(true);
                break;
            case SUBJECT_KEY_IDENTIFIER:
                subjectKeyId = certId.getSubjectKeyIdentifier();
                setCriteriaVerySpecific(true);
                break;
            default:
                break;
        }
    }
    
    
    public void setOcspId(OcspIdentifier ocspId) {
        OcspResponderID ocspRespId = ocspId.getResponderId();
        setOcspResponderId(ocspRespId);
        // The response's producedAt time becomes the validity date, so only certificates valid
        // when the response was produced can match.
        setCertificateValid(ocspId.getProducedAt());
    }
    
    
    
    public void setOcspResponderId(OcspResponderID ocspRespId) {
        // A responder id may carry a name, a key id or both; each one present becomes a criterion,
        // and the OCSP-signing purpose is always added to the purposes already requested.
        X500Principal name = ocspRespId.getName();
        KeyIdentifier keyId = ocspRespId.getKeyId();
        if (null != name) setSubject(name);
        if (null != keyId) setSubjectKeyId(keyId);
        addExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
    }

    /********************************
     * Standard criteria setters
     */
    public void setSubject(X500Principal subject) {
        this.subjectName = subject;
    }
    
    public void setSubject(X500Name subject) {
        // X500Name and X509Name are converted through their DER encoding, so every overload stores
        // an X500Principal and matches compares subjects with one comparator.
        this.subjectName = new X500Principal(subject.getDEREncoded());
    }
    
    public void setSubject(X509Name subject) {
        this.subjectName = new X500Principal(subject.getDEREncoded());
    }
    
    public void setIssuerAndSerial(IssuerAndSerial issuerAndSerial) {
        setIssuerAndSerial(issuerAndSerial.getIssuer(), issuerAndSerial.getSerial());
    }
    
    /**
     * The flag is set only when both parts are non-null; passing nulls clears the criteria but
     * does not turn an already-set flag off.
     */
    public void setIssuerAndSerial(X500Principal issuer, BigInteger serial) {
        this.issuerName = issuer;
        this.serial = serial;
        if (null != issuerName && null != serial) {
            criteriaAreVerySpecific = true;
        }
    }
    
    public void setIssuerAndSerial(X500Name issuer, BigInteger serial) {
        this.issuerName = new X500Principal(issuer.getDEREncoded());
        this.serial = serial;
        
        if (null != issuerName && null != serial) {
            criteriaAreVerySpecific = true;
        }
    }
    
    public void setIssuerAndSerial(X509Name issuer, BigInteger serial) {
        this.issuerName = new X500Principal(issuer.getDEREncoded());
        this.serial = serial;
        if (null != issuerName && null != serial) {
            criteriaAreVerySpecific = true;
        }
    }
    
    /**
     * Setting only the issuer or only the serial leaves the flag as it was.
     */
    public void setIssuer(X500Principal issuer) {
        this.issuerName = issuer;
    }

    public void setSerial(BigInteger serial) {
        this.serial = serial;
    }
    
    
    public void setSubjectKeyId(KeyIdentifier keyId) {
        subjectKeyId = keyId;
        if (subjectKeyId != null) {
            criteriaAreVerySpecific = true;
        }
    }
    
    public void setSubjectKeyId(byte[] keyId) {
        // A newly constructed object is never null, so this overload always sets the flag.
        subjectKeyId = new KeyIdentifier(keyId);
        if (subjectKeyId != null) {
            criteriaAreVerySpecific = true;
        }
    }
    
    public void setAuthorityKeyId(KeyIdentifier keyId) {
        authorityKeyId = keyId;
    }
    
    public void setAuthorityKeyId(byte[] keyId) {
        authorityKeyId = new KeyIdentifier(keyId);
    }
    
    public void setKeyUsage(X509KeyUsage keyUsage) {
        this.keyUsage = new X509KeyUsage(keyUsage);
    }

    public void setKeyUsage(boolean[] keyUsage) {
        this.keyUsage = new X509KeyUsage(keyUsage);
    }
    
    public void setKeyUsage(int... usages) {
        this.keyUsage = new X509KeyUsage(usages);
    }
    
    /**
     * 
     * @param keyPurposeSet set of object identifiers 
     */
    public void setExtendedKeyUsage(Set<String> keyPurposeSet) {
        if (null == keyPurposeSet) return;
        for (String strOid : keyPurposeSet) {
            extendedKeyUsage.add(new DERObjectIdentifier(strOid));
        }
    }

    public void setExtendedKeyUsage(ASN1ObjectIdentifier... keyPurposes) {
        for (ASN1ObjectIdentifier keyPurpose : keyPurposes) {
            extendedKeyUsage.add(keyPurpose);
        }
    }

    public void setExtendedKeyUsage(KeyPurposeId... keyPurposes) {
        for (KeyPurposeId keyPurpose : keyPurposes) {
            extendedKeyUsage.add(keyPurpose);
        }
    }
    
    public void setExtendedKeyUsageOidsSet(Set<? extends ASN1ObjectIdentifier> keyPurposeSet) {
        if (null == keyPurposeSet) return;
        extendedKeyUsage.addAll(keyPurposeSet);
    }
    
    public void setExtendedKeyUsageOidsList(Collection<? extends DERObjectIdentifier> keyPurposeSet) {
        if (null == keyPurposeSet) return;
        extendedKeyUsage.addAll(keyPurposeSet);
    }
    
    
    public void addExtendedKeyUsage(DERObjectIdentifier oid) {
        // Unlike the set overloads, which ignore a null collection, a null single OID is rejected
        // here.
        if (null == oid) throw new NullPointerException();
        extendedKeyUsage.add(oid);
    }
    
    
    public void addExtendedKeyUsage(String oid) {
        if (null == oid) throw new NullPointerException();
        extendedKeyUsage.add(new ASN1ObjectIdentifier(oid));
    }
    
    
    public void clearExtendedKeyUsage() {
        extendedKeyUsage.clear();
    }
    
    public void setCertificateValid(Date validAt) {
        this.certificateValid = validAt;
    }

    public void setPrivateKeyValid(Date validAt) {
        this.privateKeyValid = validAt;
    }

    public void setSubjectPublicKeyAlgId(ASN1ObjectIdentifier algId) {
        this.subjectPublicKeyAlgID = algId;
    }

    public void setSubjectPublicKeyAlgId(String algId) throws IllegalArgumentException {
        this.subjectPublicKeyAlgID = new ASN1ObjectIdentifier(algId);
    }
    
    /****************************
     * Standard criteria getters
     */
    public String getEDRPOU() { return EDRPOU; }
    public String getDRFOU()  { return DRFOU;  }
    
    public String getExternalUserId() {
        return externalUserId;
    }
    
    public DigestInfo getCertDigest() {
        return certDigest;
    }
    
    public X500Principal getSubject() {
        return subjectName;
    }

    public IssuerAndSerial getIssuerAndSerial() {
        // Returns null unless both the issuer and the serial are set, even if one of them is.
        if (null != issuerName && null != serial) {
            return new IssuerAndSerial(issuerName, serial);
        }
        return null;
    }
    
    public X500Principal getIssuer() {
        return issuerName;
    }

    public BigInteger getSerialNumber() {
        return serial;
    }

    public KeyIdentifier getSubjectKeyId() {
        return subjectKeyId;
    }

    public KeyIdentifier getAuthorityKeyId() {
        return authorityKeyId;
    }
    
    public X509KeyUsage getKeyUsage() {
        return keyUsage;
    }

    public Set<String> getExtendedKeyUsage() {
        if (null == extendedKeyUsage) return null;
        // The OIDs are returned as dotted strings, in the HashSet's iteration order.
        LinkedHashSet<String> set = new LinkedHashSet<>(extendedKeyUsage.size());
        for (DERObjectIdentifier oid : extendedKeyUsage) {
            set.add(oid.getId());
        }
        return set;
    }
    
    public Date getCertificateValid() {
        return certificateValid;
    }

    public Date getPrivateKeyValid() {
        return privateKeyValid;
    }

    public DERObjectIdentifier getSubjectPublicKeyAlgId() {
        return subjectPublicKeyAlgID;
    }

    /**
     * This only controls whether getMatches stops at the first hit; matches ignores it.
     */
    public void setCriteriaVerySpecific(boolean enable) {
        this.criteriaAreVerySpecific = enable;
    }
    
    public boolean getCriteriaAreVerySpecific() {
        return criteriaAreVerySpecific;
    }

    
    public boolean matches(CCX509Certificate cert) {
        // Runs the checks one by one, returning false at the first failure. Unset criteria, and an
        // empty purpose set, are skipped, so an empty selector accepts any certificate.
        if (certificateValid != null) {
            if (!cert.getCertificate().isValid(certificateValid)) {
                return false;
            }
        }
        if (null != certDigest) {
            try {
                // An unsupported digest algorithm yields a non-match rather than an exception.
                ESSCertIDv2 essCertId = cert.get_ESSCertIDv2(certDigest.getAlgorithmId());
                if (!Arrays.equals(certDigest.getDigest(), essCertId.getCertHash())) {
                    return false;
                }
            } catch (CCX509UnsupportedAlgorithmException ex) {
                return false; // digest algorithm is not supported
            }            
        }
        if (subjectKeyId != null) {
            // The certificate's raw key id bytes are wrapped so that KeyIdentifier.equals does the
            // comparison.
            KeyIdentifier rightKeyId = new KeyIdentifier(cert.getSubjectKeyID());
            if (!subjectKeyId.equals(rightKeyId)) {
                return false;
            }
        }

        if (authorityKeyId != null) {
            if (!authorityKeyId.equals(cert.getIssuerKeyId())) {
                return false;
            }
        }

        if (issuerName != null) {
            X500Principal certIssuerName = cert.getIssuerX500Principal();
            // Issuer and subject names are compared with the comparator from X509NameUtils rather
            // than X500Principal.equals.
            if (!X509NameUtils.getX500PrincipalComparator().equals(issuerName, certIssuerName)) {
                return false;
            }
        }
        if (serial != null) {
            BigInteger certSerial = cert.getSerialNumber();
            if (!serial.equals(certSerial)) {
                return false;
            }
        }
        if (subjectName != null) {
            if (!X509NameUtils.getX500PrincipalComparator().equals(subjectName, cert.getSubjectX500Principal())) {
                return false;
            }
        }
        if (privateKeyValid != null) {
            // A certificate without a private key usage period passes; with one, the date must
            // fall within its bounds, and a period that cannot be read makes it a non-match.
            ASN1Encodable periodValue = cert.getCertificate().getExtensionParsedValue(X509Extension.privateKeyUsagePeriod);
            if (null != periodValue) {
                try {
                    PrivateKeyUsagePeriod period = PrivateKeyUsagePeriod.getInstance(periodValue);
                    // before and after are strict, so the bounds are inclusive: a date equal to
                    // notBefore or to notAfter passes.
                    if (null != period.getNotBefore() && privateKeyValid.before(period.getNotBefore().getDate())) {
                        return false;
                    }
                    if (null != period.getNotAfter() && privateKeyValid.after(period.getNotAfter().getDate())) {
                        return false;
                    }
                } catch (Exception ex) {
                    return false;
                }
            }
        }
        if (subjectPublicKeyAlgID != null) {
            // Only the algorithm OID is compared; algorithm parameters are not checked.
            if (!subjectPublicKeyAlgID.equals(cert.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId())) {
                return false;
            }
        }
        if (keyUsage != null) {
            X509KeyUsage rightKeyUsage = new X509KeyUsage(cert.getKeyUsage());
            if (!rightKeyUsage.enabled(keyUsage)) {
                return false;
            }
        }
        
        if (null != extendedKeyUsage && !extendedKeyUsage.isEmpty()) {
            try {
                List<String> certExtendedKeyUsageList = cert.getExtendedKeyUsage();
                // A certificate with no extended key usage passes, and so does one whose only
                // purpose is anyExtendedKeyUsage. Otherwise every requested purpose must appear:
                // requesting OCSP signing from a certificate listing serverAuth plus
                // anyExtendedKeyUsage fails, because anyExtendedKeyUsage is honoured only when it
                // is the sole entry.
                if (null == certExtendedKeyUsageList || certExtendedKeyUsageList.isEmpty()) {
                    // nothing to check
                } else {
                    if (certExtendedKeyUsageList.size() == 1 && certExtendedKeyUsageList.contains(KeyPurposeId.anyExtendedKeyUsage.getId())) {
                        // nothing to check
                    } else {
                        for (DERObjectIdentifier oid : extendedKeyUsage) {
                            if (!certExtendedKeyUsageList.contains(oid.getId())) {
                                // cert not contains required value
                                return false;
                            }
                        }                        
                    }
                }
            } catch (CertificateParsingException ex) {
                if (DebugHelper.debugging()) {
                    DebugHelper.println("CertificateSelector.matches: error in extendedKeyUsage extension: " + ex.getMessage());
                }
                return false;
            }
        }


        if (EDRPOU != null) {
            // A certificate lacking the code fails; when it has one, case is ignored in the
            // comparison.
            String edrpou = cert.getEDRPOU();
            if (null == edrpou) {
                return false;
            }
            if (!EDRPOU.equalsIgnoreCase(edrpou)) {
                return false;
            }
        }
        if (DRFOU != null) {
            String drfou = cert.getDRFOU();
            if (null == drfou) {
                return false;
            }
            if (!DRFOU.equalsIgnoreCase(drfou)) {
                return false;
            }
        }
        
        if (externalUserId != null) {
            // This local variable shadows the field, so this.externalUserId below is the criterion
            // and the local is the certificate's custom id.
            String externalUserId = cert.getCustomId();
            if (null == externalUserId) { 
                return false;
            }
            if (!this.externalUserId.equalsIgnoreCase(externalUserId)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean match(Certificate cert) {
        if (cert instanceof CCX509Certificate) {
            return matches((CCX509Certificate) cert);
        }
        try {
            byte[] encoded = cert.getEncoded();
            CCX509Certificate cx509Cert = CCX509Certificate.getInstance(encoded);
            return matches(cx509Cert);            
        } catch (Exception ex) {
            if (DebugHelper.debugging()) {
                DebugHelper.println("CertificateSelector:match(): error parsing certificate: " + ex.getMessage());
            }
            return false;
        }
    }

    /**
     * 
     * @param certList  cert list to filter
     * @return  ordered set of matching certificates
     */
    public Set<? extends CCX509Certificate> getMatches(Collection<? extends CCX509Certificate> certList) {
        // LinkedHashSet keeps the input order and drops certificates that are equal to one already
        // added.
        LinkedHashSet<CCX509Certificate> certSet = new LinkedHashSet<>();
        getMatches(certList, certSet);
        return certSet;
    }

    /**
     * List matching certificates in optimized way.
     * If it is known in advance that certificate criteria is "very specific",
     * then search will stop when first matching certificate is found
     * @param certList
     * @param certSet
     */
    public void getMatches(Collection<? extends CCX509Certificate> certList, Set<? super CCX509Certificate> certSet) {
        
        // Results are added to the caller's set without clearing it, so repeated calls accumulate;
        // with the flag set, the loop stops after the first match and later certificates are not
        // examined.
        for (CCX509Certificate cert : certList) {
            if (!matches(cert)) continue;
            certSet.add(cert);
            if (criteriaAreVerySpecific) {
                // ok, there will be no more elements to add, so just finish search
                break;
            }
        }
    }

    

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String separator = ", \n";
        boolean insertSeparator = false;
  
        if (subjectKeyId != null) {
            String s = String.format("subjectKeyId=%s", subjectKeyId.toString());
            sb.append(s);
            insertSeparator = true;
        }
        if (subjectName != null) {
            if (insertSeparator) { sb.append(separator); }
            String s = String.format("subject=\"%s\"", subjectName.toString());
            sb.append(s);
            insertSeparator = true;
        }

        if (issuerName != null) {
            if (insertSeparator) { sb.append(separator); }
            String s = String.format("issuer=\"%s\"", issuerName.toString());
            sb.append(s);
            insertSeparator = true;
        }
        
        if (serial != null) {
            if (insertSeparator) { sb.append(separator); }
            String s = String.format("serial=%s", serial.toString());
            sb.append(s);
            insertSeparator = true;
        }

        if (null != certificateValid) {
            if (insertSeparator) { sb.append(separator); }
            String s = String.format("valid=%s", certificateValid.toString());
            sb.append(s);
            insertSeparator = true;
        }
        
        if (!extendedKeyUsage.isEmpty()) {
            if (insertSeparator) { sb.append(separator); }
            sb.append("extKeyUsage: ");
            // The OIDs are appended with nothing between them.
            for (DERObjectIdentifier oid : extendedKeyUsage) {
                sb.append(oid.getId());
            }
            
            insertSeparator = true;
        }
        if (null != certDigest) {
            if (insertSeparator) { sb.append(separator); }
            sb.append(String.format("certDigest: %s: %s",
                    certDigest.getAlgorithmId().getAlgorithm(),
                    DSTUUtils.toHex(certDigest.getDigest())));
            insertSeparator = true;
        }
        
        String s = sb.toString();
        return s;
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        boolean explicitTagging = true; // [EXPLICIT]

        if (serial != null)        {  v.add(new DERTaggedObject(explicitTagging, 0, new DERInteger(serial)));               }
        if (issuerName != null)    {  v.add(new DERTaggedObject(explicitTagging, 1, X509NameUtils.toX509Name(issuerName))); }
        if (subjectKeyId != null) {  v.add(new DERTaggedObject(explicitTagging, 2, new DEROctetString(subjectKeyId.getBytes()))); }
        if (authorityKeyId != null) {  v.add(new DERTaggedObject(explicitTagging, 3, new DEROctetString(authorityKeyId.getBytes()))); }
        if (certificateValid != null) { v.add(new DERTaggedObject(explicitTagging, 4, new Time(certificateValid))); }
        if (privateKeyValid != null) { v.add(new DERTaggedObject(explicitTagging, 5, new DERGeneralizedTime(privateKeyValid))); }
        if (subjectPublicKeyAlgID != null) { v.add(new DERTaggedObject(explicitTagging, 6, subjectPublicKeyAlgID)); }
        if (keyUsage != null) { v.add(new DERTaggedObject(explicitTagging, 7, keyUsage)); }
        if (subjectName != null) {  v.add(new DERTaggedObject(explicitTagging, 11, X509NameUtils.toX509Name(subjectName))); }
        if (certDigest != null) {  v.add(new DERTaggedObject(explicitTagging, 12, certDigest)); }
        
        return new DERSequence(v);
    }




    
    /**
     * A null value in any of the fields below means that criterion is not applied by matches.
     */
    protected X500Principal subjectName;
    protected X500Principal issuerName;
    protected BigInteger serial;
    protected KeyIdentifier subjectKeyId;
    protected KeyIdentifier authorityKeyId;
    protected X509KeyUsage keyUsage;
    protected Date certificateValid;
    protected Date privateKeyValid;
    protected DERObjectIdentifier subjectPublicKeyAlgID;
    protected DigestInfo certDigest;
    
    protected boolean criteriaAreVerySpecific;  /** Set true if, in case if certificate is found,
         * then no other matching certificates can be found. 
         * E.g. search by subjectKeyId, issuer+serial, digest etc criteria are very specific - there
         * may be only one certificate associated with such criteria */
    
    // extended criteria
    protected String DRFOU;
    protected String EDRPOU;
    protected String externalUserId;  // arbitrary user identifier, matched against the certificate's custom id
    /**
     * Both constructors create this set; an empty set means no purpose check, and the set only
     * grows until clearExtendedKeyUsage is called.
     */
    protected HashSet<DERObjectIdentifier> extendedKeyUsage;
    
    
    

    
}
