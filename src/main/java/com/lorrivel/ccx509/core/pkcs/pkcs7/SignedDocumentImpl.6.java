package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateCacheFactory;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.OcspIdentifier;
import com.lorrivel.ccx509.core.ocsp.OcspResponsesID;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.esf.OtherHash;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;

public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument {

    private X509Manager x509Mgr;

    public class SignerInfo
            extends ASN1Encodable implements CCX509SignerInfo {

        /**
         * Сертифікати ЦСК, вбудовані в підпис.
         */
        protected Set<? extends CCX509Certificate> caCertList;
        /**
         * Атрибути непідписуваної частини.
         */
        protected X509AttributeSet unauthAttributes;

        @Override
        public void embedCertificates(boolean useIITQuirks, boolean embedCompleteCertPath)
                throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException {
            SignedDocumentImpl.this.assertClosed();
            CertificationPath certPath = getSignerCertPath();
            CCX509Certificate signerCert = certPath.getUserCert();
            SignedDocumentImpl.this.embedSignerCertificate(signerCert);
            if (embedCompleteCertPath) {
                // The signer certificate is embedded first. CA references and values are written
                // only when the complete path is requested, and CA values are always included in
                // that case.
                setCACertificates(useIITQuirks, certPath, true);
            }
        }

        @Override
        public boolean embedSignatureTimestamp()
                throws CCX509TimeStampException, CCX509CertificateNotFoundException,
                CCX509InvalidSignatureFormatException, CCX509CertificateLoadException {
            SignedDocumentImpl.this.assertClosed();
            Collection<? extends CCX509Timestamp> timestamps = getSignatureTimestamps();
            // A new timestamp is requested only when the signature has none. The method returns
            // true only in that case, and false means one already existed.
            if (timestamps.isEmpty()) {
                Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
                if (sigTimestamps.isEmpty()) {
                    // The signer certificate's TSA servers are added after the configured server,
                    // so the configured one is listed first.
                    CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();
                    TimestampRequestOptions tsaRequestOptions = TimestampRequestOptions.getBuilder()
                            .addServer(SignedDocumentImpl.this.x509Mgr.getConfig().getTsaServer())
                            .addServerList(signerCert.getTSAServers())
                            .enableRequestServerCertificate(SignedDocumentImpl.this.x509Mgr.getConfig().getTsaRequestCertificates())
                            .build();
                    addSignatureTimestamp(tsaRequestOptions, signerCert);
                }
                return true;
            }
            return false;
        }

        public boolean setCACertificates(boolean quirks, final CertificationPath certPath, boolean addCertValues) {
            SignedDocumentImpl.this.assertClosed();

            final CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();
            final Collection<? extends CCX509Certificate> certList = certPath.getCACertList();
            boolean attrsModified = false;

            // Even a non-empty existing certificateRefs attribute ends up with attrsModified true.
            // The new attribute is added next either way, so this method always returns true.
            X509Attribute attr = unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
            if (attr != null && !attr.isEmpty())
                attrsModified = true;

            // Add certificate references attribute
            final ASN1EncodableVector v = new ASN1EncodableVector();
            Iterator<? extends CCX509Certificate> it = certList.iterator();
            while (it.hasNext()) {
                CCX509Certificate cert = it.next();
                try {
                    // The quirks flag selects the OtherCertID encoding, and that encoding must
                    // match the one orderCertList later reads back.
                    OtherCertIdWithQuirks certId = cert.getOtherCertIdWithQuirks(cryptoConfig, quirks);
                    v.add(certId);
                } catch (CertificateEncodingException e) {
                    // An encoding failure is rethrown unchecked because this method declares no
                    // checked exceptions.
                    throw new IllegalArgumentException("Помилка кодування сертифіката: " + e.getLocalizedMessage(), e);
                }
            }
            attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, new DERSequence(v));
            // The new certificateRefs attribute is added beside any existing one rather than
            // replacing it.
            unauthAttributes.add(attr);
            attrsModified = true;

            if (addCertValues) {
                // The embedded CA list is replaced only when certificate values are written.
                // LinkedHashSet keeps path order and drops duplicates.
                caCertList = new LinkedHashSet<>(certList);

                // Add certificate values attribute
                it = certList.iterator();

                ASN1EncodableVector vCerts = new ASN1EncodableVector();
                while (it.hasNext()) {
                    final CCX509Certificate cert = it.next();
                    vCerts.add(cert);
                }

                attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSequence(vCerts));
                unauthAttributes.add(attr);
                attrsModified = true;
            }

            if (attrsModified)
                setModified();
            return attrsModified;
        }

        /**
         * Maps each certificate reference to a certificate in the given list, keeping the
         * reference order. It throws if any reference can't be resolved, so the result has one
         * entry per reference.
         */
        private List<CCX509Certificate> orderCertList(
                final Collection<? extends OtherCertIdWithQuirks> certRefs,
                final Collection<? extends CCX509Certificate> certList
        ) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException {
            CertificateCache cache = CertificateCacheFactory.createLocal(certList, false);
            CertificateSelector sel = new CertificateSelector();
            final ArrayList<CCX509Certificate> orderedList = new ArrayList<>();
            for (OtherCertIdWithQuirks certId : certRefs) {
                IssuerSerial issuerSerial = certId.getIssuerSerial();
                // A reference without IssuerSerial can only be matched by certificate hash.
                if (null == issuerSerial) {
                    // пошук за гешем сертифіката
                    AlgorithmIdentifier hashAlgId = certId.getAlgorithmHash();
                    byte[] certIdHash = certId.getCertHash();
                    CCX509Certificate foundCert = null;
                    // Index is reset for every reference and only increments after a match, so the
                    // thrown message always reports 0.
                    int index = 0;
                    for (CCX509Certificate cert : certList) {
                        try {
                            // The certificate is rehashed with the reference's own algorithm, so
                            // hashes compare as equal only when they come from the same digest.
                            OtherCertIdWithQuirks certOtherCertId = cert.getOtherCertIdWithQuirks(hashAlgId, false);
                            if (Arrays.equals(certIdHash, certOtherCertId.getCertHash())) {
                                foundCert = cert;
                                break;
                            }
                        } catch (CCX509UnsupportedAlgorithmException e) {
                            throw new CCX509InvalidSignatureFormatException(String.format(
                                    "Помилка у форматі OtherCertID: непідтримуваний алгоритм геша сертифіката: %s.",
                                    hashAlgId.getAlgorithm()));
                        } catch (CertificateEncodingException e) {
                            throw new CCX509InvalidSignatureFormatException(String.format(
                                    "Помилка у форматі OtherCertID: помилка кодування сертифіката: %s.",
                                    cert), e);
                        }
                    }
                    if (null == foundCert) {
                        throw new CCX509CertificateNotFoundException(String.format(
                                "Не знайдено сертифікат по посиланню [%d] за гешем %s.",
                                index, DSTUUtils.toHex(certIdHash)));
                    }
                    index++;
                    orderedList.add(foundCert);
                } else {
                    // по серійному номеру та видавцю
                    GeneralNames names = issuerSerial.getIssuer();
                    X500Principal issuer = null;
                    // Only the first directoryName among the issuer GeneralNames is used. Other
                    // name forms are ignored.
                    for (GeneralName genName : names.getNames()) {
                        if (genName.getTagNo() == GeneralName.directoryName) {
                            try {
                                issuer = new X500Principal(genName.getName().getDERObject().getDEREncoded());
                            } catch (Exception e) {
                                throw new CCX509InvalidSignatureFormatException(
                                        "Помилка у форматі імені в OtherCertID: " + e.getLocalizedMessage(),
                                        e);
                            }
                            break;
                        }
                    }
                    if (null == issuer) {
                        throw new CCX509InvalidSignatureFormatException(
                                "Помилка у форматі OtherCertID: не знайдено ім'я видавця.");
                    }
                    // The positive value is taken so that a serial encoded as a negative INTEGER
                    // still matches the certificate's serial.
                    BigInteger serial = issuerSerial.getSerial().getPositiveValue();
                    sel.setIssuerAndSerial(issuer, serial);
                    Set<? extends CCX509Certificate> foundCerts = cache.get(sel);
                    if (foundCerts.isEmpty()) {
                        // Сертифікат може бути серед довірених
                        foundCerts = SignedDocumentImpl.this.x509Mgr.getTrustedAnchorMgr().getTrustedAnchors(sel);
                        // The lookup order is certificates embedded in the signature, then trusted
                        // anchors, then a certificate loaded by the path builder.
                        if (foundCerts.isEmpty()) {
                            // Приймається лише кореневий сертифікат, завантажений побудовником шляху
                            try {
                                CCX509Certificate cert = SignedDocumentImpl.this.x509Mgr.getCertPathBuilder().loadCertificate(sel);
                                // A loaded non-root certificate is discarded. A loading error is
                                // also swallowed, and both lead to the not-found exception below.
                                if (cert.isRoot()) {
                                    // Знайдено кореневий сертифікат
                                    HashSet<CCX509Certificate> certSet = new HashSet<>();
                                    certSet.add(cert);
                                    foundCerts = certSet;
                                }
                            } catch (Exception e) {
                                // exception ignored
                            }
                        }
                    }
                    if (foundCerts.isEmpty()) {
                        throw new CCX509CertificateNotFoundException(String.format(
                                "Не знайдено сертифікат по посиланню: видавець: %s, номер: %s",
                                issuer.toString(), serial.toString()));
                    }
                    // Several matching certificates are possible, only the first one is used
                    orderedList.add(foundCerts.iterator().next());
                }
            }
            return orderedList;
        }

        /**
         * The signature must already hold complete certificate references, and every non-root
         * referenced certificate needs a successful, OCSP-based status in revInfo. Otherwise the
         * method throws before any attribute is changed.
         */
        void setRevocationInfo(SignatureCreateOptions.Quirks quirks, CertificationPath certPath, CertificateRevocationCheckResult revInfo)
                throws IllegalArgumentException,
                CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException,
                CCX509UnsupportedAlgorithmException {
            CCX509Config config = SignedDocumentImpl.this.x509Mgr.getConfig();
            List<? extends CCX509Certificate> certList = certPath.getCertificates();
            ArrayList<OtherCertIdWithQuirks> certRefs = new ArrayList<>(getCompleteCertificateRefs(true));
            if (certRefs.isEmpty()) {
                throw new IllegalArgumentException(
                        "В електронному підписі відсутні посилання на сертифікати.");
            }
            final ArrayList<CrlOcspRef> revRefs = new ArrayList<>();
            final ArrayList<BasicOcspResponse> ocspValues = new ArrayList<>();
            // Responses are collected in the order of the certificate references already in the
            // signature, not in path order. The revocation refs therefore follow the same sequence
            // as the certificateRefs attribute.
            List<CCX509Certificate> orderedCertList = orderCertList(certRefs, certList);
            for (CCX509Certificate cert : orderedCertList) {
                // Root certificates get no revocation reference or value, so ocspValues can be
                // shorter than orderedCertList.
                if (cert.isRoot())
                    continue;
                CCX509CertificateStatus status = revInfo.getStatus(cert);
                if (null == status) {
                    throw new IllegalArgumentException(String.format(
                            "Не знайдена відповідь OCSP для сертифіката %s.",
                            X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
                    ));
                }
                if (!status.is_successful()) {
                    // неуспішна відповідь не зберігається
                    throw new IllegalArgumentException(String.format(
                            "Неможливо збереження неуспішної відповіді OCSP для сертифіката %s.",
                            X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
                    ));
                }
                BasicOcspResponse ocspResp = status.getOcspResponse();
                if (null == ocspResp) {
                    throw new IllegalArgumentException(String.format(
                            "Підтримується збереження тільки відповіді OCSP для сертифіката %s.",
                            X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
                    ));
                }
                if (SignatureCreateOptions.Quirks.getLimitOcspResponseCertsIITQuirksEffectiveValue(quirks, config)) {
                    // This trims the response's embedded certificates before both the reference
                    // and the stored value are built from it, so the hash in CrlOcspRef matches
                    // the stored response.
                    ocspResp = ocspResp.limitCertificatesToServerOnly();
                }

                CrlOcspRef ref = new CrlOcspRef(ocspResp);
                revRefs.add(ref);
                ocspValues.add(ocspResp);
                if (SignatureCreateOptions.Quirks.getLimitOcspResponsesToSignerOnlyIITQuirksEffectiveValue(quirks, config)) {
                    // With this quirk, only the first non-root certificate in reference order gets
                    // a stored response. That certificate is the signer when the references list
                    // it first.
                    break; // one for the signer, no more
                }
            }
            if (SignatureCreateOptions.Quirks.getRevRefsAddNullsIITQuirksEffectiveValue(quirks, config)) {
                // With this quirk, revRefs is padded with null entries up to the length of the
                // ordered certificate list, so references line up one-to-one with certificates.
                // Example: three ordered certificates with one OCSP reference gives [ref, null,
                // null].
                while (revRefs.size() < orderedCertList.size())
                    revRefs.add(null);
            }
            // Reached when every referenced certificate is a root. The null-padding quirk above
            // can prevent this, because padding makes the list non-empty.
            if (revRefs.isEmpty()) {
                throw new CCX509InvalidSignatureFormatException("Неможливо додати інформацію про статус " +
                        "сертифікатів оскільки відсутні відповіді OCSP.");
            }
            CompleteRevocationRefs compRevRefs = new CompleteRevocationRefs(revRefs);

            X509Attribute revRefAttr = compRevRefs.toAttribute();
            unauthAttributes.add(revRefAttr);
            // Each attribute is added and marked modified separately, so the refs attribute stays
            // in place even if building the values attribute throws.
            setModified();

            RevocationValues revValues = new RevocationValues(ocspValues);
            X509Attribute attrRevValues = revValues.toAttribute();
            unauthAttributes.add(attrRevValues);
            setModified();
        }

        /**
         * Responses are matched first by responder ID and then, only if that is ambiguous, by
         * OCSPRepHash. It returns null when nothing matches or the choice can't be made.
         */
        private BasicOcspResponse findOcspResponse(Collection<? extends BasicOcspResponse> respList, OcspResponsesID ocspResponsesId) {
            OcspIdentifier refOcspId = ocspResponsesId.getOcspIdentifier();
            OtherHash refOcspHash = ocspResponsesId.getOcspRepHash();
            ArrayList<BasicOcspResponse> ocspIdMatchedResponses = new ArrayList<>();
            for (BasicOcspResponse resp : respList) {
                OcspIdentifier respOcspId = resp.getResponderId();
                if (respOcspId.equals(refOcspId)) {
                    // знайшли
                    ocspIdMatchedResponses.add(resp);
                }
            }
            if (ocspIdMatchedResponses.isEmpty()) {
                return null;
            }
            // A single responder-ID match is returned without checking OCSPRepHash, even when the
            // hash is present.
            if (ocspIdMatchedResponses.size() == 1) {
                return ocspIdMatchedResponses.get(0);
            }
            // When several responses share a responder ID and there is no hash to tell them apart,
            // none is chosen. An arbitrary pick could bind the wrong response.
            if (null == refOcspHash) {
                // З множини відповідей OCSP з однаковими OcspIdentifier без OCSPRepHash неможливо зробити вибір
                return null;
            } else {
                for (BasicOcspResponse resp : ocspIdMatchedResponses) {
                    try {
                        OtherHash respHash = OcspResponsesID.getOtherHash(resp, refOcspHash.getHashAlgorithm());
                        if (Arrays.equals(refOcspHash.getHashValue(), respHash.getHashValue())) {
                            return resp;
                        }
                    } catch (NoSuchAlgorithmException e) {
                        if (DebugHelper.debugging()) {
                            DebugHelper.println("OcspResponsesID.getOtherHash: unsupported hash algorithm: "
                                    + refOcspHash.getHashAlgorithm().getAlgorithm().getId());
                        }
                    }
                }
            }
            return null;
        }
    }
}
