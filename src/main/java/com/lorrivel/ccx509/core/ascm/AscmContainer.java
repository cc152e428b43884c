/*
 * Wraps a key container read as one byte array from an ScmPKCS11Session or an AscmMediaCache. The
 * bytes live in a ByteArrayContainerIO, and KeyContainerFactory turns them into an inner
 * KeyMediaProvider that almost every method delegates to. Changes stay in memory until write
 * flushes the inner container into that IO and sends the bytes back to the session under the
 * container's label and application. A local modified flag, raised by addCertificationRequest and
 * cleared by write, is combined with PfxContainer's own flag in isModified, so callers can tell
 * whether a write is pending.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Each constructor sets the inner container, its IO and the name together; the public ones start
 * an empty password-less PfxContainer over a fresh empty buffer.
 */
public class AscmContainer extends KeyMediaProviderBase implements KeyMediaProvider {

    /**
     * Only addCertificationRequest and setModifiedFlag raise this; other changes to a PfxContainer
     * are tracked by that container's own flag, and changes to other container types are not
     * tracked at all.
     */
    private boolean modified = false;

    /**
     * Internal key container implementation.
     */
    private KeyMediaProvider container;

    /**
     * IO for internal key container.
     */
    private ByteArrayContainerIO containerIo;

    /**
     * Container name on ASCM.
     */
    private AscmContainerName containerName;

    /**
     * Creates a new, not existing container.
     *
     * @param cryptoConfig  KeyFactory and KeyPairGenerator.
     */
    public AscmContainer(CryptoConfig cryptoConfig) {
        super(cryptoConfig);

        this.containerIo = new ByteArrayContainerIO();
        this.container = PfxContainer.createNew(cryptoConfig, containerIo, (char[])null);
        // Without a given name the container is labelled "ascm" with no application part.
        this.containerName = new AscmContainerName("ascm", null);
    }

    /**
     * Creates a new, not existing container.
     *
     * @param cryptoConfig  KeyFactory and KeyPairGenerator.
     * @param containerName Container name on ASCM.
     */
    public AscmContainer(CryptoConfig cryptoConfig, AscmContainerName containerName) {
        super(cryptoConfig);

        this.containerIo = new ByteArrayContainerIO();
        this.container = PfxContainer.createNew(cryptoConfig, containerIo, (char[])null);
        // A null name fails here with NullPointerException, whereas the protected constructor
        // accepts its arguments unchecked.
        this.containerName = Objects.requireNonNull(containerName);
    }

    /**
     * Used by getInstance with an already loaded container; write sends containerIo's bytes after
     * flushing container, so io is expected to be the IO that container writes to.
     */
    protected AscmContainer(CryptoConfig cryptoConfig, AscmContainerName containerName, ByteArrayContainerIO io, KeyMediaProvider container) {
        super(cryptoConfig);

        this.container = container;
        this.containerIo = io;
        this.containerName = containerName;
    }

    @Override
    public CCX509Certificate getCertificate(KeyIdentifier subject_pubkey_id)  {
        return container.getCertificate(subject_pubkey_id);
    }

    @Override
    public Collection<CCX509Certificate> getCertificateList() {
        return container.getCertificateList();
    }

    @Override
    public void removeCertificationRequest(KeyIdentifier requestKeyId, boolean deletePrivateKey) throws CCX509KeyContainerException {
        container.removeCertificationRequest(requestKeyId, deletePrivateKey);
    }

    /**
     * The order matters: flush(true) makes the inner container serialize its state into
     * containerIo, and reading the bytes before that would send stale content. The flag is cleared
     * only after write_container returns, so a ScmException or flush failure leaves it unchanged.
     */
    public void write(ScmPKCS11Session session) throws ScmException, CCX509KeyContainerException {
        container.flush(true);

        byte[] bytes = containerIo.getBytes();
        session.write_container(true, containerName.getLabel(), containerName.getApplication(), bytes);
        this.modified = false;
    }

