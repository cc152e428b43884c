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
import com.lorrivel.ccx509.ContentInformation;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.Time;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument {
    private X509Manager x509Mgr;
    protected byte[] encap_content_data;
    protected ASN1ObjectIdentifier encap_content_type;
    protected ArrayList<AlgorithmIdentifier> digest_algorithms;
    protected ArrayList<CCX509Certificate> certificates;
    protected RevocationInfoChoices crls;
    protected ArrayList<SignerInfo> signer_infos;

    /**
     * A signer info nested inside another one; the parent is kept so that the counter-signature
     * can be related back to the signature it signs.
     */
    class CounterSignerInfo extends SignerInfo {

        SignerInfo parentSignerInfo;

        public CounterSignerInfo(SignerInfo parentSignerInfo, ASN1Sequence seq) {
            // The true flag marks this signer info as a counter-signature.
            super(seq, true);
            this.parentSignerInfo = parentSignerInfo;
        }
    }

    /**
     * Returns the values of the first attribute with the given type; null when the set is null or
     * no attribute matches, so later duplicates of the same type are ignored.
     */
    protected ASN1Set get_attribute_values(ASN1Set attributes, ASN1ObjectIdentifier oid) {
        if (null == attributes)
            return null;
        Enumeration en = attributes.getObjects();
        while (en.hasMoreElements()) {
            Attribute attr = Attribute.getInstance(en.nextElement());
            if (attr.getAttrType().equals(oid)) {
                return attr.getAttrValues();
            }
        }
        return null;
    }

    /**
     * Returns null both for a missing attribute and for one with an empty value set, so callers
     * cannot tell those two cases apart.
     */
    protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
        ASN1Set values = get_attribute_values(attributes, oid);
        if (null == values || values.size() == 0)
            return null;
        return values.getObjectAt(0);
    }

    @Override
    public boolean verify_signature(int signer_info_index, InputStream detached_data)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509SignatureException, IOException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
        assertClosed();
        // Valid indexes run from 0 to size minus 1; for a document with 2 signatures, index 2 or
        // -1 throws IllegalArgumentException.
        if (signer_info_index >= 0 && signer_info_index < signer_infos.size()) {
            SignerInfo signer_info = signer_infos.get(signer_info_index);
            return verify_signature(signer_info, detached_data);
        }
        throw new IllegalArgumentException("Неприпустиме значення індексу електронного підпису: " + signer_info_index);
    }

    @Override
    public boolean verify_signature(int signer_info_index)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509SignatureException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
        assertClosed();
        if (signer_info_index >= 0 && signer_info_index < signer_infos.size()) {
            SignerInfo signer_info = signer_infos.get(signer_info_index);
            return verify_signature(signer_info);
        }
        throw new IllegalArgumentException("Неприпустиме значення індексу електронного підпису: " + signer_info_index);
    }

    @Override
    public boolean verify_signature(CCX509SignerInfo signer_info_to_verify)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509SignatureException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
        assertClosed();
        // Only a document that carries its own content can be verified without a stream; for
        // detached content the caller must use the overload that takes the data.
        if (encap_content_data == null)
            throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
        ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
        try {
            return verify_signature(signer_info_to_verify, is);
        } catch (IOException e) {
            throw new CCX509SignatureException("Внутрішня помилка.", e);
        }
    }

    @Override
    public boolean verify_signature(CCX509SignerInfo signer_info_to_verify, InputStream detached_data)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509SignatureException, IOException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {

        assertClosed();
        if (!(signer_info_to_verify instanceof SignerInfo))
            throw new IllegalArgumentException("Неприпустий тип signer_info_to_verify: " + signer_info_to_verify.getClass().getName());
        SignerInfo signer_info = (SignerInfo) signer_info_to_verify;
        // Membership is checked with the list's contains, so a signer info wrapping the same
        // structure but built outside this document is rejected unless SignerInfo defines equality
        // that matches it.
        if (!signer_infos.contains(signer_info))
            throw new IllegalArgumentException("Електронний підпис не відноситься до цього документу.");

        // Verification through this entry point always uses the default options; no
        // caller-supplied options are passed on.
        SignatureVerifyOptions options = SignatureVerifyOptions.getDefaults();

        return signer_info.verify(options, detached_data);
    }

    /**
     * Shared precondition for operations on a signer info: it must be this class's SignerInfo and
     * must belong to this document, otherwise IllegalArgumentException is thrown.
     */
    protected SignerInfo checkSignerInfoValidity(CCX509SignerInfo signer_info) {
        if (!(signer_info instanceof SignerInfo))
            throw new IllegalArgumentException("Неприпустимий тип signer_info_to_verify: " + signer_info.getClass().getName());
        SignerInfo si = (SignerInfo) signer_info;
        if (!signer_infos.contains(si))
            throw new IllegalArgumentException("Електронний підпис не відноситься до цього документу.");
        return si;
    }

    /**
     * Adds the signer certificate to the document-level list unless one with the same subject key
     * identifier is already there; returns true only when the list grew.
     */
    protected boolean embedSignerCertificate(CCX509Certificate signerCert) {
        boolean modified = false;
        KeyIdentifier signer_certificate_key_id = signerCert.getSubjectKeyId();
        boolean certificate_present_in_list = false;
        for (CCX509Certificate cert : certificates) {
            // Duplicates are detected by subject key identifier rather than by full certificate
            // equality, so a second certificate with the same key identifier is never added.
            if (cert.getSubjectKeyId().equals(signer_certificate_key_id)) {
                certificate_present_in_list = true;
                break;
            }
        }
        if (!certificate_present_in_list) {
            certificates.add(signerCert);
            modified = true;
        }
        return modified;
    }

    /**
     * Вставляє сертифікати вказаного підпису.
     */
    @Override
    public boolean embedCertificates(int sign_index, boolean embed_ca_certificates, boolean embed_complete_ca_certificates)
            throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, IllegalArgumentException {
        // Same index range as verify_signature: 0 up to but not including the number of signer
        // infos.
        if (sign_index >= 0 && sign_index < signer_infos.size()) {
            SignerInfo signer_info = signer_infos.get(sign_index);
            return embedCertificates(signer_info, embed_ca_certificates, embed_complete_ca_certificates);
        }
        throw new IllegalArgumentException("Неприпустиме значення індексу електронного підпису: " + sign_index);
    }

    /**
     * Вставляє сертифікати вказаного підпису.
     */
    @Override
    public boolean embedCertificates(CCX509SignerInfo signer_info, boolean embed_ca_certificates, boolean embed_complete_ca_certificates)
            throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, IllegalArgumentException {

        boolean modified = false;
        SignerInfo si = checkSignerInfoValidity(signer_info);
        CertificationPath certPath = si.getSignerCertPath();
        CCX509Certificate signer_certificate = certPath.getUserCert();
        // The signer certificate goes into the document-level list, while CA certificates are
        // attached to the signer info itself, so the two are kept in different places.
        modified = embedSignerCertificate(signer_certificate);
        if (embed_ca_certificates) {
            // The CA certificate reference quirk comes from the manager configuration and is
            // treated as off when the setting has no boolean value.
            boolean caCertRefsIITQuirksEnabled = x509Mgr.getConfig().getCACertRefsIITQuirks().asBoolean(false);
            // Asking for CA certificates always reports a change, even when the signer's CA
            // references end up the same as before.
            si.setCACertificates(caCertRefsIITQuirksEnabled, certPath, embed_complete_ca_certificates);
            modified = true;
        }
        return modified;
    }

    /**
     * Повертає DER-кодоване представлення документу.
     *
     * @return DER-кодоване представлення документу.
     */
    @Override
    public byte[] get_encoded() {
        assertClosed();
        return this.toASN1Object().getDEREncoded();
    }

    /**
     * Builds a fresh SignedData from the current lists on every call, so changes to certificates,
     * signer infos or attributes show up in the next encoding without any cached copy.
     */
    public SignedData createSignedData() {
        AlgorithmIdentifier[] digests_array = new AlgorithmIdentifier[this.digest_algorithms.size()];
        digests_array = this.digest_algorithms.toArray(digests_array);
        DERSet digest_algorithms = new DERSet(digests_array);

        DERSet certificates = null;
        // With no certificates the field stays null, so the optional certificates set is omitted
        // rather than written as an empty SET.
        if (this.certificates.size() > 0) {
            DSTUCertificate[] certificate_array = new DSTUCertificate[this.certificates.size()];
            for (int index = 0; index < certificate_array.length; index++)
                certificate_array[index] = this.certificates.get(index).getCertificate();
            certificates = new DERSet(certificate_array);
        }

        DERSet crlsSet = null;
        // An empty revocation set is left out of the structure entirely instead of being encoded
        // as an empty set, because both the certificates and crls fields of SignedData are
        // optional.
        if (crls != null && !crls.getRevInfo().isEmpty())
            crlsSet = (DERSet) crls.toASN1Object();

        // Signer infos keep the order of the list, which matches the indexes accepted by
        // verify_signature and embedCertificates.
        ply.bouncycastle.asn1.cms.SignerInfo[] signerInfoArray = new ply.bouncycastle.asn1.cms.SignerInfo[signer_infos.size()];
        int index = 0;
        for (SignerInfo si : signer_infos) {
            signerInfoArray[index++] = si.getSignerInfo();
        }
        DERSet signerInfosSet = new DERSet(signerInfoArray);

        ContentInfo encap_content_info;
        // A null content means detached data: the encapsulated content info keeps its type but
        // carries no octet string, and verification then needs the data supplied separately.
        if (encap_content_data == null)
            encap_content_info = new ContentInfo(encap_content_type, null);
        else
            encap_content_info = new ContentInfo(encap_content_type, new DEROctetString(encap_content_data));

        SignedData signed_data = new SignedData(
                digest_algorithms, encap_content_info, certificates, crlsSet, signerInfosSet
        );
        return signed_data;
    }

    public ContentInformation getSignedContentInfo() {
        assertClosed();
        byte[] encodedSignedData = createSignedData().getDEREncoded();
        return new ContentInformation(PKCSObjectIdentifiers.signedData.getId(), encodedSignedData);
    }

    public ContentInfo toContentInfo() {
        assertClosed();
        SignedData signed_data = createSignedData();
        ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.signedData, signed_data);
        return content;
    }

    @Override
    public DERObject toASN1Object() {
        ContentInfo content = toContentInfo();
        DERObject obj = content.toASN1Object();
        return obj;
    }

    /**
     * Повертає колекцію сертифікатів, що міститься в документі. Колекція сертифікатів, що повертається є
     * незмінюваною.
     *
     * @return колекція сертифікатів X.509, що містяться в цьому документі.
     */
    @Override
    public Collection<? extends CCX509Certificate> getEmbeddedSignerCertificates() {
        // The returned view cannot be modified by the caller, but it still reflects later
        // additions made through embedCertificates.
        assertClosed();
        return Collections.unmodifiableCollection(certificates);
    }


    /**
     * Клас, що являє загальний інтефейс для доступу та обробки структури електронного підпису вмісту конверту. За
     * суттю, є оболонкою {@link ply.bouncycastle.asn1.cms.SignerInfo}.
     */
    public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {

        protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;
        /*
         * Список сертифікатів ЦСК підпису.
         */
        protected Set<? extends CCX509Certificate> caCertList;
        /*
         * Атрибути підпису.
         */
        protected X509AttributeSet authAttributes;
        protected X509AttributeSet unauthAttributes;
        /*
         * Список контр-підписів.
         */
        protected ArrayList<CounterSignerInfo> counterSigners;
        /**
         * Fixed at construction; set only when the signer info was built as a counter-signature.
         */
        protected final boolean counterSignature;

        /**
         * Counts changes since the signer info was built or last replaced through set; both reset
         * it to 0.
         */
        protected int modificationCount;

        public void setModified() {
            modificationCount++;
        }

        public SignedDocumentImpl getSdoc() {
            return SignedDocumentImpl.this;
        }

        public X509AttributeSet getUnauthAttributes() {
            return unauthAttributes;
        }

        public SignerInfo(
                ply.bouncycastle.asn1.cms.SignerIdentifier sid, AlgorithmIdentifier digAlgorithm, ASN1Set authenticatedAttributes, AlgorithmIdentifier digEncryptionAlgorithm,
                ASN1OctetString encryptedDigest, ASN1Set unauthenticatedAttributes
        ) {
            signerInfo = new ply.bouncycastle.asn1.cms.SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);
            // Missing attribute sets become empty attribute sets, so getSignedAttributes and
            // getUnsignedAttributes never return null.
            if (authenticatedAttributes != null) {
                authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
            } else {
                authAttributes = new X509AttributeSet();
            }
            if (unauthenticatedAttributes != null) {
                unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
            } else {
                unauthAttributes = new X509AttributeSet();
            }
            modificationCount = 0;
            counterSignature = false;
        }

        /**
         * A signer info built from a plain structure is a top-level signature, not a
         * counter-signature.
         */
        public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
            this(signerInfo, false);
        }

        public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo, boolean counterSignature) {
            this.signerInfo = signerInfo;
            ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
            ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
            if (authenticatedAttributes != null) {
                authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
            } else {
                authAttributes = new X509AttributeSet();
            }
            if (unauthenticatedAttributes != null) {
                unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
            } else {
                unauthAttributes = new X509AttributeSet();
            }
            modificationCount = 0;
            this.counterSignature = counterSignature;
        }

        public SignerInfo(ASN1Sequence seq, boolean counterSignature) {
            this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq), counterSignature);
        }

        public SignerInfo(ASN1Sequence seq) {
            this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq));
            modificationCount = 0;
        }

        /**
         * Replaces the wrapped structure and rebuilds both attribute views from it, so earlier
         * attribute objects no longer reflect this signer info.
         */
        public void set(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
            SignedDocumentImpl.this.assertClosed();
            this.signerInfo = signerInfo;
            ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
            ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
            if (authenticatedAttributes != null) {
                authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
            } else {
                authAttributes = new X509AttributeSet();
            }
            if (unauthenticatedAttributes != null) {
                unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
            } else {
                unauthAttributes = new X509AttributeSet();
            }
            // The new structure is treated as unmodified, so earlier modification counts are
            // discarded.
            modificationCount = 0;
        }

        public X509AttributeSet getSignedAttributes() {
            return authAttributes;
        }

        public X509AttributeSet getUnsignedAttributes() {
            return unauthAttributes;
        }

        protected byte[] getEncapContentData() {
            return SignedDocumentImpl.this.encap_content_data;
        }

        protected ASN1Set get_attribute_values(ASN1Set attributes, ASN1ObjectIdentifier oid) {
            if (null == attributes)
                return null;
            Enumeration en = attributes.getObjects();
            while (en.hasMoreElements()) {
                Attribute attr = Attribute.getInstance(en.nextElement());
                if (attr.getAttrType().equals(oid)) {
                    return attr.getAttrValues();
                }
            }
            return null;
        }

        protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
            ASN1Set values = get_attribute_values(attributes, oid);
            if (null == values || values.size() == 0)
                return null;
            return values.getObjectAt(0);
        }

        /**
         * Повертає час і дату підписання. Може повернути {@code null}, коли час підпису є відсутнім.
         *
         * @return дата і час електронного підпису.
         * @throws CCX509InvalidSignatureFormatException підпис, що відображається даним методом має невалідне представлення.
         */
        @Override
        public Date get_signing_time() throws CCX509InvalidSignatureFormatException {
            SignedDocumentImpl.this.assertClosed();
            // Only the first signingTime attribute and its first value are read; any further
            // values are ignored.
            X509Attribute attr = authAttributes.getFirst(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
            if (null != attr && !attr.isEmpty()) {
                DEREncodable obj = attr.getFirstValue();
                if (obj != null) {
                    try {
                        Time time = Time.getInstance(obj);
                        Date signing_time = time.getDate();
                        return signing_time;
                    } catch (IllegalArgumentException e) {
                        throw new CCX509InvalidSignatureFormatException("Неприпустимий формат атрибута pkcs_9_at_signingTime.");
                    }
                }
                // An attribute with no usable value is treated like a missing one and gives null.
                return null;
            }
            return null;
        }

        /**
         * Повертає комбіновану колекцію сертифікатів, що вставлена в документ {@link SignedDocumentImpl}
         * і сертифікатів ЦСК підпису {@link SignerInfo}.
         *
         * @return комбінована колекція сертифікатів, що вставлена в документ {@link SignedDocumentImpl}
         * і сертифікатів ЦСК підпису {@link SignerInfo}.
         */
        public Collection<CCX509Certificate> getAllEmbeddedSignatureCertificates() {
            // Collecting into a HashSet drops certificates that appear both in the document and
            // among the signer's CA certificates, as far as certificate equality allows; the order
            // of the result is not defined.
            Set<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>(SignedDocumentImpl.this.getEmbeddedSignerCertificates());
            allCerts.addAll(getEmbeddedCACertificates());
            return allCerts;
        }

        /**
         * Повертає колекцію сертифікатів, що вставлена в документ {@link SignedDocumentImpl},
         * разом із сертифікатами ЦСК підпису {@link SignerInfo}, якщо {@code baseline} не встановлено.
         *
         * @param baseline якщо {@code true}, сертифікати ЦСК підпису не додаються.
         * @return колекція сертифікатів, що вставлена в документ {@link SignedDocumentImpl},
         * та, за потреби, сертифікатів ЦСК підпису {@link SignerInfo}.
         */
        public Collection<CCX509Certificate> getAllEmbeddedSignatureCertificates(boolean baseline) {
            Set<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>(SignedDocumentImpl.this.getEmbeddedSignerCertificates());
            // In baseline mode only the document-level certificates are returned and the signer's
            // CA certificates are left out.
            if (!baseline)
                allCerts.addAll(getEmbeddedCACertificates());
            return allCerts;
        }

        /**
         * Повертає ланцюг сертифікації сертифікату, що відповідає даному підпису.
         *
         * @return ланцюг сертифікації сертифікату, що відповідає даному підпису.
         * @throws CCX509InvalidSignatureFormatException   Представлення підпису є невалідним/невідомим.
         * @throws CCX509CertificateLoadException          нема даних для побудови ланцюга сертифікації.
         * @throws CCX509CertificateNotFoundException      не знайдено сертифікат в підписі.
         */
        @Override
        public CertificationPath getSignerCertPath()
                throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
            // Uses embedded certificates when they are available, with the default verification
            // options.
            return getSignerCertPath(IgnoreUseRequire.USE, SignatureVerifyOptions.getDefaults(), null);
        }

        /**
         * Повертає ланцюг сертифікації сертифікату, що відповідає даному підпису.
         *
         * @param embeddedCertUsage використовувати чи ні вставлені в документ сертифікати ЦСК для побудови ланцюга
         *                          сертифікації.
         * @return ланцюг сертифікації сертифікату, що відповідає даному підпису.
         * @throws CCX509InvalidSignatureFormatException   Представлення підпису є невалідним/невідомим.
         * @throws CCX509CertificateLoadException          нема даних для побудови ланцюга сертифікації.
         * @throws CCX509CertificateNotFoundException      не знайдено сертифікат в підписі.
         */
        public CertificationPath getSignerCertPath(IgnoreUseRequire embeddedCertUsage) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
            return getSignerCertPath(embeddedCertUsage, SignatureVerifyOptions.getDefaults(), null);
        }

    }
}
