/*
 * Exposes a password-protected private key file, read once at construction, as a read-only key
 * media provider. Each constructor parses the stream with the given password, indexes the
 * resulting private keys by key identifier and starts an empty in-memory certificate map. Signing
 * needs both a private key and a certificate with the same identifier, and that certificate must
 * have been added earlier through addCertificate, so initSign and initSignActiveKey can only
 * succeed after that call. Write-side operations either throw, do nothing, or return false, null
 * or empty results. Access to the certificate map synchronizes on the map itself, while the
 * private key map is filled only during construction.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ua.lorrivel.scm.ScmMediaType;

public class IITKeyContainer
        extends KeyMediaProviderBase
        implements KeyMediaProviderInfo
{
    /**
     * Certificates held only in memory, keyed by subject key identifier; every method below that
     * touches it locks on the map object, and close empties it.
     */
    protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates;
    /**
     * Private keys from the key file, keyed by each key's own identifier; assigned only in
     * initKeys.
     */
    private Map<KeyIdentifier, PrivateKeyWithId> privateKeys;
    /**
     * Shared by all instances and built once in the static block, holding only READ_ONLY.
     */
    private final static Set<
            ? extends KeyMediaProviderFeature> features;

    static {
        HashSet<KeyMediaProviderFeature> set = new HashSet<KeyMediaProviderFeature>();
        set.add(KeyMediaProviderFeature.READ_ONLY);
        features = set;
    }

    /**
     * Delegates to the stream-based constructor, using the input stream obtained from io.
     */
    public IITKeyContainer(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password)
            throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException {
        this(cryptoConfig, io.get_input_stream(), io, password);
    }

    /**
     * The io argument is neither stored nor used; only the stream and password are read. Parsing
     * runs before the certificate map is created, so a parse failure throws before any state is
     * set.
     */
    public IITKeyContainer(CryptoConfig cryptoConfig, InputStream is, CCX509KeyContainerIO io, String password)
            throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException {
        super(cryptoConfig);
        IITPrivateKeyFile keyFile = IITPrivateKeyFile.getInstance(is, password);
        this.transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
        initKeys(keyFile);
    }

    /**
     * Same steps as the String-password variant, but the password is passed to the parser as a
     * char array.
     */
    public IITKeyContainer(CryptoConfig cryptoConfig, InputStream is, CCX509KeyContainerIO io, char[] password)
            throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException {
        super(cryptoConfig);
        IITPrivateKeyFile keyFile = IITPrivateKeyFile.getInstance(is, password);
        this.transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
        initKeys(keyFile);
    }

    public IITKeyContainer(CryptoConfig cryptoConfig, InputStream is, String password)
            throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException {
        super(cryptoConfig);
        IITPrivateKeyFile keyFile = IITPrivateKeyFile.getInstance(is, password);
        this.transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
        initKeys(keyFile);
    }

    /**
     * Keys with equal identifiers overwrite each other, so the last one returned by the file wins;
     * an empty key list leaves an empty map rather than null.
     */
    private void initKeys(IITPrivateKeyFile keyFile) {
        privateKeys = new HashMap<KeyIdentifier, PrivateKeyWithId>();
        Collection<? extends PrivateKeyWithId> keyList = keyFile.getPrivateKeys();
        for (PrivateKeyWithId priKey : keyList) {
            privateKeys.put(priKey.getKeyId(), priKey);
        }
    }

    @Override
    public void close() {
        // Takes the same monitor as the certificate accessors, so a concurrent lookup does not run
        // while the map is being cleared.
        synchronized (transientCertificates) {
            transientCertificates.clear();
        }
        super.close();
    }

    @Override
    public Set<? extends KeyMediaProviderFeature> getFeatures() {
        return features;
    }

    @Override
    public KeyMediaProviderInfo get_info() {
        // The container acts as its own info object, since it also implements
        // KeyMediaProviderInfo.
        return this;
    }

    @Override
    public PrivateKeyWithId getPrivateKey(KeyIdentifier keyId) {
        // Returns null when no key has this identifier.
        PrivateKeyWithId priKey = privateKeys.get(keyId);
        return priKey;
    }

    @Override
    public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier privateKeyId) throws

            CCX509NoActiveKeyException {
        // Three checks run in order: the key exists, a certificate with the same identifier was
        // added, and that certificate allows signing; each failure throws
        // CCX509NoActiveKeyException with its own message.
        PrivateKeyWithId priKeyWithId = privateKeys.get(privateKeyId);
        if (null == priKeyWithId) {
            throw new CCX509NoActiveKeyException(MessageFormat
                    .format("Відсутній особистий ключ цифрового підпису з ідентифікатором {0}.", privateKeyId.toString()));
        }
        PrivateKey privateKey = priKeyWithId.getPrivateKey();
        CCX509Certificate cert = getCertificate(privateKeyId);
        if (null == cert) {
            throw new CCX509NoActiveKeyException("Відсутній сертифікат особистого ключа. keyId=" + privateKeyId);
        }
        if (!cert.canSign()) {
            throw new CCX509NoActiveKeyException("Особистий ключ не має повноважень підпису. keyId=" + privateKeyId);
        }
        try {
            DebugHelper.println("init_sign:");
            DebugHelper.println("keyId: " + privateKeyId);
            PrivateKey sigPrivateKey;
            // для DSTU 4145 (little-endian) идентификатор алгоритма ключа берётся из сертификата
            if (cert.getSubjectPublicKeyInfo().getAlgorithmId().getAlgorithm()
                    .equals(CryptoOids.id_dstu4145_pb_le)) {
                AlgorithmIdentifier certAlgId = cert.getSubjectPublicKeyInfo().getAlgorithmId();
                PrivateKeyInfo priKeyInfo = JCEHelper.toPrivateKeyInfo(privateKey);
                // Only the algorithm identifier is swapped; the raw key bytes and attributes are
                // copied unchanged before the info is turned back into a JCE key.
                PrivateKeyInfo modPriKeyInfo = new PrivateKeyInfo(certAlgId, priKeyInfo.getKeyBytes(),
                        priKeyInfo.getAttributes());
                sigPrivateKey = JCEHelper.toPrivateKey(modPriKeyInfo);
            }
            else {
                sigPrivateKey = privateKey;
            }
            SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, sigPrivateKey,
                    privateKeyId);
            return provider;
        }
        catch (Exception e) {
            // Any failure in key conversion or provider construction, including an unsupported
            // signature algorithm, is rethrown with the key id and the cause's message.
            throw new CCX509NoActiveKeyException(
                    MessageFormat.format("Неприпустиме значення особистого ключа. keyId={0}: {1}",
                            privateKeyId.toString(), e.getLocalizedMessage()),
                    e);
        }
    }

    @Override
    public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509NoActiveKeyException {
        // Which key counts as active is decided by getActiveKeyId from the base class; null means
        // no signature key is active.
        KeyIdentifier keyId = getActiveKeyId(KeyType.SIGNATURE);
        if (keyId == null) {
            throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
        }
        return this.initSign(sigAlgOid, keyId);
    }

    @Override
    public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509NoActiveKeyException {
        // The file holds no next keys, so this always throws.
        throw new CCX509NoActiveKeyException("Ключовий контейнер не містить наступних ключей.");
    }

    @Override
    public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, PublicKey pub_key, KeyIdentifier key_id)
            throws CCX509UnsupportedAlgorithmException {
        // Verification uses the caller's public key and not the stored keys, so it works whatever
        // the container holds.
        SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, pub_key, key_id);
        return provider;
    }

    @Override
    public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {
        SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, cert);
        return provider;
    }

    @Override
    public void changePassword(String current_password, String new_password) throws CCX509ActionNotAllowedException {
        throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
    }

    /**
     * Nothing is written back, because the container's contents are never changed on media.
     */
    @Override
    public synchronized void flush(boolean force) throws CCX509KeyContainerException {
    }

    @Override
    public PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters keyGenParams)
            throws CCX509KeyGenerationException {
        throw new CCX509KeyGenerationException("Непідтримувана операція.");
    }

    @Override
    public CCX509Certificate getCertificate(KeyIdentifier subject_pubkey_id) {
        CCX509Certificate cert;
        synchronized (this.transientCertificates) {
            // Null when no certificate was added for this identifier.
            cert = this.transientCertificates.get(subject_pubkey_id);
        }
        return cert;
    }

    @Override
    public Collection<CCX509Certificate> getCertificateList() {
        synchronized (this.transientCertificates) {
            // The result is a live read-only view of the map's values, so later additions and
            // removals show through it.
            return Collections.unmodifiableCollection(transientCertificates.values());
        }
    }

    @Override
    public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) {
        synchronized (this.transientCertificates) {
            // ищем такой сертификат в локальной копии
            KeyIdentifier keyId = cert.getSubjectKeyId();
            // A duplicate identifier keeps the first certificate and returns false. The
            // nonVolatile flag is ignored, because certificates are only ever kept in memory.
            if (!transientCertificates.containsKey(keyId)) {
                transientCertificates.put(keyId, cert);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void removeCertificate(KeyIdentifier subject_key_id) throws CCX509KeyContainerException {
        synchronized (this.transientCertificates) {
            // Removing an identifier that is absent has no effect.
            transientCertificates.remove(subject_key_id);
        }
    }

    @Override
    public synchronized void removePrivateKey(KeyIdentifier keyId) {
        // только для чтения защищен от записи
    }

    @Override
    public CertificateRequestContainer getCertificationRequest(KeyType keyType) {
        // No certification requests are stored, so every key type gives null.
        return null;
    }

    @Override
    public Collection<CertificateRequestContainer> getCertificationRequests() {
        return Collections.emptyList();
    }

    @Override
    public void removeCertificationRequest(KeyIdentifier requestKeyId, boolean deletePrivateKey)
            throws CCX509KeyContainerException {
        // только для чтения, защищен от записи
    }

    @Override
    public void addCertificationRequest(CertificateRequestContainer request) throws CCX509ActionNotAllowedException {
        throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
    }

    @Override
    public boolean activateKey(CCX509Certificate cert) {
        // Activation is not supported and always reports false.
        return false;
    }

    @Override
    public Collection<KeyIdentifier> getPendingKeyIds() {
        // A key is pending while no certificate with its identifier has been added. For example,
        // with two keys A and B and only A's certificate added, the list is [B].
        ArrayList<KeyIdentifier> pendingKeyIdList = new ArrayList<KeyIdentifier>();
        for (KeyIdentifier keyId : privateKeys.keySet()) {
            CCX509Certificate cert = getCertificate(keyId);
            if (null == cert) {
                pendingKeyIdList.add(keyId);
            }
        }
        return pendingKeyIdList;
    }

    @Override
    public PublicKey getPublicKey(KeyIdentifier key_id) {
        // Always null; public keys are not kept apart from certificates.
        return null;
    }

    @Override
    public ScmMediaType get_media_type() {
        return null;
    }

    @Override
    public String get_manufacturer() {
        return "IIT";
    }

    @Override
    public String get_serial() {
        return "";
    }

    @Override
    public long getFreePublicMemory() {
        // Reports no memory limit, since certificates live only in memory.
        return Long.MAX_VALUE;
    }

    @Override
    public String getModel() {
        return "IIT key container";
    }

    @Override
    public Set<TrustAnchor> getTrustAnchors() {
        // Only certificates whose isRoot is true become anchors, each created with null name
        // constraints.
        HashSet<TrustAnchor> anchorSet = new HashSet<TrustAnchor>();
        synchronized (this.transientCertificates) {
            Iterator<CCX509Certificate> it = this.transientCertificates.values().iterator();
            while (it.hasNext()) {
                CCX509Certificate cert = it.next();
                if (cert.isRoot()) {
                    anchorSet.add(new TrustAnchor(cert, null));
                }
            }
        }
        return anchorSet;
    }

    @Override
    public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
            throws CCX509CertificateLoadException, IllegalArgumentException {
        synchronized (this.transientCertificates) {
            // The selector is applied to the current values while the lock is held.
            return selector.getMatches(this.transientCertificates.values());
        }
    }

    @Override
    public Set<KeyIdentifier> getPrivateKeyIds() {
        // A copy, so changes to the returned set do not touch the container's key map.
        HashSet<KeyIdentifier> keyIds = new HashSet<KeyIdentifier>(privateKeys.keySet());
        return keyIds;
    }

    @Override
    protected boolean saveCertificateToMedia(CCX509Certificate cert) throws CCX509KeyContainerException {
        // Nothing is saved to media, so this always returns false.
        return false;
    }

    @Override
    public CCX509Certificate getMediaCertificate(KeyIdentifier keyId) {
        // No certificates are stored on media, so every lookup gives null.
        return null;
    }

    @Override
    public void removeCertificateFromMedia(KeyIdentifier keyId) throws CCX509KeyContainerException {
    }

    @Override
    public Collection<? extends CCX509Certificate> getMediaCertificateList() {
        // No certificates are stored on media, so the list is always empty.
        return Collections.emptyList();
    }
}