    /**
     * Loads a container straight from the session; a null name fails before any session call, and
     * read failures propagate as ScmException.
     */
    public static AscmContainer getInstance(CryptoConfig cryptoConfig, ScmPKCS11Session session, AscmContainerName containerName, MediaOrigin mediaOrigin) throws ScmException, CCX509KeyContainerException {
        if (null == containerName) {
            throw new ScmException("Відсутній ключовий контейнер на носії.", new FileNotFoundException());
        }

        final byte[] containerBytes = session.read_container(containerName.getLabel(), containerName.getApplication());

        final ByteArrayContainerIO io = new ByteArrayContainerIO(containerBytes);
        try {
            String containerPassword = null;

            // Only MediaOrigin.IIT media get the fixed built-in password; every other origin opens
            // the container with a null password.
            if (mediaOrigin == MediaOrigin.IIT) {
                containerPassword = "<IIT_CONTAINER_PASSWORD>";
            }

            // The factory picks the container type from the bytes, so the result may be a
            // PfxContainer, an IITKeyContainer or a JKSKeyProvider.
            final KeyMediaProvider container = KeyContainerFactory.getInstance(cryptoConfig, io, containerPassword);

            return new AscmContainer(cryptoConfig, containerName, io, container);

        } catch (CCX509InvalidPasswordException | IOException e) {
            // Wrong passwords and unreadable bytes are both reported as a format error of the
            // container on the media, with the cause kept.
            throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера на носії.", e);
        }
    }

    /**
     * Same flow as the session variant, but reads from the cache; a null result is treated as a
     * missing container, with the name in the FileNotFoundException.
     */
    public static AscmContainer getInstance(CryptoConfig cryptoConfig, AscmMediaCache cache, AscmContainerName containerName, MediaOrigin mediaOrigin) throws ScmException, CCX509KeyContainerException {
        if (null == containerName) {
            throw new ScmException("Відсутній ключовий контейнер на носії.", new FileNotFoundException());
        }

        final byte[] containerBytes = cache.readContainer(containerName);

        if (null == containerBytes) {
            throw new ScmException("Відсутній ключовий контейнер на носії.",
                    new FileNotFoundException(containerName.toString()));
        }

        final ByteArrayContainerIO io = new ByteArrayContainerIO(containerBytes);
        try {
            String containerPassword = null;

            if (mediaOrigin == MediaOrigin.IIT) {
                containerPassword = "<IIT_CONTAINER_PASSWORD>";
            }

            final KeyMediaProvider container = KeyContainerFactory.getInstance(cryptoConfig, io, containerPassword);

            return new AscmContainer(cryptoConfig, containerName, io, container);

        } catch (CCX509InvalidPasswordException | IOException e) {
            throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера на носії.", e);
        }
    }

    public AscmContainerName getContainerName() {
        return containerName;
    }

    @Override
    public Collection<KeyIdentifier> getPendingKeyIds() {
        return container.getPendingKeyIds();
    }

    @Override
    public void removePrivateKey(KeyIdentifier keyId) throws CCX509KeyContainerException {
        container.removePrivateKey(keyId);
    }

    @Override
    public Set<TrustAnchor> getTrustAnchors() {
        return container.getTrustAnchors();
    }

    /**
     * The local flag wins when set; otherwise only a PfxContainer can report changes, so IIT or
     * JKS inner containers read as unmodified. For example, after write() and then a certificate
     * added to a PfxContainer, this returns whatever PfxContainer.isModified says.
     */
    public boolean isModified() {
        if (this.modified) {
            return true;
        }

        if (container instanceof PfxContainer) {
            return ((PfxContainer) container).isModified();
        }

        return false;
    }

    /**
     * Returns the previous local value so callers can restore it; clearing it does not clear
     * PfxContainer's own flag, so isModified may still return true.
     */
    public boolean setModifiedFlag(boolean modified) {
        final boolean prev_status = this.modified;
        this.modified = modified;
        return prev_status;
    }

