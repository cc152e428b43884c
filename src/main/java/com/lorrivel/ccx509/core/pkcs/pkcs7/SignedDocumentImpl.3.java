package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.Version;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.Pair;
import com.lorrivel.ccx509.core.utils.SigHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.Time;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.SigningCertificateV2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument {

    private X509Manager x509Mgr;
    protected byte[] encap_content_data;
    protected ASN1ObjectIdentifier encap_content_type;
    protected ArrayList<CCX509Certificate> certificates;
    protected RevocationInfoChoices crls;
    protected ArrayList<SignerInfo> signer_infos;

    @Override
    public boolean sign(MessageDigestFunction digestFunction, SignatureCreateOptions options) throws CCX509CertificateNotValidException, IOException, CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509TimeStampException, CCX509SignatureException, CCX509UnsupportedAlgorithmException, CCX509OCSPException, IllegalArgumentException, CCX509InvalidSignatureFormatException {
        // Every public entry point checks first that the document is still open, before it reads
        // keys or state.
        assertClosed();

        CryptoConfig cryptoConfig = this.x509Mgr.getConfig().getCryptoConfig();
        KeyMediaProvider media_provider = this.x509Mgr.getKeyMedia();
        KeyIdentifier active_cert_key_id = media_provider.getActiveKeyId(KeyType.SIGNATURE);
        // Signing needs an active signature key, and its certificate must exist and not be
        // temporary. Both cases throw the same exception.
        if (null == active_cert_key_id) {
            throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ електронного підпису.");
        }

        CCX509Certificate active_cert = media_provider.getCertificate(active_cert_key_id);
        if (null == active_cert || active_cert.isTemporary()) {
            throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ електронного підпису.");
        }

        X500Principal active_cert_issuer_dn = active_cert.getIssuerX500Principal();
        BigInteger active_cert_serial = active_cert.get_subject_serial_number();

        // With duplicate signers disabled, signing is refused with false, not an exception, when
        // an existing SignerInfo already names this key or certificate. Nothing has been added to
        // the document at that point.
        if (!options.duplicateSignersEnabled()) {
            for (SignerInfo signer_info : this.signer_infos) {
                ply.bouncycastle.asn1.cms.SignerIdentifier signer_id = signer_info.getSID();
                // A tagged signer identifier is the subjectKeyIdentifier form, so its octets are
                // compared byte for byte with the active key identifier.
                if (signer_id.isTagged()) {
                    byte[] key_id = ((ASN1OctetString) signer_id.getId()).getOctets();
                    if (Arrays.equals(active_cert_key_id.getBytes(), key_id)) {
                        return false;
                    }
                } else {
                    try {
                        // getInstance throws IllegalArgumentException for identifiers that are not
                        // IssuerAndSerialNumber, and those signers are passed over.
                        IssuerAndSerialNumber serial = IssuerAndSerialNumber.getInstance(signer_id.getId());
                        // The serial number is compared as a positive value, so an encoding with a
                        // leading zero byte still matches.
                        if (!serial.getSerialNumber().getPositiveValue().equals(active_cert_serial)) {
                            continue;
                        }

                        X500Principal issuer = new X500Principal(serial.getName().getDEREncoded());
                        if (X509NameUtils.getX500PrincipalComparator().equals(issuer, active_cert_issuer_dn)) {
                            continue;
                        }

                        return false;
                    } catch (IllegalArgumentException e) {
                        // identifier of another form: not compared
                    }
                }
            }
        }

        X509AttributeSet authAttributes = new X509AttributeSet();
        X509AttributeSet unauthAttributes = new X509AttributeSet();
        String proposedDigestAlgOidStr = options.getDigestAlgorithm();
        Pair<ASN1ObjectIdentifier, AlgorithmIdentifier> sigAlgPair = SigHelper.selectSigAlgorithm(cryptoConfig, active_cert, proposedDigestAlgOidStr);
        ASN1ObjectIdentifier sigAlgOid = sigAlgPair.getLeft();
        AlgorithmIdentifier digestAlgId = sigAlgPair.getRight();
        // The content digest is computed once with the digest algorithm paired with the signature
        // algorithm. Both the contentTimestamp and messageDigest attributes reuse it.
        DigestInfo contentDigest = calculateMessageDigestFunction(digestAlgId, digestFunction);
        if (options.contentTimestampEnabled()) {
            try {
                Collection<? extends String> serverList = options.getTimestampOptions().getTSAServers();
                CCX509Certificate useTSAServersFromThisCert = null;
                boolean defaultUseTSAFromSigningCertificate = this.x509Mgr.getConfig().getTsaUseServersFromCertificate();
                // The per-call option overrides the configured default for taking TSA servers from
                // the signing certificate. When it resolves to true, the active certificate is
                // passed along with the explicit server list.
                if (options.getTimestampOptions().getUseTSAFromSigningCertificate().asBoolean(defaultUseTSAFromSigningCertificate)) {
                    useTSAServersFromThisCert = active_cert;
                }

                TimestampRequestOptions tsaRequestOptions = this.x509Mgr.createTSARequestOptions(serverList, useTSAServersFromThisCert);
                TimestampImpl contentTimestamp = this.x509Mgr.createTimestamp(tsaRequestOptions, contentDigest);
                authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, contentTimestamp));
            } catch (CCX509TimeStampException e) {
                // Only the message is localised here. The original timestamp exception stays as
                // the cause, and signing stops before any key operation.
                throw new CCX509TimeStampException(String.format("Помилка отримання позначки часу підписуваних даних: %s", e.getLocalizedMessage()), e);
            }
        }

        // The messageDigest attribute holds the same digest that any content timestamp above was
        // requested for, so both attributes cover the same content.
        authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DEROctetString(contentDigest.getDigest())));
        authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, this.encap_content_type));
        authAttributes.add(new X509Attribute(DSTUObjectIdentifiers.pkcs7_ccx509_version, new DERPrintableString(Version.getVersion())));
        // signingCertificateV2 binds the signature to exactly one certificate, the active one,
        // hashed under the crypto configuration.
        ESSCertIDv2[] ess_cert_id = new ESSCertIDv2[1];
        ess_cert_id[0] = active_cert.get_ESSCertIDv2(cryptoConfig);
        SigningCertificateV2 signing_cert_v2 = new SigningCertificateV2(ess_cert_id);
        authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, signing_cert_v2));
        // A PAdES-conformant signature gets no signingTime attribute. Otherwise the local clock
        // time is added.
        if( !options.getCreatePAdESConformantSignature()) {
            Time now = new Time(new Date());
            authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, now));
        }
        DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
        // The DER encoding is taken from the [0]-tagged form and only its first byte is rewritten
        // to 49 (0x31, the universal SET tag), so the length and contents bytes stay as they are.
        // The SignerInfo itself still carries the attribute set built at line 190, so verifiers
        // recompute the same bytes.
        byte[] data_to_be_signed = tagged_authenticated_attributes.getDEREncoded();
        // signed attributes are signed with the SET OF tag instead of the implicit [0] tag
        data_to_be_signed[0] = 49;

        // The private key is used only after all signed attributes are final, because the
        // signature covers their encoding.
        SignatureProvider sign_provider = media_provider.initSignActiveKey(sigAlgOid);
        sign_provider.update(data_to_be_signed);
        byte[] sigBytes = sign_provider.sign();

        DEROctetString signature;
        // DSTU 4145 signature providers return the signature already wrapped as a DER OCTET
        // STRING, so it is parsed rather than wrapped again. Any other algorithm returns raw
        // bytes, which are wrapped here. A parse failure or a non-octet-string result becomes a
        // CCX509SignatureException.
        if (JCEHelper.isDSTU4145AlgOid(sigAlgOid)) {
            try {
                signature = (DEROctetString) DEROctetString.fromByteArray(sigBytes);
            } catch (Exception e) {
                throw new CCX509SignatureException("Помилка у форматі виробленого електронного підпису: " + e.getLocalizedMessage(), e);
            }
        } else {
            signature = new DEROctetString(sigBytes);
        }


        AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(sigAlgOid);
        IssuerAndSerialNumber issuer_and_serial_number = new IssuerAndSerialNumber(X500Name.getInstance(active_cert.getCertificate().getIssuer()), active_cert_serial);
        ply.bouncycastle.asn1.cms.SignerIdentifier sid = new ply.bouncycastle.asn1.cms.SignerIdentifier(issuer_and_serial_number);
        ASN1Set authAttributeSet = authAttributes.toASN1Set();
        ASN1Set unauthAttributeSet = unauthAttributes.isEmpty() ? null : unauthAttributes.toASN1Set();
        SignerInfo signer_info = new SignerInfo(sid, digestAlgId, authAttributeSet, sigAlgId, signature, unauthAttributeSet);
        // The digest algorithm is registered on the document before the SignerInfo is appended, so
        // the top-level algorithm set lists it.
        this.addDigestAlgId(digestAlgId);
        this.signer_infos.add(signer_info);
        // The signature timestamp is added after the SignerInfo is in the list, because it covers
        // the signature value just produced.
        if (options.signatureTimestampEnabled()) {
            signer_info.addSignatureTimestamp(options, active_cert);
        }

        SignatureLevel sigLevel = options.getSigLevel();
        // LEVEL_UNKNOWN follows the legacy path: it builds and optionally validates the signer's
        // path, then embeds certificates and revocation data as the options ask.
        if (sigLevel == SignatureLevel.LEVEL_UNKNOWN) {
            CertificateSelector selector = new CertificateSelector(active_cert_key_id);
            CertificationPathBuilder pathBuilder = this.x509Mgr.getCertPathBuilder();
            CertificationPath activeCertPath = pathBuilder.buildPath(selector);
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_CREATE;
            CertificationPathValidator certPathValidator = this.x509Mgr.getCertPathValidator(op);
            boolean skipCertPathValidation = options.getSkipCertPathValidation();
            // Embedding revocation data forces full path validation with a fresh, strict
            // revocation check. The CRL preference, end-entity-only and soft-fail options are
            // removed and the OCSP cache is bypassed, so the embedded responses come from this
            // validation. This overrides a request to skip validation.
            if (options.getEmbedRevocationInfo()) {
                skipCertPathValidation = false;
                CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();
                validatorParams.setSkipRevocationCheck(false);
                CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
                revParams.removeOptions(CertificateRevocationCheckerParameters.Option.PREFER_CRLS, CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY, CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
                revParams.setOption(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
                validatorParams.setRevocationCheckerParams(revParams);
            }

            if (!skipCertPathValidation) {
                certPathValidator.validate(op, activeCertPath);
            }

            CCX509Config config = this.x509Mgr.getConfig();
            SignatureCreateOptions.Quirks quirks = options.getQuirks();
            boolean enableCACertRefsIITQuirks = quirks.getCaCertRefsIITQuirksEffectiveValue(config);
            SignatureCreateOptions.EmbedOption embedOptions = options.getEmbedCertificates();
            if (embedOptions != SignatureCreateOptions.EmbedOption.NONE) {
                if (embedOptions.embedSignerCert()) {
                    this.embedSignerCertificate(active_cert);
                }

                if (embedOptions.embedCACertRefs()) {
                    boolean embedCACertValues = embedOptions.embedCACertValues();
                    signer_info.setCACertificates(enableCACertRefsIITQuirks, activeCertPath, embedCACertValues);
                }
            }

            if (options.getEmbedRevocationInfo()) {
                CertificateRevocationCheckResult revInfo = certPathValidator.getRevocationCheckResult();
                if (options.getSigLevel() != SignatureLevel.LEVEL_UNKNOWN) {
                    this.baselineAddEmbeddedRevocationInfo(revInfo);
                } else {
                    signer_info.setRevocationInfo(quirks, activeCertPath, revInfo);
                }
            }
        } else if (sigLevel.compareTo(SignatureLevel.LEVEL_B_LT) >= 0) {
            ValidationRelatedInfo sigVri = CMSCertificateAndRevocationInfoCollector.createVri(signer_info);
            this.updateLongTermInfo(sigVri);
            if (sigLevel == SignatureLevel.LEVEL_B_LTA) {
                SignatureCreateOptions.TimestampOptions tsOptions = options.getTimestampOptions();
                TimestampRequestOptions tsReqOptions = TimestampRequestOptions.getBuilder().addServerList(tsOptions.getTSAServers()).enableRequestServerCertificate(true).build();
                signer_info.addArchiveTimeStamp(tsReqOptions, true);
            }
        } else {
            // The remaining baseline levels below B-LT embed the whole signer path as document
            // certificates.
            CertificateSelector selector = new CertificateSelector(active_cert_key_id);
            CertificationPathBuilder pathBuilder = this.x509Mgr.getCertPathBuilder();
            CertificationPath activeCertPath = pathBuilder.buildPath(selector);
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_CREATE;
            CertificationPathValidator certPathValidator = this.x509Mgr.getCertPathValidator(op);
            boolean skipCertPathValidation = options.getSkipCertPathValidation();
            if (!skipCertPathValidation) {
                certPathValidator.validate(op, activeCertPath);
            }

            this.baselineAddEmbeddedCertificate(activeCertPath.getCertificates());
        }

        return true;
    }

    /**
     * Appends the VRI certificates not yet in the document, keeping their order and adding each
     * only once. OCSP responses are appended to the revocation info without any duplicate check.
     */
    public void updateLongTermInfo(ValidationRelatedInfo vri) {
        Set<CCX509Certificate> certsToEmbed = new LinkedHashSet<>();
        Set<CCX509Certificate> sdocCerts = new LinkedHashSet<>(this.certificates);

        for (CCX509Certificate cert : vri.getCertificates()) {
            if (!sdocCerts.contains(cert)) {
                certsToEmbed.add(cert);
            }
        }

        this.certificates.addAll(certsToEmbed);
        Collection<? extends BasicOcspResponse> ocspRespList = vri.getOcspResponses();
        ocspRespList.forEach((resp) -> {
            this.crls.add(resp);
        });
    }

    /**
     * The detached case is refused: this form needs content encapsulated in the document. An
     * IOException from the in-memory stream is reported as an internal signing error.
     */
    @Override
    public boolean sign(boolean force) throws CCX509CertificateNotValidException, CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509SignatureException, CCX509InvalidSignatureFormatException, CCX509TimeStampException, CCX509UnsupportedAlgorithmException, CCX509OCSPException, IllegalArgumentException {
        this.assertClosed();
        if (this.encap_content_data == null) {
            throw new IllegalArgumentException("Документ було створено з відкріпленими підпісуваними даними.");
        } else {
            ByteArrayInputStream is = new ByteArrayInputStream(this.encap_content_data);

            try {
                return this.sign(is, force);
            } catch (IOException e) {
                throw new CCX509SignatureException("Внутрішня помилка.", e);
            }
        }
    }

    /**
     * Same as sign(boolean) but with explicit options. The encapsulated bytes are streamed into
     * the options-based sign method.
     */
    @Override
    public boolean sign(SignatureCreateOptions options) throws CCX509SignatureException, CCX509CertificateNotValidException, CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, CCX509TimeStampException, CCX509UnsupportedAlgorithmException, CCX509OCSPException, IllegalArgumentException {
        this.assertClosed();
        if (this.encap_content_data == null) {
            throw new IllegalArgumentException("Документ було створено з відкріпленими підпісуваними даними.");
        } else {
            ByteArrayInputStream is = new ByteArrayInputStream(this.encap_content_data);

            try {
                return this.sign(is, options);
            } catch (IOException e) {
                throw new CCX509SignatureException("Внутрішня помилка: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Returns false when a SignerInfo with identical DER encoding is already present, or when
     * re-parsing fails. The cast assumes the argument is this package's SignerInfo implementation.
     */
    @Override
    public boolean importSignerInfo(CCX509SignerInfo signerInfo) {
        this.assertClosed();
        SignerInfo siNew = (SignerInfo) signerInfo;
        byte[] siNewBytes = siNew.getDEREncoded();

        for (SignerInfo si : this.signer_infos) {
            byte[] siBytes = si.getDEREncoded();
            if (Arrays.equals(siNewBytes, siBytes)) {
                return false;
            }
        }

        // The embedded signer certificate is copied into the document certificates, even if
        // cloning below later fails.
        CCX509Certificate signerCert = siNew.getEmbeddedSignerCertificate();
        if (null != signerCert) {
            this.embedSignerCertificate(signerCert);
        }

        try {
            // The SignerInfo is cloned by re-parsing its DER encoding, so the document holds its
            // own instance rather than the caller's.
            try (ASN1InputStream ais = new ASN1InputStream(siNewBytes)) {
                DERObject derObj = ais.readObject();
                ply.bouncycastle.asn1.cms.SignerInfo siTemp = ply.bouncycastle.asn1.cms.SignerInfo.getInstance(derObj);
                SignerInfo siClone = new SignerInfo(siTemp);
                this.signer_infos.add(siClone);
                this.addDigestAlgId(siClone.getDigestAlgorithm());
                return true;
            }
        } catch (Exception e) {
            DebugHelper.println("addSignerInfo: error cloning SignerInfo: " + e.toString());
            DebugHelper.println(e);
            return false;
        }
    }

}
