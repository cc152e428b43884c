package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.UpgradeSigToTypeOptions;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.OcspListID;
import com.lorrivel.ccx509.core.ocsp.OcspResponsesID;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument {
    private X509Manager x509Mgr;
    protected byte[] encap_content_data;
    protected ArrayList<CCX509Certificate> certificates;
    protected ArrayList<SignerInfo> signer_infos;

    public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {

        protected X509AttributeSet unauthAttributes;

        /**
         * Maps each non-root certificate of the path to the OCSP responses embedded in the
         * signature that its revocation ref points to. When embedded status is required, any
         * missing refs, values or responses raise a format error. Otherwise the method returns an
         * empty map or skips the entry.
         */
        public Map<CCX509Certificate, List<BasicOcspResponse>> buildRevocationCheckerInfo(final SignatureVerifyOptions verifyOptions,
                final CertificationPath certPath)
                throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException {
            SignedDocumentImpl.this.assertClosed();
            final String methodName = "buildRevocationCheckerInfo: ";
            final IgnoreUseRequire embeddedCertStatusUsage = verifyOptions.getEmbeddedCertStatusUsage();
            final Collection<? extends CCX509Certificate> certList = certPath.getCertificates();
            final Collection<? extends OtherCertIdWithQuirks> certRefs = getCompleteCertificateRefs(true);
            // Without certificate refs there is nothing to pair the revocation refs with, so the
            // result is empty unless embedded status is required.
            if (certRefs.isEmpty()) {
                if (embeddedCertStatusUsage.required()) {
                    throw new CCX509InvalidSignatureFormatException(
                            "Електронний підпис не містить посилань на сертифікати.");
                } else {
                    return Collections.emptyMap();
                }
            }
            // Orders the certificate path to follow the order of the complete certificate refs,
            // which is also the order the revocation refs are matched in below.
            final List<? extends CCX509Certificate> orderedCertList =
                    orderCertList(certRefs, certList);
            final CompleteRevocationRefs completeRevRefs =
                    getCompleteRevocationRefs();
            if (null == completeRevRefs) {
                if (embeddedCertStatusUsage.required()) {
                    throw new CCX509InvalidSignatureFormatException(
                            "Електронний підпис не містить посилань на відповіді OCSP.");
                } else {
                    return Collections.emptyMap();
                }
            }
            final Collection<? extends CrlOcspRef> revRefs = completeRevRefs.getRefs();
            final RevocationValues revValues =
                    getCompleteRevocationValues();
            // Only OCSP values are used here; revocation values that hold no OCSP responses are
            // treated the same as absent ones.
            if (null == revValues ||
                !revValues.hasOcspVals()) {
                final String msg = "Електронний підпис не містить відповідей OCSP.";
                DebugHelper.println(msg);
                if (embeddedCertStatusUsage.required()) {
                    throw new CCX509InvalidSignatureFormatException(msg);
                } else {
                    return Collections.emptyMap();
                }
            }
            final Collection<? extends BasicOcspResponse> allOcspRespList =
                    revValues.getOcspVals();
            // A LinkedHashMap keeps certificates in the order of the ordered path for callers that
            // walk the result.
            final LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>> certToRespMap =
                    new LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>>();

            // Revocation refs are matched in order to the non-root certificates of the ordered list
            final Iterator<? extends CCX509Certificate> itOrderedCertList =
                    orderedCertList.iterator();
            final Iterator<? extends CrlOcspRef> itRevRefs = revRefs.iterator();
            CCX509Certificate nextCert;
            int index = 0;
            while (itOrderedCertList.hasNext()) {
                nextCert = itOrderedCertList.next();
                // Root certificates never consume a revocation ref, so the refs line up with the
                // non-root certificates only. With a chain of signer, intermediate and root, two
                // refs are read and the root is skipped while index still advances to 3.
                if (!nextCert.isRoot()) {
                    String msg;
                    // More non-root certificates than revocation refs. Refs left over after the
                    // loop are ignored.
                    if (!itRevRefs.hasNext()) {
                        msg = String.format("В електронному підписі відсутнє посилання на відповідь OCSP. Індекс посилання %d.",
                                Integer.valueOf(index));
                        DebugHelper.println(methodName + msg);
                        DebugHelper.println(methodName + "Пов'язаний сертифікат: " +
                                nextCert);
                        // A missing ref is fatal only when embedded status is required and either
                        // the check is not limited to the signer or this certificate is not a CA.
                        // When the check is limited to the signer, missing refs for CA
                        // certificates are tolerated.
                        if (embeddedCertStatusUsage.required() &&
                                (!verifyOptions.getLimitRevocationCheckToSignerOnly() ||
                                        !nextCert.isCA())) {
                            throw new CCX509InvalidSignatureFormatException(msg);
                        }
                    } else {
                        final CrlOcspRef crlOcspRef = itRevRefs.next();
                        final OcspListID ocspListId = crlOcspRef.getOcspIds();
                        // A ref may carry CRL ids without OCSP ids; such a ref is consumed but
                        // adds nothing to the map.
                        if (null == ocspListId) {
                            msg = String.format("В електронному підписі відсутні відповіді OCSP у посиланні на інформацію про статус сертифіката. Індекс посилання %d.",
                                    Integer.valueOf(index));
                            DebugHelper.println(msg);
                            DebugHelper.println(methodName + "Пов'язаний сертифікат: " +
                                    nextCert);
                            if (embeddedCertStatusUsage.required()) {
                                throw new CCX509InvalidSignatureFormatException(msg);
                            } //else - просто пропустимо
                        } else {
                            final Collection<? extends OcspResponsesID> respIDList = ocspListId.getResponses();
                            final ArrayList<BasicOcspResponse> certOcspRespList = new ArrayList<BasicOcspResponse>();
                            for (final OcspResponsesID ocspResponsesId : respIDList) {
                                final BasicOcspResponse resp = findOcspResponse(allOcspRespList, ocspResponsesId);
                                if (null == resp) {
                                    msg = "В електронному підписі не знайдено відповідь OCSP, на яку є посилання: " +
                                            ocspResponsesId.toString();
                                    DebugHelper.println(msg);
                                    if (embeddedCertStatusUsage.required()) {
                                        throw new CCX509InvalidSignatureFormatException(msg);
                                    }
                                } else {
                                    certOcspRespList.add(resp);
                                }
                            }
                            // A certificate whose referenced responses were all missing gets no
                            // entry at all, rather than an empty list, so callers can treat a
                            // missing key as having no embedded status.
                            if (!certOcspRespList.isEmpty()) {
                                certToRespMap.put(nextCert, certOcspRespList);
                            }
                        }
                    }
                }
                // The index counts every certificate in the ordered list, roots included, so the
                // number in the messages is a position in that list rather than a count of refs
                // consumed.
                index++;
            }
            return certToRespMap;
        }

        /**
         * Builds the TSA request from the configured servers. The signing certificate is also
         * offered as a source of TSA addresses unless that option is explicitly off, since an
         * unset value counts as true.
         */
        public void addSignatureTimestamp(final SignatureCreateOptions sigCreateOptions,
                final CCX509Certificate signingCert) throws CCX509TimeStampException {
            SignedDocumentImpl.this.assertClosed();
            final Collection<? extends String> serverList =
                    sigCreateOptions.getTimestampOptions().getTSAServers();
            CCX509Certificate useTSAServersFromThisCert = null;
            if (sigCreateOptions.getTimestampOptions().getUseTSAFromSigningCertificate().asBoolean(true)) {
                useTSAServersFromThisCert = signingCert;
            }
            final TimestampRequestOptions tsaRequestOptions = x509Mgr.createTSARequestOptions(serverList, useTSAServersFromThisCert);
            addSignatureTimestamp(tsaRequestOptions, signingCert);
        }

        /**
         * Timestamps the encrypted digest, the signature value itself, and stores the token as an
         * unsigned attribute. This changes the encoding but leaves the signature intact.
         */
        public void addSignatureTimestamp(final TimestampRequestOptions tsaRequestOptions, final CCX509Certificate signingCert) throws CCX509TimeStampException {
            try {
                final byte[] stampedData = getEncryptedDigest().getOctets();
                final CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();
                // The digest algorithm for the timestamp request is chosen from the signing
                // certificate.
                final AlgorithmIdentifier tsaDigestAlgId = cryptoConfig.getDigestAlgId(signingCert, true);
                final TimestampImpl timestampToken =
                        x509Mgr.createTimestamp(tsaRequestOptions, tsaDigestAlgId, stampedData);
                // A second timestamp is appended as another value of the existing attribute, so
                // one attribute holds all signature timestamps.
                X509Attribute attribute = unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (null == attribute) {
                    attribute = new X509Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, timestampToken);
                } else {
                    attribute.addValue(timestampToken);
                }
                unauthAttributes.add(attribute);
                setModified();
            } catch (CCX509TimeStampException e) {
                // Rewraps the error with a message that says it came from the signature timestamp,
                // keeping the original as the cause.
                throw new CCX509TimeStampException(
                        String.format("Помилка отримання позначки часу електронного підпису: %s", e.getLocalizedMessage()),
                        e);
            } catch (CCX509UnsupportedAlgorithmException e) {
                throw new CCX509TimeStampException(
                        String.format("Непідтримуваний алгоритм дайджесту для формування позначки часу електронного підпису: %s",
                                e.getLocalizedMessage()));
            }
        }


        /**
         * Removes every signature timestamp attribute, looping until none is left. Marks the
         * document modified only if something was removed.
         */
        public boolean removeAllSigTimestamps() {
            SignedDocumentImpl.this.assertClosed();
            boolean removed = false;
            while (true) {
                X509Attribute attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (null == attribute) {
                    break;
                }
                removed = true;
            }
            if (removed) setModified();
            return removed;
        }


        /**
         * Removes the first revocation values attribute and the first revocation refs attribute,
         * independently of each other. Returns true if either was present.
         */
        public boolean removeRevocationInfo() {
            SignedDocumentImpl.this.assertClosed();
            boolean removed = false;
            X509Attribute attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
            if (null != attribute) {
                removed = true;
            }
            attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
            if (null != attribute) {
                removed = true;
            }
            if (removed) {
                setModified();
            }
            return removed;
        }

        @Override
        public boolean removeEmbeddedCertificates(boolean removeAlsoSignerCertificate, boolean removeRefs) {
            SignedDocumentImpl.this.assertClosed();
            boolean removed = false;
            if (removeAlsoSignerCertificate) {
                final CertificateIdentifier signerCertId = (CertificateIdentifier) getCertIdInfo();
                // Let's see if there are other signers with the same certid
                int sameSignersCount = 0;
                // Counts the signers that share this certificate id. The count stops at 2 because
                // only whether another signer exists matters.
                for (final SignerInfo si : signer_infos) {
                    final CertificateIdentifier cid = (CertificateIdentifier) si.getCertIdInfo();
                    if (signerCertId.equals(cid)) {
                        if (++sameSignersCount > 1) {
                            break;
                        }
                    }
                }
                Iterator<CCX509Certificate> itCerts =
                        certificates.iterator();
                while (itCerts.hasNext()) {
                    CCX509Certificate cert = itCerts.next();
                    CertificateIdentifierInfo certId = cert.getCertificateId();
                    if (signerCertId.equals(certId)) {
                        itCerts.remove();
                        removed = true;
                    }
                }
            }
            X509Attribute attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_certValues);
            if (null != attribute) {
                removed = true;
                setModified();
            }
            if (removeRefs) {
                attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
                if (null != attribute) {
                    removed = true;
                    setModified();
                }
            }
            return removed;
        }


        @Override
        public boolean verifyAndUpgradeSigToType(final SignatureVerifyOptions verifyOptions,
                final SignatureCreateOptions.Quirks quirks, final SignedDocumentSigType newSigType) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, IllegalArgumentException, IllegalStateException, CCX509SignatureException, CCX509OCSPException, CCX509InvalidSignatureException {
            SignedDocumentImpl.this.assertClosed();
            // Only attached content can be re-hashed here. For detached data, use the overloads
            // that take a stream or a digest function.
            if (encap_content_data == null) {
                throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
            }
            final UpgradeSigToTypeOptions upgradeOptions =
                    UpgradeSigToTypeOptions.getBuilder().
                            setQuirks(quirks).setSignatureVerifyOptions(verifyOptions).build();
            // The encapsulated content is re-read from memory to recompute the message digest for
            // verification.
            final ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
            final MessageDigestFunction digestFunction =
                    new MessageDigestFunctionImpl(is);
            try {
                return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
            } catch (final CCX509UnsupportedAlgorithmException e) {
                // Both checked errors are rethrown as signature exceptions so that this overload
                // exposes neither IOException nor the unsupported-algorithm exception.
                throw new CCX509SignatureException(
                        "Помилка при перевірці електронного підпису: " +
                                e.getLocalizedMessage(), e);
            } catch (final IOException e) {
                throw new CCX509SignatureException("Внутрішня помилка: " +
                        e.getLocalizedMessage(), e);
            }
        }

        /**
         * The caller owns the stream, and it is read to compute the digest of the detached
         * content.
         */
        @Override
        public boolean verifyAndUpgradeSigToType(final SignatureVerifyOptions verifyOptions,
                final SignatureCreateOptions.Quirks quirks, final InputStream is,
                final SignedDocumentSigType newSigType) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509SignatureException, IOException, IllegalArgumentException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
            final UpgradeSigToTypeOptions upgradeOptions =
                    UpgradeSigToTypeOptions.getBuilder().
                            setQuirks(quirks).setSignatureVerifyOptions(verifyOptions).build();
            final MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(is);
            return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
        }

        /**
         * Common entry point for callers that have already built a digest function; the options
         * are wrapped the same way as in the other overloads.
         */
        @Override
        public boolean verifyAndUpgradeSigToType(final SignatureVerifyOptions verifyOptions,
                final SignatureCreateOptions.Quirks quirks, final MessageDigestFunction digestFunction,
                final SignedDocumentSigType newSigType) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, IOException, IllegalArgumentException, CCX509SignatureException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
            final UpgradeSigToTypeOptions upgradeOptions =
                    UpgradeSigToTypeOptions.getBuilder().
                            setQuirks(quirks).setSignatureVerifyOptions(verifyOptions).build();
            return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
        }
    }
}