    @Override
    public Set<KeyIdentifier> getPrivateKeyIds() {
        return container.getPrivateKeyIds();
    }

    @Override
    public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException {
        return container.getCertificates(selector);
    }

    @Override
    public void close() {
        // Нічого не закривається: вміст контейнера тримається в пам'яті.
    }

    @Override
    public Set<? extends KeyMediaProviderFeature> getFeatures() {
        return container.getFeatures();
    }

    @Override
    public KeyMediaProviderInfo get_info() {
        return container.get_info();
    }

    @Override
    public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier privateKeyId) throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException {
        return container.initSign(sigAlgOid, privateKeyId);
    }

    @Override
    public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException {
        return container.initSignActiveKey(sigAlgOid);
    }

    @Override
    public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException {
        return container.initSignNextKey(sigAlgOid);
    }

    @Override
    public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, PublicKey pub_key, KeyIdentifier key_id) throws CCX509Exception {
        return container.initVerify(sigAlgOid, pub_key, key_id);
    }

    @Override
    public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException {
        return container.initVerify(sigAlgOid, cert);
    }

    @Override
    public void changePassword(String current_password, String new_password) throws CCX509KeyContainerException, CCX509ActionNotAllowedException {
        container.changePassword(current_password, new_password);
    }

    @Override
    public PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters keyGenParams) throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException, CCX509KeyGenerationException {
        return container.generateAsymKey(keyGenParams);
    }

    @Override
    public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) throws CCX509KeyContainerException {
        return container.addCertificate(cert, nonVolatile);
    }

    @Override
    public void removeCertificate(KeyIdentifier keyId) throws CCX509KeyContainerException {
        container.removeCertificate(keyId);
    }

    @Override
    public CertificateRequestContainer getCertificationRequest(KeyType keyType) {
        return container.getCertificationRequest(keyType);
    }

    @Override
    public Collection<CertificateRequestContainer> getCertificationRequests() {
        return container.getCertificationRequests();
    }

    /**
     * The flag is raised only after the delegate succeeds; if the delegate throws, the flag keeps
     * its old value.
     */
    @Override
    public void addCertificationRequest(CertificateRequestContainer request) throws CCX509Exception {
        container.addCertificationRequest(request);
        this.modified = true;
    }

    @Override
    public boolean activateKey(CCX509Certificate cert) throws CCX509Exception {
        return container.activateKey(cert);
    }

    @Override
    public KeyIdentifier getActiveKeyId(KeyType keyType) {
        return container.getActiveKeyId(keyType);
    }

    @Override
    public PublicKey getPublicKey(KeyIdentifier key_id) {
        return container.getPublicKey(key_id);
    }

    @Override
    public void flush(boolean force) throws CCX509KeyContainerException {
        // Flushes only into the in-memory IO; nothing reaches the session until write is called.
        container.flush(force);
    }

    @Override
    public void selectKey(KeyType keyType, KeyIdentifier keyId) {
        container.selectKey(keyType, keyId);
    }

    @Override
    public PrivateKeyWithId getPrivateKey(KeyIdentifier keyId) {
        return container.getPrivateKey(keyId);
    }

    @Override
    protected boolean saveCertificateToMedia(CCX509Certificate cert) throws CCX509KeyContainerException {
        // Saving to media is always the non-volatile add on the inner container, so "media" and
        // the container's own certificate store are the same set here.
        return container.addCertificate(cert, true);
    }

    @Override
    public CCX509Certificate getMediaCertificate(KeyIdentifier keyId) {
        // Media lookups read the inner container's ordinary certificate list, matching what
        // saveCertificateToMedia stores.
        return container.getCertificate(keyId);
    }

    @Override
    public Collection<? extends CCX509Certificate> getMediaCertificateList() {
        return container.getCertificateList();
    }

    @Override
    public void removeCertificateFromMedia(KeyIdentifier keyId) throws CCX509KeyContainerException {
        // Removal from media is the same removal as removeCertificate.
        container.removeCertificate(keyId);
    }
}
