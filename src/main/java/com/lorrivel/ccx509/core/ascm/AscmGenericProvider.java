/*
 * Presents a logged-in PKCS#11 key media as a key media provider. The constructor reads
 * certificates, keys and an optional key container through an AscmMediaCache, guesses a
 * MediaOrigin, and pairs private keys with public key infos. It also builds a per-instance feature
 * set, and READ_ONLY and CONTAINER_NOT_SUPPORTED in that set later gate every write. Key
 * generation, key removal, certificate handling and request handling work on four in-memory maps
 * keyed by KeyIdentifier, plus the container, mostly under the inherited rwLock. Container changes
 * reach the media only through flush, which close and detachMedia call. The static eraseMedia and
 * initializeMedia prepare a blank media and then build a provider on it.
 */
package com.lorrivel.ccx509.core.ascm;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_DATA;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ActiveMediaAccessException;
import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.Pair;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileNotFoundException;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

public class AscmGenericProvider extends KeyMediaProviderBase implements AscmProvider, KeyMediaProviderInfo {
    private static final String className = "AscmGenericProvider";

    private static final DateFormat dfShortLong = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    //

    public static final int CERTIFICATE_REQUEST_VALIDITY_DAYS = 15;

    //

    private ScmPKCS11Session session;
    /**
     * Snapshot read once in the constructor. The media type, manufacturer, serial, model and
     * free-memory getters all read it, and reattachMedia checks a new session against its type and
     * serial; it is never refreshed.
     */
    private ScmMediaInfo mediaInfo;
    /**
     * Set only by detachMedia. A non-null value together with a null session is the state
     * reattachMedia requires.
     */
    private ScmSlotId orgSlotId;
    /**
     * Supplies the session, the PIN and login; close() closes it after the final flush.
     */
    private CCX509ActiveMediaIO mediaIo;

    /**
     * First set by predetectMedia, and may be forced to CIPHER for a blank media. Any other value
     * makes the media READ_ONLY unless it is a PLASTICCARD, and turns purgeMedia into a no-op.
     */
    private MediaOrigin mediaOrigin;

    /**
     * Holds the set returned by getFeaturesForMedia, which is a private copy, so the constructor
     * can add READ_ONLY to it without touching the shared static defaults.
     */
    protected Set<? extends KeyMediaProviderFeature> mediaFeatures;

    /**
     * Certificate objects stored directly on the token, keyed by subject key id. Certificates kept
     * inside the container are not in this map.
     */
    protected Map<KeyIdentifier, AscmCertificate> mediaCertificates = new HashMap<KeyIdentifier, AscmCertificate>();
    /**
     * Filled by key generation and lazily by getPublicKey, which builds entries from
     * mediaPublicKeyInfos on first request.
     */
    protected Map<KeyIdentifier, AscmPublicKey> mediaPublicKeys = new HashMap<KeyIdentifier, AscmPublicKey>();
    /**
     * Public key objects read from the token. loadKeys installs the whole cache map here, while
     * the native IIT path keeps only infos that were paired with a private key.
     */
    protected Map<KeyIdentifier, AscmPublicKeyInfo> mediaPublicKeyInfos = new HashMap<KeyIdentifier, AscmPublicKeyInfo>();
    /**
     * Private keys usable for signing or derivation. loadKeys and changeKeyId keep each key's own
     * keyId equal to its map key.
     */
    protected Map<KeyIdentifier, AscmPrivateKey> mediaPrivateKeys = new HashMap<KeyIdentifier, AscmPrivateKey>();

    /**
     * Stays null when no container name is found, when the named container cannot be found on the
     * media, or when a blank media type does not support containers; close() also sets it to null.
     */
    private AscmContainer container;

    /**
     * Maps a known container name to the origin it implies; both cipher container names map to
     * CIPHER.
     */
    private final static Map<AscmContainerName, MediaOrigin> containerNameToMediaOriginMap = new HashMap<AscmContainerName, MediaOrigin>();

    static {
        containerNameToMediaOriginMap.put(AscmHelper.iitContainerName, MediaOrigin.IIT);
        containerNameToMediaOriginMap.put(AscmHelper.cipherContainerName, MediaOrigin.CIPHER);
        containerNameToMediaOriginMap.put(AscmHelper.cipherOldContainerName, MediaOrigin.CIPHER);
    }

    //

    @SafeVarargs
    private static <T> Set<T> setOf(T... objects) {
        LinkedHashSet<T> set = new LinkedHashSet<T>();
        for (T o : objects) {
            set.add(o);
        }

        return set;
    }

    /**
     * Default features per media type. The sets are shared static objects, so getFeaturesForMedia
     * hands out copies only.
     */
    private final static Map<ScmMediaType, Set<KeyMediaProviderFeature>> defaultMediaFeatures;

    static {
        Map<ScmMediaType, Set<KeyMediaProviderFeature>> map = new LinkedHashMap<ScmMediaType, Set<KeyMediaProviderFeature>>();

        map.put(ScmMediaType.IIT_ALMAZ1K, setOf(KeyMediaProviderFeature.ONLY_KEY_CERTIFICATES, KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED));
        map.put(ScmMediaType.IIT_CRYSTAL1, setOf(KeyMediaProviderFeature.ONLY_KEY_CERTIFICATES, KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED));
        map.put(ScmMediaType.PLASTICCARD, setOf(KeyMediaProviderFeature.ONLY_KEY_CERTIFICATES, KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED));
        map.put(ScmMediaType.MEDIA_AUTHOR, setOf(KeyMediaProviderFeature.ONLY_KEY_CERTIFICATES));

        // Every listed type also receives the three common features. For example, MEDIA_AUTHOR
        // ends up with ONLY_KEY_CERTIFICATES, ACTIVE_MEDIA, SIG_KEYGEN_SUPPORTED and
        // DH_KEYGEN_SUPPORTED, but not CONTAINER_NOT_SUPPORTED.
        for (Set<KeyMediaProviderFeature> features : map.values()) {
            features.add(KeyMediaProviderFeature.ACTIVE_MEDIA);
            features.add(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED);
            features.add(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED);
        }

        defaultMediaFeatures = map;
    }

    /**
     * Always returns a new mutable set that the caller owns. A type missing from the defaults, for
     * instance one not listed above, gets only ACTIVE_MEDIA, SIG_KEYGEN_SUPPORTED and
     * DH_KEYGEN_SUPPORTED.
     */
    private static Set<KeyMediaProviderFeature> getFeaturesForMedia(ScmMediaType mediaType) {
        Set<KeyMediaProviderFeature> features = defaultMediaFeatures.get(mediaType);
        if (null == features) {
            features = new HashSet<KeyMediaProviderFeature>();
            features.add(KeyMediaProviderFeature.ACTIVE_MEDIA);
            features.add(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED);
            features.add(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED);
            return features;
        } else {
            return new HashSet<KeyMediaProviderFeature>(features);
        }
    }

    //

    public AscmGenericProvider(CryptoConfig cryptoConfig, CCX509ActiveMediaIO media_io, AscmContainerName containerName) throws CCX509KeyContainerException, CCX509InvalidPasswordException {
        // Construction is order dependent: login, media info and cache, features, container name,
        // origin, container, keys, blank-media handling, and finally the READ_ONLY decision. A
        // null containerName asks for detection among the known names, while a given name skips
        // detection.
        super(cryptoConfig);

        final String methodName = "AscmGenericProvider: ";

        this.mediaIo = media_io;
        this.session = media_io.get_session();

        // Nothing is read from the media before login succeeds; a wrong PIN surfaces here as
        // CCX509InvalidPasswordException.
        media_io.login();

        // will throw if access is denied

        AscmMediaCache mediaCache;
        try {
            // An ScmException while reading media info or building the cache is rethrown as
            // CCX509InvalidKeyContainerException, so a half-read media never yields a provider.
            this.mediaInfo = media_io.get_provider().get_media_info(session.getSlotId());

            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + "retrieving media data...");
            }

            // The cache reads the token objects once, and every later constructor step
            // (certificates, container detection, origin guess, key matching) works from it
            // instead of querying the session again.
            mediaCache = new AscmMediaCache(cryptoConfig, session);

            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + "done.");
            }
        } catch (ScmException e) {
            throw new CCX509InvalidKeyContainerException("Помилка зчитування інформації про носій.", e);
        }

        ScmMediaType mediaType = get_media_type();
        // features and mediaFeatures are the same set object, so each features.add below changes
        // the provider's features directly.
        Set<KeyMediaProviderFeature> features = getFeaturesForMedia(mediaType);
        mediaFeatures = features;

        try {
            // Copied into a new map, so later put and remove calls on mediaCertificates leave the
            // cache's own map untouched.
            mediaCertificates = new HashMap<KeyIdentifier, AscmCertificate>(mediaCache.getCertificates());

            if (DebugHelper.debugging()) {
                int index;

                DebugHelper.println(methodName + "certificates on media:");
                index = 0;
                for (AscmCertificate ascmCert : mediaCertificates.values()) {
                    CCX509Certificate cert = ascmCert.getCert();

                    DebugHelper.println(String.format("%s[%d]: keyId=%s Subject=%s Issuer=%s Serial=%s",
                            methodName,
                            index,
                            cert.getSubjectKeyId(),
                            cert.getSubjectX500Principal().getName(),
                            cert.getIssuerX500Principal().getName(),
                            cert.getSerialNumber().toString()));

                    byte[] certBytes = cert.getDEREncoded();
                    DebugHelper.println(methodName + "cert body: " + DSTUUtils.toHex(certBytes));

                    ++index;
                }
            }

            // Detection may also return null, in which case the provider runs without a container
            // and predetectMedia falls back to private key labels.
            if (null == containerName) {
                // detect container

                containerName = mediaCache.findContainer(session, AscmHelper.knownContainerNames);
            }

            // make a guess about media origin

            mediaOrigin = predetectMedia(mediaCache, containerName);

            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + "container: " + containerName);
                DebugHelper.println(methodName + "media origin: " + mediaOrigin);
            }

            // Opening the named container can fail in two ways. When the cause is
            // FileNotFoundException, the container stays null and construction continues. Any
            // other failure aborts construction with a format error.
            if (null != containerName) {
                // have a container to load data from

                try {
                    container = AscmContainer.getInstance(cryptoConfig, mediaCache, containerName, mediaOrigin);
                } catch (ScmException e) {
                    DebugHelper.println("Exception opening container: " + e.getLocalizedMessage());
                    DebugHelper.println(e);

                    Throwable cause = e.getCause();
                    if (null != cause && cause instanceof FileNotFoundException) {
                        if (DebugHelper.debugging()) {
                            DebugHelper.println("Using empty container instead. This message may repeat until actual write occurs.");
                        }

                        // Only non-CIPHER media are marked read-only at this point; CIPHER media
                        // stay writable even though the container is null.
                        if (mediaOrigin != MediaOrigin.CIPHER) {
                            features.add(KeyMediaProviderFeature.READ_ONLY);
                        }
                    } else {
                        throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера на носії.", e);
                    }
                }
            }

            // The container is listed only for debug output; nothing here changes state.
            if (null != container) {
                if (DebugHelper.debugging()) {
                    DebugHelper.println(methodName + "certificates in media container:");
                    Collection<CCX509Certificate> certList = container.getCertificateList();
                    for (CCX509Certificate cert : certList) {
                        DebugHelper.println(String.format("%skeyId=%s Subject=%s Issuer=%s Serial=%s",
                                methodName,
                                cert.getSubjectKeyId().toString(),
                                cert.getSubjectX500Principal().getName(),
                                cert.getIssuerX500Principal().getName(),
                                cert.getSerialNumber().toString()));

                        byte[] certBytes = cert.getDEREncoded();
                        DebugHelper.println(methodName + DSTUUtils.toHex(certBytes));
                    }
                }
            }

            // Must run after the container and mediaOrigin are set, because loadKeys chooses the
            // native IIT matching path from both.
            loadKeys(mediaCache);

            // Blank-media case: unknown origin, no container, not read-only, and no private or
            // public keys. Such a media is treated as CIPHER so it stays writable, and it gets an
            // in-memory empty container unless its type has CONTAINER_NOT_SUPPORTED.
            if (mediaOrigin == MediaOrigin.UNKNOWN && null == container &&
                    false == features.contains(KeyMediaProviderFeature.READ_ONLY) &&
                    mediaPrivateKeys.isEmpty() &&
                    mediaPublicKeys.isEmpty()) {
                // new media that has no proper container for keys

                // pretending this key media is from Cipher
                mediaOrigin = MediaOrigin.CIPHER;

                if (false == features.contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED)) {
                    // creating empty container, but it's not written to the media, of course.
                    container = new AscmContainer(cryptoConfig);
                }
            }

            // The final rule is that every non-CIPHER origin is read-only except on a PLASTICCARD.
            // For example, IIT origin on IIT_CRYSTAL1 becomes READ_ONLY, while UNKNOWN origin on a
            // PLASTICCARD stays writable.
            if (mediaOrigin != MediaOrigin.CIPHER && mediaType != ScmMediaType.PLASTICCARD) {
                if (DebugHelper.debugging()) {
                    DebugHelper.println(methodName + "non-Cipher media detected, switching to read-only mode.");
                }
                features.add(KeyMediaProviderFeature.READ_ONLY);
            }

            // Called last, once the maps, container, origin and features have their final values.
            onPostInit();
        } catch (ScmException e) {
            // Covers ScmException from every step after the features were chosen, including
            // container detection and key loading.
            throw new CCX509InvalidKeyContainerException("Помилка отримання інформації про ключі та сертифікати на носії.", e);
        }
    }

    @Override
    public char[] getPin() {
        // Delegates to the media IO object that performed the login.
        return mediaIo.getPin();
    }

    /**
     * Flush and close errors are only logged, so the session is always dropped and the provider
     * ends up detached. A second call throws IllegalStateException because session is already
     * null.
     */
    public void detachMedia() throws IllegalStateException {
        final String methodName = "AscmGenericProvider:detachMedia: ";

        if (null == session) {
            throw new IllegalStateException("Носій вже був відключений.");
        }

        try {
            // Runs before the session is closed, because writing the container needs the live
            // session.
            flush(false);
        } catch (Exception e) {
            DebugHelper.println(methodName + "Error flushing media: " + e.getLocalizedMessage());
            DebugHelper.println(e);
        }

        try {
            // The slot id is saved before closing, because reattachMedia later demands the same
            // slot.
            orgSlotId = session.getSlotId();
            session.close();
        } catch (Exception e) {
            DebugHelper.println(methodName + "Error closing media session: " + e.getLocalizedMessage());
            DebugHelper.println(e);
        }

        session = null;
    }

    /**
     * Accepts the new IO only in the detached state, and only when its media type, slot id and
     * serial number match the original. Any mismatch throws IllegalArgumentException and leaves
     * the provider detached. Only the session is swapped; mediaIo, mediaInfo and all key maps stay
     * as they were.
     */
    public void reattachMedia(CCX509ActiveMediaIO io) throws IllegalStateException {
        // method throws

        if (null != session || null == orgSlotId) {
            throw new IllegalStateException("Неможливо перепідключити носій оскільки він не був відключений.");
        }

        // do checks

        ScmPKCS11Session session = io.get_session();
        // This local session shadows the field until the final assignment, so a failed check never
        // installs it.
        ScmMediaType mediaType = session.get_media_type();

        if (mediaType != mediaInfo.get_media_type()) {
            throw new IllegalArgumentException("Неможливо перепідключити носій оскільки його тип не співпадає.");
        }

        if (!orgSlotId.equals(session.getSlotId())) {
            throw new IllegalArgumentException("Неможливо перепідключити носій оскільки його номер слота не співпадає.");
        }

        ScmProvider provider = session.get_provider();

        try {
            ScmMediaInfo mediaInfo = provider.get_media_info(session.getSlotId());

            // Compares against the serial in the snapshot taken at construction, not a freshly
            // read one.
            String orgSerial = this.mediaInfo.get_serial_number();
            String serial = mediaInfo.get_serial_number();

            if (!orgSerial.equals(serial)) {
                throw new IllegalArgumentException("Неможливо перепідключити носій оскільки його серійний номерне співпадає.");
            }
        } catch (ScmException e) {
            // A failure to read the new media info is also reported as IllegalArgumentException,
            // wrapping the ScmException.
            throw new IllegalArgumentException("Помилка отримання інформації про носій: " + e.getLocalizedMessage(), e);
        }

        // make new session

        this.session = session;
    }

    //

    private MediaOrigin predetectMedia(AscmMediaCache cache, AscmContainerName containerName) {
        // The origin comes from the container name when that name is mapped. An unknown or
        // unmapped name falls back to label scanning: the first private key whose label starts
        // with "KM " marks the media as IIT. For example, label "KM 01" gives IIT, and "Key1"
        // leaves UNKNOWN.
        MediaOrigin mediaOrigin = null;

        if (null == containerName) {
            mediaOrigin = MediaOrigin.UNKNOWN;
        } else {
            mediaOrigin = containerNameToMediaOriginMap.get(containerName);
            if (null == mediaOrigin) {
                mediaOrigin = MediaOrigin.UNKNOWN;
            }
        }

        if (mediaOrigin == MediaOrigin.UNKNOWN) {
            List<AscmPrivateKey> privateKeyList = cache.getPrivateKeys();

            for (Iterator<AscmPrivateKey> iterator = privateKeyList.iterator(); iterator.hasNext(); ) {
                AscmPrivateKey privateKey = iterator.next();

                String label = privateKey.getLabel();

                // Keys without a label are skipped, so a media whose keys are all unlabelled stays
                // UNKNOWN.
                if (null != label) {
                    if (label.startsWith("KM AFD") || label.startsWith("KM ")) {
                        mediaOrigin = MediaOrigin.IIT;
                        break;
                    }
                }
            }
        }

        return mediaOrigin;
    }

    /**
     * Returns current PKCS11 session associated with the media.
     *
     * @return current session or null, if media is closed and/or detached
     */
    @Override
    public ScmPKCS11Session getSession() {
        return session;
    }

    //

    private boolean loadKeysIITNative(AscmMediaCache cache) {
        // Pairs keys by label, then validates DSTU4145 pairs against the container's private key
        // ids. Returns true when at least one pair survives, and only then replaces
        // mediaPrivateKeys and mediaPublicKeyInfos with the surviving pairs. A false result leaves
        // the maps for loadKeys' generic passes, but any re-keying already done on key objects
        // stays. The caller guarantees a non-null container.
        final String methodName = "AscmGenericProvider.loadKeysIITNative: ";

        //

        List<AscmPrivateKey> privateKeyList = cache.getPrivateKeys();
        Map<KeyIdentifier, AscmPublicKeyInfo> publicKeyMap = cache.getPublicKeyInfos();

        List<Pair<AscmPrivateKey, AscmPublicKeyInfo>> keyPairs = new ArrayList<Pair<AscmPrivateKey, AscmPublicKeyInfo>>();

        // find matching private keys to public keys
        for (AscmPrivateKey privateKey : privateKeyList) {
            String priKeyLabel = privateKey.getLabel();
            if (null != priKeyLabel) {
                AscmPublicKeyInfo publicKey = null;
                // Labels are compared case-insensitively and the first matching public key info
                // wins; unlabelled private keys are only logged.
                for (AscmPublicKeyInfo item : publicKeyMap.values()) {
                    if (priKeyLabel.equalsIgnoreCase(item.getLabel())) {
                        publicKey = item;
                        break;
                    }
                }

                if (null != publicKey) {
                    // use the same keyId for the private key as in the public key
                    privateKey.setKeyId(publicKey.getKeyId());

                    Pair<AscmPrivateKey, AscmPublicKeyInfo> keyPair = new Pair<AscmPrivateKey, AscmPublicKeyInfo>(privateKey, publicKey);
                    keyPairs.add(keyPair);

                    DebugHelper.info(String.format("%s label='%s' found match pubKeyId=%s", methodName,
                            priKeyLabel, DSTUUtils.toHex(publicKey.getKeyId().getBytes())));
                } else {
                    // error
                    DebugHelper.error(String.format("%s label='%s' no matching public key found for private key.'", methodName, priKeyLabel));
                }
            } else {
                // error
                DebugHelper.error(String.format("%s encountered private key with no label", methodName));
            }
        }

        Collection<KeyIdentifier> priKeyIds;
        // The container's private key ids decide which DSTU4145 pairs are kept.
        priKeyIds = container.getPrivateKeyIds();

        List<PrivateKeyWithId> containerPrivateKeys = new ArrayList<PrivateKeyWithId>();
        // Collect the private keys stored in the container.
        for (KeyIdentifier keyId : priKeyIds) {
            PrivateKeyWithId priKeyWithId = container.getPrivateKey(keyId);
            containerPrivateKeys.add(priKeyWithId);
        }

        // Go through the found pairs and find what pairs have valid containers
        List<Pair<AscmPrivateKey, AscmPublicKeyInfo>> processedKeyPairs = new ArrayList<Pair<AscmPrivateKey, AscmPublicKeyInfo>>();
        for (int keyIndex = 0; keyIndex < keyPairs.size(); ++keyIndex) {
            Pair<AscmPrivateKey, AscmPublicKeyInfo> keyPair = keyPairs.get(keyIndex);
            AscmPublicKeyInfo pubKeyInfo = keyPair.getRight();

            // Only DSTU4145 pairs must be backed by a container key. Pairs of any other algorithm
            // go straight to the processed list.
            if (JCEHelper.isDSTU4145AlgOid(pubKeyInfo.getAlgId().getAlgorithm())) {
                SubjectPublicKeyInfo spki = pubKeyInfo.getPublicKeyInfo();

                // get dstu key ids for the public key
                KeyIdentifier gost34311KeyId = KeyIdentifier.getInstance(spki, CryptoConfig.DSTU4145_GOST34311_KEYID_ALGID);
                KeyIdentifier kupynaKeyId = KeyIdentifier.getInstance(spki, CryptoConfig.DSTU4145_KUPYNA_KEYID_ALGID);

                // check if container has a private key with either of these ids
                PrivateKeyWithId matchingPrivateKeyWithId = null;
                for (int containerKeyIndex = 0; containerKeyIndex < containerPrivateKeys.size(); ++containerKeyIndex) {
                    PrivateKeyWithId containerPriKeyWithId = containerPrivateKeys.get(containerKeyIndex);
                    KeyIdentifier containerPriKeyId = containerPriKeyWithId.getKeyId();

                    KeyIdentifier matchingKeyId = null;
                    // A direct match on the public key's own id keeps the existing ids. A match on
                    // a derived id re-keys both the private key and the public info to that
                    // container id.
                    if (containerPriKeyId.equals(pubKeyInfo.getKeyId())) {
                        matchingPrivateKeyWithId = containerPriKeyWithId;
                        break;
                    } else if (containerPriKeyId.equals(kupynaKeyId)) {
                        matchingKeyId = kupynaKeyId;
                    } else if (containerPriKeyId.equals(gost34311KeyId)) {
                        matchingKeyId = gost34311KeyId;
                    }

                    if (null != matchingKeyId) {
                        AscmPrivateKey priKey = keyPair.getLeft();
                        priKey.setKeyId(matchingKeyId);

                        // use the same keyId for the public key as in the container
                        pubKeyInfo.setKeyId(matchingKeyId);

                        matchingPrivateKeyWithId = containerPriKeyWithId;
                        break;
                    }
                }

                // Pairs with no container match are dropped and logged, so their keys become
                // unusable on this path.
                if (null != matchingPrivateKeyWithId) {
                    // successfully match private key to the public key
                    processedKeyPairs.add(keyPair);
                } else {
                    // error
                    DebugHelper.error(String.format("%s container has no match for key with label='%s'", methodName, pubKeyInfo.getLabel()));
                }
            } else {
                // this key is surely not DSTU4145
                processedKeyPairs.add(keyPair);
            }
        }

        // Fresh linked maps keep the order of the processed pairs. Public key infos that were
        // never paired are left out of mediaPublicKeyInfos here.
        mediaPrivateKeys = new LinkedHashMap<KeyIdentifier, AscmPrivateKey>();
        mediaPublicKeyInfos = new LinkedHashMap<KeyIdentifier, AscmPublicKeyInfo>();

        // make the final 2 maps out of processed key pair list
        int index;

        index = 0;
        for (Pair<AscmPrivateKey, AscmPublicKeyInfo> keyPair : processedKeyPairs) {
            AscmPrivateKey priKey = keyPair.getLeft();
            AscmPublicKeyInfo pubKeyInfo = keyPair.getRight();

            // Both halves carry the same id at this point. If two pairs share an id, the later
            // pair overwrites the earlier one.
            mediaPrivateKeys.put(priKey.getKeyId(), priKey);
            mediaPublicKeyInfos.put(pubKeyInfo.getKeyId(), pubKeyInfo);
        }

        DebugHelper.println(String.format("%s Usable private keys: %s", methodName, mediaPrivateKeys.isEmpty() ? "NONE" : ""));
        index = 0;
        for (AscmPrivateKey privateKey : mediaPrivateKeys.values()) {
            DebugHelper.println(String.format("[%d]: %s", index, privateKey));
            ++index;
        }

        // True means at least one pair survived, and then loadKeys returns without running its
        // generic passes.
        return processedKeyPairs.isEmpty() ? false : true;
    }

    /**
     * Generic matching runs in four passes over one shrinking list: each matched private key is
     * removed through the iterator, so later passes see only leftovers. At the end the matched
     * keys become mediaPrivateKeys, and the whole cache public-info map, including unpaired infos,
     * becomes mediaPublicKeyInfos. Keys still in the list are reported as unusable.
     */
    private void loadKeys(AscmMediaCache cache) throws ScmException {
        final String methodName = "AscmGenericProvider.loadKeys: ";
        int index;

        //

        if (mediaOrigin == MediaOrigin.IIT && null != container) {
            ScmMediaType mediaType = get_media_type();
            if (mediaType == ScmMediaType.IIT_ALMAZ1K || mediaType == ScmMediaType.IIT_CRYSTAL1) {
                // IIT key media need native key matching instead of PKCS#15 based one.
                boolean succeeded = loadKeysIITNative(cache);
                if (succeeded) {
                    return;
                }
            }
        }

        //

        List<AscmPrivateKey> privateKeyList = cache.getPrivateKeys();
        Map<KeyIdentifier, AscmPublicKeyInfo> publicKeyMap = cache.getPublicKeyInfos();

        AscmPrivateKey priKey;
        AscmPublicKeyInfo pubKey;

        // Getting keys, first checking fast way: match keys by keyId

        LinkedHashMap<KeyIdentifier, AscmPrivateKey> newPriKeyMap = new LinkedHashMap<KeyIdentifier, AscmPrivateKey>();

        // Pass 1. Matching keys either by keyId or label.

        for (Iterator<AscmPrivateKey> iterator = privateKeyList.iterator(); iterator.hasNext(); ) {
            priKey = iterator.next();

            // A private key with its own id is paired with the public info stored under that id.
            // Failing that, it is paired by equal hardware key id and adopts the public key's id.
            // A keyed key that matches neither stays in the list for the later passes.
            KeyIdentifier keyId = priKey.getKeyId();
            if (null != keyId) {
                pubKey = publicKeyMap.get(keyId);

                if (null != pubKey) {
                    newPriKeyMap.put(keyId, priKey);

                    iterator.remove();
                } else {
                    // no public key object has a keyId as this one

                    // try matching private key by hwKeyId to public keys
                    KeyIdentifier hwPriKeyId = priKey.getHwKeyId();
                    if (null != hwPriKeyId) {
                        for (AscmPublicKeyInfo ascmPublicKeyInfo : publicKeyMap.values()) {
                            pubKey = ascmPublicKeyInfo;

                            KeyIdentifier hwPubKeyId = pubKey.getHwKeyId();
                            // Public infos without a hardware id are skipped; the first equal
                            // hardware id wins.
                            if (null != hwPubKeyId && pubKey.getHwKeyId().equals(hwPriKeyId)) {
                                // found public key that must be paired with this private one
                                priKey.setKeyId(pubKey.getKeyId());
                                newPriKeyMap.put(priKey.getKeyId(), priKey);

                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            } else { // if (null != keyId)
                // A private key without an id can only be matched by label. On success it takes
                // the public key's id, and a public info with a null id never matches.
                final String privateKeyLabel = priKey.getLabel();

                if (null != privateKeyLabel) {
                    boolean foundMatch = false;

                    // find public key with the same label
                    for (AscmPublicKeyInfo publicKey : publicKeyMap.values()) {
                        String publicKeyLabel = publicKey.getLabel();

                        if (null != publicKeyLabel) {
                            if (privateKeyLabel.equalsIgnoreCase(publicKeyLabel)) {
                                KeyIdentifier publicKeyId = publicKey.getKeyId();
                                if (null != publicKeyId) {
                                    priKey.setKeyId(publicKeyId);
                                    newPriKeyMap.put(publicKeyId, priKey);

                                    iterator.remove();
                                    foundMatch = true;
                                    break;
                                } else {
                                    if (DebugHelper.debugging()) {
                                        DebugHelper.error(String.format("%s: public key Id is 'null' in public key with label '%s'.", methodName, publicKeyLabel));
                                    }
                                }
                            }
                        }
                    }

                    if (!foundMatch) {
                        if (DebugHelper.debugging()) {
                            DebugHelper.println(String.format("%scannot find a match for the IDless private key with label='%s'.", methodName, privateKeyLabel));
                        }
                    }
                } else {
                    DebugHelper.println(methodName + "encountered private key without ID and label. Ignoring it.");
                }
            }
        }

        // Pass 2: match the remaining private keys to public keys by label
        {
            // Label matching is repeated for every leftover, including keyed keys that failed the
            // id and hardware-id checks. Such a key adopts the public key's id when the labels
            // match, even though that id differs from its own.
            for (Iterator<AscmPrivateKey> iterator = privateKeyList.iterator(); iterator.hasNext(); ) {
                priKey = iterator.next();

                KeyIdentifier privateKeyId = priKey.getKeyId();

                boolean foundMatch = false;
                String privateKeyLabel = priKey.getLabel();
                if (null != privateKeyLabel) {
                    // find public key with the same label
                    for (AscmPublicKeyInfo publicKey : publicKeyMap.values()) {
                        String publicKeyLabel = publicKey.getLabel();

                        if (null != publicKeyLabel) {
                            if (privateKeyLabel.equalsIgnoreCase(publicKeyLabel)) {
                                KeyIdentifier publicKeyId = publicKey.getKeyId();
                                if (null != publicKeyId) {
                                    priKey.setKeyId(publicKeyId);
                                    newPriKeyMap.put(publicKeyId, priKey);
                                    iterator.remove();

                                    foundMatch = true;
                                    break;
                                } else {
                                    if (DebugHelper.debugging()) {
                                        DebugHelper.error(String.format("%s: public key Id is 'null' in public key with label '%s'.", methodName, publicKeyLabel));
                                    }
                                }
                            }
                        }
                    }
                }

                // Unmatched id-less keys are only logged. Unmatched keyed keys stay in the list,
                // because pass 4 can still keep them.
                if (!foundMatch && null == privateKeyId) {
                    if (DebugHelper.debugging()) {
                        if (null == privateKeyLabel) {
                            DebugHelper.println(methodName + "encountered IDless private key which additionally has no label. Ignoring it.");
                        } else {
                            DebugHelper.println(String.format("%scannot find a match for the IDless private key with label='%s'. Ignoring it.", methodName, privateKeyLabel));
                        }
                    }
                }
            }
        }

        // Pass 3: match RSA private keys to certificates by public key value

        for (Iterator<AscmPrivateKey> iterator = privateKeyList.iterator(); iterator.hasNext(); ) {
            priKey = iterator.next();

            final AlgorithmIdentifier priKeyAlgId = priKey.getAlgId();

            // check if it is RSA key

            if (null != priKeyAlgId) {
                if (!priKeyAlgId.getAlgorithm().equals(CryptoOids.id_rsaEncryption)) {
                    continue;
                }
            } else {
                continue;
            }

            RSAPublicKeyStructure mediaPubKeyValue;

            // A null result means the token gave no public value for this key, and the key is
            // skipped by this pass.
            mediaPubKeyValue = AscmHelper.readRSAPublicKey(session, priKey);

            if (null != mediaPubKeyValue) {
                Collection<? extends CCX509Certificate> certList;
                certList = getCertificateList();

                for (CCX509Certificate cert : certList) {
                    SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();

                    if (!spki.getAlgorithmId().getAlgorithm().equals(CryptoOids.id_rsaEncryption)) {
                        continue;
                    }

                    try {
                        // get public key parameters from the certificate
                        DERObject pubKeyObj = spki.getPublicKey();
                        RSAPublicKeyStructure pubKeyStruct = RSAPublicKeyStructure.getInstance(pubKeyObj);

                        if (!mediaPubKeyValue.getModulus().equals(pubKeyStruct.getModulus())) {
                            continue;
                        }

                        // A missing exponent on the token side never matches, even when the moduli
                        // are equal.
                        if (null == mediaPubKeyValue.getPublicExponent() ||
                                !mediaPubKeyValue.getPublicExponent().equals(pubKeyStruct.getPublicExponent())) {
                            continue;
                        }

                        KeyIdentifier keyId = cert.getSubjectKeyId();
                        if (null != keyId) {
                            priKey.setKeyId(keyId);
                            newPriKeyMap.put(keyId, priKey);

                            iterator.remove();
                            break;
                        } else {
                            if (DebugHelper.debugging()) {
                                DebugHelper.error(String.format("%s: public key Id is 'null' in certificate.", methodName));
                            }
                        }
                    } catch (Exception e) {
                        if (DebugHelper.debugging()) {
                            DebugHelper.error(String.format("%sError retrieving RSA public key from certificate: %s", methodName, e.getLocalizedMessage()));
                        }
                    }
                }
            }
        }

        // Pass 4: collect the rest keys with keyId

        for (Iterator<AscmPrivateKey> iterator = privateKeyList.iterator(); iterator.hasNext(); ) {
            priKey = iterator.next();

            KeyIdentifier privateKeyId = priKey.getKeyId();

            // may this private key has got valid keyId.
            if (null != privateKeyId) {
                newPriKeyMap.put(privateKeyId, priKey);

                iterator.remove();
            }
        }

        // Update key map in provider

        mediaPrivateKeys = newPriKeyMap;
        // The cache's own map object is installed as is, so every public key info read from the
        // token is kept, whether paired or not.
        mediaPublicKeyInfos = publicKeyMap;

        if (DebugHelper.debugging()) {
            index = 0;
            DebugHelper.println(methodName + "Usable private keys: ");
            for (AscmPrivateKey privateKey : mediaPrivateKeys.values()) {
                DebugHelper.println(String.format("[%d]: %s", index, privateKey));
                ++index;
            }

            // Only private keys with no id at all can remain here; the last pass removed every
            // keyed leftover.
            if (!privateKeyList.isEmpty()) {
                index = 0;
                DebugHelper.println(methodName + "Unusable private keys: ");
                for (AscmPrivateKey privateKey : privateKeyList) {
                    DebugHelper.println(String.format("[%d]: %s", index, privateKey));
                    ++index;
                }
            }
        }
    }

    @Override
    public Set<? extends KeyMediaProviderFeature> getFeatures() {
        // Returns the provider's own set, the one the constructor added READ_ONLY to.
        return mediaFeatures;
    }

    @Override
    public MediaOrigin getMediaOrigin() {
        return mediaOrigin;
    }

    //

    @Override
    public KeyMediaProviderInfo get_info() {
        // The provider implements KeyMediaProviderInfo itself, so it serves as its own info
        // object.
        return this;
    }

    @Override
    public ScmMediaType get_media_type() {
        // This and the following info getters read the construction-time snapshot, so they keep
        // reporting the original media after reattachMedia.
        return mediaInfo.get_media_type();
    }

    @Override
    public String get_manufacturer() {
        return mediaInfo.get_manufacturer();
    }

    @Override
    public String get_serial() {
        return mediaInfo.get_serial_number();
    }

    @Override
    public long getFreePublicMemory() {
        // A value from the snapshot, not a live reading; writes made since construction are not
        // reflected.
        return mediaInfo.get_free_public_memory();
    }

    @Override
    public String getModel() {
        return mediaInfo.get_model();
    }

    @Override
    public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier keyId)
            throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException {
        // Only media private keys are looked up here; keys held solely in the container cannot be
        // used for signing through this method.
        rwLock.writeLock().lock();
        try {
            // get signature object

            AscmPrivateKey privateKey = mediaPrivateKeys.get(keyId);
            if (null == privateKey) {
                throw new CCX509NoActiveKeyException(String.format("Вироблення цифрового підпису неможливе, тому що відсутній особистий ключ ЦП з keyId=%s.", keyId.toString()));
            }

            // The algorithm OID is not checked here; it goes unchanged to PKCS11SignatureProvider
            // together with the provider and the key.
            SignatureProvider sigProvider = new PKCS11SignatureProvider(sigAlgOid, this, privateKey);

            return sigProvider;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void changePassword(String current_password, String new_password) throws CCX509KeyContainerException {
        rwLock.writeLock().lock();
        try {
            // The old and new PINs go to the token session as char arrays; an ScmException becomes
            // CCX509KeyContainerException.
            session.change_pin(current_password.toCharArray(), new_password.toCharArray());
        } catch (ScmException e) {
            throw new CCX509KeyContainerException("Помилка зміни ПІН-кода: " + e.getLocalizedMessage(), e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters keyGenParams) throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException, CCX509KeyGenerationException {
        // The read-only check runs before the lock is taken and throws
        // CCX509KeyGenerationException. On a PLASTICCARD an existing key slot is reused, and the
        // new pair is stored under the id reported by the generated public key.
        final String methodName = "AscmGenericProvider.generateSigKey: ";

        if (mediaFeatures.contains(KeyMediaProviderFeature.READ_ONLY)) {
            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + " aborting since the media is read-only.");
            }

            throw new CCX509KeyGenerationException("Вироблення ключів не підтримується для цього носія.");
        }

        rwLock.writeLock().lock();
        try {
            ArrayList<CK_ATTRIBUTE> additionalAttributes = new ArrayList<CK_ATTRIBUTE>();

            KeyIdentifier prevKeyId = null;

            // For plastic card we will overwrite KeyID of an old key of the same usage
            if (mediaInfo.get_media_type() == ScmMediaType.PLASTICCARD) {
                Set<KeyIdentifier> privateKeyIds = mediaPrivateKeys.keySet();

                KeyType keyType = keyGenParams.getKeyType();
                boolean newKeyIsForDerive = keyType == KeyType.KEY_AGREEMENT;

                AscmPrivateKey orgPriKey = null;

                for (KeyIdentifier keyId : privateKeyIds) {
                    AscmPrivateKey ascmPriKey = mediaPrivateKeys.get(keyId);

                    if (ascmPriKey.canDerive() == newKeyIsForDerive) {
                        // may overwrite key that like this one

                        orgPriKey = ascmPriKey;
                        break;
                    }
                }

                if (null != orgPriKey) {
                    prevKeyId = orgPriKey.getKeyId();

                    CK_ATTRIBUTE attr = ScmHelper.getCK_ATTRIBUTE(CKA_ID, prevKeyId.getBytes());
                    additionalAttributes.add(attr);

                    // A failure to remove the old certificate is only logged; key generation
                    // continues.
                    try {
                        if (mediaCertificates.containsKey(prevKeyId)) {
                            removeCertificateFromMedia(prevKeyId);
                        }
                    } catch (Exception e) {
                        if (DebugHelper.debugging()) {
                            DebugHelper.println(String.format("Error removing current key certificate id=%s: %s", prevKeyId, e.getLocalizedMessage()));
                            DebugHelper.println(e);
                        }
                    }
                }
            }

            if (mediaInfo.get_media_type() == ScmMediaType.PLASTICCARD) {
                try {
                    if (mediaCertificates.containsKey(prevKeyId)) {
                        removeCertificateFromMedia(prevKeyId);
                    }
                } catch (Exception e) {
                    if (DebugHelper.debugging()) {
                        DebugHelper.println(String.format("Error removing current key certificate id=%s: %s", prevKeyId, e.getLocalizedMessage()));
                        DebugHelper.println(e);
                    }
                }
            }

            // Generation runs on the current session, with the extra attributes collected above;
            // the list is empty for other media types.
            AscmKeyPair keyPair = AscmKeyGen.generateKeyPair(cryptoConfig, session, keyGenParams, additionalAttributes);

            AscmPrivateKey privateKey = keyPair.getPrivateKey();
            AscmPublicKey publicKey = keyPair.getPublicKey();
            KeyIdentifier keyId = publicKey.getKeyId();

            // forget the replaced key of the plastic card

            if (mediaInfo.get_media_type() == ScmMediaType.PLASTICCARD && null != prevKeyId) {
                mediaPrivateKeys.remove(prevKeyId);
                mediaPublicKeys.remove(prevKeyId);
                mediaPublicKeyInfos.remove(prevKeyId);

                try {
                    removeCertificationRequest(prevKeyId, false);
                } catch (Exception e) {
                    // do nothing
                }
            }

            // The returned id is the one the generated public key reports, which is also the key
            // used in both maps below.
            PublicKeyWithKeyId publicKeyWithId = new PublicKeyWithKeyId(publicKey.getPublicKey(), keyId);

            // Store private key within provider

            mediaPrivateKeys.put(keyId, privateKey);
            mediaPublicKeys.put(keyId, publicKey);

            return publicKeyWithId;
        } catch (ScmException e) {
            throw new CCX509KeyGenerationException("Помилка вироблення нового ключа: " + e.getLocalizedMessage(), e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * An unknown keyId is a no-op. On a PLASTICCARD the token object is kept and only forgotten in
     * memory; on other media it is destroyed first, and a failure there leaves every map
     * untouched.
     */
    @Override
    public void removePrivateKey(KeyIdentifier keyId) throws CCX509KeyContainerException {
        rwLock.writeLock().lock();
        try {
            AscmPrivateKey priKey = mediaPrivateKeys.get(keyId);
            if (null != priKey) {
                if (get_media_type() != ScmMediaType.PLASTICCARD) {
                    try {
                        AscmHelper.deletePrivateKey(session, priKey);
                    } catch (ScmException e) {
                        throw new CCX509KeyContainerException(String.format("Помилка видалення особистого ключа keyId=%s.", keyId.toString()), e);
                    }
                }

                mediaPrivateKeys.remove(keyId);
                mediaPublicKeyInfos.remove(keyId);

                // Also drops the hardware id mapping held by the base class for this key.
                keyIdToHardwareKeyIdMap.remove(keyId);

                // Called with false, so it does not recurse back into removePrivateKey; it also
                // flushes the container when one exists.
                removeCertificationRequest(keyId, false);

                removeCertificate(keyId);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public CertificateRequestContainer getCertificationRequest(KeyType keyType) {
        rwLock.readLock().lock();
        try {
            // Returns null when the media has no container.
            if (null != container) {
                return container.getCertificationRequest(keyType);
            } else {
                return null;
            }
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Collection<CertificateRequestContainer> getCertificationRequests() {
        rwLock.readLock().lock();
        try {
            if (null != container) {
                return container.getCertificationRequests();
            } else {
                // Without a container the result is an empty list, never null.
                return Collections.emptyList();
            }
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public void removeCertificationRequest(KeyIdentifier requestKeyId, boolean deletePrivateKey) throws CCX509KeyContainerException {
        rwLock.writeLock().lock();
        try {
            // Without a container nothing is removed, not even the private key when
            // deletePrivateKey is true. With it, removePrivateKey runs after the request is
            // removed and calls back here with false, so the mutual recursion stops after one
            // level.
            if (null != container) {
                container.removeCertificationRequest(requestKeyId, deletePrivateKey);

                if (deletePrivateKey) {
                    removePrivateKey(requestKeyId);
                }

                // Writes the container only when it changed; flush does nothing on read-only media
                // or media without container support.
                flush(false);
            } else {
                return;
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void addCertificationRequest(CertificateRequestContainer request) throws CCX509Exception {
        rwLock.writeLock().lock();
        try {
            // Without a container, media with CONTAINER_NOT_SUPPORTED return silently and all
            // other media get CCX509KeyContainerException.
            if (null == container) {
                DebugHelper.println("Неможливо додати запит на сертифікат оскільки носій не містить ключовий контейнер. Для PLASTICCARD та Алмаз-1К це нормально.");

                if (mediaFeatures.contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED)) {
                    // a media should not have key container and it is normal
                    return;
                }

                throw new CCX509KeyContainerException("Неможливо додати запит на сертифікат оскільки носій не містить ключовий контейнер.");
            }

            final KeyIdentifier keyId = request.getSubjectKeyId();

            // find all outstanding certificate requests and erase them, keeping this one

            final Collection<CertificateRequestContainer> allCertRequests = getCertificationRequests();
            final List<CertificateRequestContainer> requestsToBeDeleted = new ArrayList<CertificateRequestContainer>();

            // Only requests of the same key type with a different subject key id are collected.
            // The new request's own id is never deleted here, and requests of other key types
            // stay.
            for (CertificateRequestContainer reqCont : allCertRequests) {
                if (reqCont.getKeyType() == request.getKeyType() &&
                        !reqCont.getSubjectKeyId().equals(keyId)) {
                    // a certrequest of the same type and a certain keyId is present on the card

                    // it will be deleted together with respective private key, if there is no certificate issued for it.
                    requestsToBeDeleted.add(reqCont);
                }
            }

            // Deletion runs in a second loop, after iteration over the request collection has
            // finished. For example, an agreement request X without a certificate loses both its
            // request and private key X, while one with a certificate loses only the request.
            for (CertificateRequestContainer certReq : requestsToBeDeleted) {
                KeyIdentifier deleteKeyId = certReq.getSubjectKeyId();

                CCX509Certificate cert = getCertificate(deleteKeyId);

                boolean removePrivateKey;
                if (null == cert) {
                    // there is no certificate for that request, so removing request along with private key.
                    removePrivateKey = true;
                } else {
                    // there is a certificate for that request, so removing request only.
                    removePrivateKey = false;
                }

                removeCertificationRequest(deleteKeyId, removePrivateKey);
            }

            // The new request is added to the container but not flushed here; it reaches the media
            // on the next flush or close.
            container.addCertificationRequest(request);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * True only for IIT origin on a media type other than IIT_ALMAZ1K and IIT_CRYSTAL1. For
     * example, IIT origin on MEDIA_AUTHOR gives true, IIT_CRYSTAL1 gives false, and CIPHER origin
     * always gives false.
     */
    private final boolean isIITForeignMedia() {
        ScmMediaType mediaType = get_media_type();

        return mediaOrigin == MediaOrigin.IIT &&
                mediaType != ScmMediaType.IIT_ALMAZ1K &&
                mediaType != ScmMediaType.IIT_CRYSTAL1;
    }

    @Override
    public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) throws CCX509KeyContainerException {
        // On IIT foreign media the certificate is first stored through the base class. If no
        // private key exists under its id, the DSTU4145 public infos are searched for one whose
        // derived ids contain the certificate's id, and the provider's key entries are then moved
        // to that id.
        if (isIITForeignMedia()) {
            final KeyIdentifier certKeyId = cert.getSubjectKeyId();

            // add the certificate to key media anyway
            boolean addResult = super.addCertificate(cert, nonVolatile);

            // there must be a private key for this certificate in this media
            if (mediaPrivateKeys.containsKey(certKeyId)) {
                // Reports true here regardless of the base class result.
                return true;
            }

            // fixing IIT DSTU4145 with broken public key info
            SubjectPublicKeyInfo certSubjectPubKeyInfo = cert.getSubjectPublicKeyInfo();
            AlgorithmIdentifier certPubKeyAlgId = certSubjectPubKeyInfo.getAlgorithmId();
            if (JCEHelper.isDSTU4145AlgOid(certPubKeyAlgId.getAlgorithm())) {
                // this key shall have a private key in the media
                for (KeyIdentifier keyId : mediaPublicKeyInfos.keySet()) {
                    final AscmPublicKeyInfo pubKeyInfo = mediaPublicKeyInfos.get(keyId);

                    if (JCEHelper.isDSTU4145AlgOid(pubKeyInfo.getAlgId().getAlgorithm())) {
                        Pair<KeyIdentifier, KeyIdentifier> dstuKeyIds = pubKeyInfo.getDstuKeyIds();
                        // Infos without derived DSTU ids cannot be linked to the certificate and
                        // are skipped.
                        if (null == dstuKeyIds) {
                            continue;
                        }

                        final KeyIdentifier gost34311KeyId = dstuKeyIds.getLeft();
                        final KeyIdentifier kupynaKeyId = dstuKeyIds.getRight();

                        if (certKeyId.equals(gost34311KeyId) || certKeyId.equals(kupynaKeyId)) {
                            // fix both the private key and public key in the provider
                            if (!certKeyId.equals(keyId)) {
                                changeKeyId(keyId, certKeyId);
                            }

                            // Returns right after a possible changeKeyId, because that call
                            // reshapes mediaPublicKeyInfos, whose key set this loop is iterating.
                            return addResult;
                        }
                    }
                }
            }

            // Reached when the certificate is not DSTU4145 or no derived id matches; the key ids
            // stay unchanged.
            return addResult;
        } else {
            return super.addCertificate(cert, nonVolatile);
        }
    }

    @Override
    public boolean activateKey(CCX509Certificate cert) throws CCX509Exception {
        // Stores the certificate as non-volatile, then removes a pending request with the same
        // subject key id while keeping its private key. It returns true unless an exception
        // propagates.
        final String methodName = "AscmGenericProvider.activate_key: ";
        rwLock.writeLock().lock();
        try {
            addCertificate(cert, true);

            final KeyIdentifier keyId = cert.getSubjectKeyId();

            // delete any outstanding certificate request with the same KeyID
            final Collection<CertificateRequestContainer> certRequests = getCertificationRequests();

            for (CertificateRequestContainer certRequestContainer : certRequests) {
                if (certRequestContainer.getSubjectKeyId().equals(keyId)) {
                    removeCertificationRequest(keyId, false);

                    if (DebugHelper.debugging()) {
                        DebugHelper.println(methodName + "activated key with id=" + keyId);
                    }

                    return true;
                }
            }

            return true;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    //

    @Override
    public Set<KeyIdentifier> getPrivateKeyIds() {
        // The set is an unmodifiable view of the live map, so it reflects later changes after the
        // lock is released. It lists media keys only, unlike getPrivateKey, which also consults
        // the container.
        rwLock.readLock().lock();
        try {
            Set<KeyIdentifier> privateKeyIds = Collections.unmodifiableSet(mediaPrivateKeys.keySet());
            return privateKeyIds;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public PrivateKeyWithId getPrivateKey(KeyIdentifier keyId) {
        rwLock.readLock().lock();
        try {
            // get from media

            AscmPrivateKey ascmPrivateKey = mediaPrivateKeys.get(keyId);
            if (null != ascmPrivateKey) {
                return new PrivateKeyWithId(ascmPrivateKey, keyId);
            }

            // get from container

            if (null != container) {
                return container.getPrivateKey(keyId);
            }

            return null;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public PublicKey getPublicKey(KeyIdentifier keyId) {
        rwLock.readLock().lock();
        try {
            // get from media

            AscmPublicKey pubKey = mediaPublicKeys.get(keyId);
            if (null == pubKey) {
                final AscmPublicKeyInfo pubKeyInfo = mediaPublicKeyInfos.get(keyId);
                if (null != pubKeyInfo) {
                    try {
                        pubKey = new AscmPublicKey(cryptoConfig, pubKeyInfo);
                        mediaPublicKeys.put(pubKey.getKeyId(), pubKey);
                    } catch (Exception e) {
                        DebugHelper.println("AscmGenericProvider.getPublicKey: error converting public key info to PublicKey: " + e.getLocalizedMessage());
                    }
                }
            }
            if (null != pubKey) {
                return pubKey.getPublicKey();
            }

            return super.getPublicKey(keyId);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Returns an insertion-ordered copy, so callers may modify it freely; it is built without
     * taking the lock.
     */
    public Map<KeyIdentifier, AscmPublicKeyInfo> getAscmPublicKeyInfos() {
        Map<KeyIdentifier, AscmPublicKeyInfo> map;
        map = new LinkedHashMap<KeyIdentifier, AscmPublicKeyInfo>(mediaPublicKeyInfos);
        return map;
    }

    public AscmPublicKeyInfo getAscmPublicKeyInfo(KeyIdentifier keyId) {
        AscmPublicKeyInfo pubKeyInfo = mediaPublicKeyInfos.get(keyId);
        return pubKeyInfo;
    }

    @Override
    public SubjectPublicKeyInfo getPublicKeyInfo(KeyIdentifier keyId) {
        rwLock.readLock().lock();
        try {
            // The order here is public info first, then generated public key, then the base class
            // key converted to SubjectPublicKeyInfo. getPublicKey checks the generated key before
            // the info.
            AscmPublicKeyInfo pubKeyInfo = mediaPublicKeyInfos.get(keyId);
            if (null != pubKeyInfo) {
                return pubKeyInfo.getPublicKeyInfo();
            }

            PublicKey pubKey = null;

            AscmPublicKey ascmPubKey = mediaPublicKeys.get(keyId);
            if (null != ascmPubKey) {
                return ascmPubKey.getPublicKeyInfo();
            }

            pubKey = super.getPublicKey(keyId);
            SubjectPublicKeyInfo spki = JCEHelper.getSpkiFromPublicKey(pubKey);

            return spki;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public void flush(boolean force) throws CCX509KeyContainerException {
        // Read-only media and media without container support return before the lock is taken. The
        // container is written only when force is true or it reports changes, and a write error
        // becomes CCX509ActiveMediaAccessException.
        final String methodName = "AscmGenericProvider.flush: ";

        if (DebugHelper.debugging()) {
            DebugHelper.println(methodName + "force=" + force);
        }

        // security checks

        if (mediaFeatures.contains(KeyMediaProviderFeature.READ_ONLY)) {
            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + "*WARNING* - skipping since the media is read-only.");
            }

            return;
        }

        //

        if (mediaFeatures.contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED)) {
            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + "*WARNING* - skipping since the media does not support containers.");
            }

            return;
        }

        //

        if (null != container) {
            rwLock.writeLock().lock();
            try {
                // With force false and an unmodified container, nothing touches the media.
                if (force || container.isModified()) {
                    if (DebugHelper.debugging()) {
                        DebugHelper.println(methodName + "writing container to media.");
                    }

                    container.write(session);
                }
            } catch (ScmException e) {
                throw new CCX509ActiveMediaAccessException("Помилка запису ключових даних на носій: " + e.getLocalizedMessage(), e);
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }

    /**
     * Flushes pending changes and closes the key media.
     */
    @Override
    public void close() {
        // A second call only logs. A failed flush is logged and does not stop the rest of the
        // close: the IO is closed, the container dropped, and the base class closed.
        final String methodName = "AscmGenericProvider.close: ";

        rwLock.writeLock().lock();
        try {
            if (!isClosed()) {
                DebugHelper.println(methodName + "closing media.");

                try {
                    flush(false);
                } catch (CCX509KeyContainerException e) {
                    DebugHelper.println(methodName + "Exception flushing media.");
                    DebugHelper.println(e);
                }

                mediaIo.close();
                container = null;

                super.close();
            } else {
                DebugHelper.println(methodName + "Key media is already closed.");
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public boolean saveCertificateToMedia(CCX509Certificate cert) throws CCX509KeyContainerException {
        // On read-only media the certificate is only kept in transientCertificates, and true is
        // reported. Otherwise it may also be copied into the container, and is then written as a
        // token object unless one with the same id already exists.
        final String methodName = "AscmGenericProvider.saveCertificateToMedia: ";
        rwLock.writeLock().lock();
        try {
            final KeyIdentifier certKeyId = cert.getSubjectKeyId();

            if (mediaFeatures.contains(KeyMediaProviderFeature.READ_ONLY)) {
                transientCertificates.put(certKeyId, cert);
                return true;
            }

            try {
                // Write certificate to container also if ONLY_KEY_CERTIFICATES is present
                boolean saveCertToContainer = false;

                // A MEDIA_AUTHOR whose model string contains "337" always gets a container copy,
                // in addition to the token object.
                if (get_media_type() == ScmMediaType.MEDIA_AUTHOR) {
                    String model = get_info().getModel();

                    if (null != model && model.contains("337")) {
                        saveCertToContainer = true;
                    }
                }

                // Media limited to key certificates get a container copy of any certificate
                // without a matching private key here. For example, a CA certificate on such a
                // media goes into the container as well.
                if (getFeatures().contains(KeyMediaProviderFeature.ONLY_KEY_CERTIFICATES) &&
                        false == mediaPrivateKeys.containsKey(certKeyId)) {
                    saveCertToContainer = true;
                }

                if (saveCertToContainer) {
                    if (DebugHelper.debugging()) {
                        DebugHelper.println(methodName + "*Warning* certificate will be saved to container since media has no proper certificate support.");
                    }

                    // The container copy is not flushed here; without a container it is skipped
                    // with a debug message only.
                    if (null != container) {
                        container.addCertificate(cert, true);
                    } else {
                        if (DebugHelper.debugging()) {
                            DebugHelper.println(methodName + "*Warning* media has no container where save certificate to.");
                        }
                    }
                }

                // save certificate on media

                if (mediaCertificates.containsKey(certKeyId)) {
                    // Returns false when the token already holds a certificate with this id, even
                    // if a container copy was just made.
                    return false;
                }

                AscmPrivateKey priKey = mediaPrivateKeys.get(certKeyId);

                AscmCertificate ascmCert;

                if (null != priKey) {
                    // there is a private key in this media that will be associated with the certificate
                    KeyIdentifier hwKeyId = priKey.getHwKeyId();
                    // The certificate is written linked to the private key's hardware id, so the
                    // token associates the two objects.
                    ascmCert = AscmHelper.writeCert(session, cert, hwKeyId);
                } else {
                    // this is akin to certificate without key enrollment
                    ascmCert = AscmHelper.writeCert(session, cert);
                }

                mediaCertificates.put(certKeyId, ascmCert);
            } catch (ScmException e) {
                throw new CCX509KeyContainerException("Помилка запису сертифіката на носій: " + e.getLocalizedMessage(), e);
            }
        } finally {
            rwLock.writeLock().unlock();
        }

        return true;
    }

    @Override
    public CCX509Certificate getMediaCertificate(KeyIdentifier keyId) {
        rwLock.readLock().lock();

        try {
            // The token certificate is preferred, and the container is consulted only when the
            // token has none for this id.
            AscmCertificate cert = mediaCertificates.get(keyId);
            if (null != cert) {
                return cert.getCert();
            }

            if (null != container) {
                return container.getCertificate(keyId);
            }

            return null;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Collection<? extends CCX509Certificate> getMediaCertificateList() {
        rwLock.readLock().lock();
        try {
            // Token certificates come first, followed by container certificates. A certificate
            // stored in both places appears twice in the list.
            ArrayList<CCX509Certificate> certList = new ArrayList<CCX509Certificate>();

            for (AscmCertificate cert : mediaCertificates.values()) {
                certList.add(cert.getCert());
            }

            if (null != container) {
                certList.addAll(container.getCertificateList());
            }

            return certList;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public void removeCertificateFromMedia(KeyIdentifier keyId) throws CCX509KeyContainerException {
        // On read-only media this silently does nothing; the check happens before the lock.
        if (getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)) {
            return;
        }

        rwLock.writeLock().lock();
        try {
            AscmCertificate cert = mediaCertificates.get(keyId);

            // Without a token certificate for this id, the container copy is removed instead, if a
            // container exists. The active key caches are cleared so a key backed by the removed
            // certificate is no longer returned.
            if (null == cert) {
                if (null != container) {
                    container.removeCertificate(keyId);
                    clearActiveSigKeyCache();
                    clearActiveAgreementKeyCache();
                }

                return;
            }

            try {
                // The map entry is removed only after the token object was deleted, so a failed
                // delete leaves mediaCertificates unchanged.
                AscmHelper.delete_object(session, cert);

                mediaCertificates.remove(keyId);

                // Clear the cache of active keys

                clearActiveSigKeyCache();
                clearActiveAgreementKeyCache();
            } catch (ScmException e) {
                throw new CCX509KeyContainerException("Помилка видалення сертифіката з носія: " + e.getLocalizedMessage(), e);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void purgeMedia() throws CCX509KeyContainerException {
        final String methodName = "AscmGenericProvider.purgeMedia: ";

        // Only media of CIPHER origin reach the base class purge.
        if (mediaOrigin != MediaOrigin.CIPHER) {
            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + " skipping since the media is not originated from Cipher.");
            }
            return;
        }

        //

        super.purgeMedia();
    }

    /**
     * Deletes every object of the listed classes through the session. On a PLASTICCARD the private
     * and public key objects are kept and only certificates and data objects go; a PKCS11Exception
     * becomes ScmException.
     */
    public static void eraseMedia(ScmPKCS11Session session) throws ScmException {
        final String methodName = "AscmGenericProvider.eraseMedia: ";

        // delete prikeys, pubkeys, certs and data

        try {
            if (session.get_media_type() != ScmMediaType.PLASTICCARD) {
                AscmHelper.deleteAllObjectsOfType(session, CKO_PRIVATE_KEY);
                AscmHelper.deleteAllObjectsOfType(session, CKO_PUBLIC_KEY);
            }

            AscmHelper.deleteAllObjectsOfType(session, CKO_CERTIFICATE);

            AscmHelper.deleteAllObjectsOfType(session, CKO_DATA);
        } catch (PKCS11Exception e) {
            throw new ScmException(methodName + "Помилка видалення даних.", e);
        }
    }

    /**
     * Logs in, erases the media, then builds a provider on it. Types that support containers first
     * get an empty container written, and its name is passed on so the constructor skips
     * detection. Other types, such as PLASTICCARD, get a null name and the constructor detects on
     * its own.
     */
    public static AscmProvider initializeMedia(CryptoConfig cryptoConfig, CCX509ActiveMediaIO ascmMediaIO) throws CCX509InvalidPasswordException, CCX509KeyContainerException {
        final String methodName = "AscmGenericProvider.initializeMedia: ";

        ScmPKCS11Session session = ascmMediaIO.get_session();

        // method throws
        ascmMediaIO.login();

        try {
            // erase keys and certificates

            eraseMedia(session);

            ScmMediaType mediaType = session.get_media_type();
            Set<? extends KeyMediaProviderFeature> features = getFeaturesForMedia(mediaType);

            if (false == features.contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED)) {
                // write empty container that is enough for common Cipher media

                if (DebugHelper.debugging()) {
                    DebugHelper.println(methodName + ": Writing empty container...");
                }

                // The local container is closed by try-with-resources after the constructor
                // returns; the provider opens its own instance from the media by name.
                try (AscmContainer container = new AscmContainer(cryptoConfig)) {
                    container.write(session);

                    // make provider

                    if (DebugHelper.debugging()) {
                        DebugHelper.println(methodName + ": Creating provider...");
                    }

                    return new AscmGenericProvider(cryptoConfig, ascmMediaIO, container.getContainerName());
                }
            }

            return new AscmGenericProvider(cryptoConfig, ascmMediaIO, null);
        } catch (ScmException e) {
            // An ScmException from erasing, writing the container or reading inside the
            // constructor becomes CCX509InvalidKeyContainerException.
            throw new CCX509InvalidKeyContainerException("Помилка форматування ключового носія.", e);
        }
    }

    @Override
    public void migrateToCipherFormat() throws CCX509KeyContainerException {
        // When containers are supported and the current container's label is not "ascm" (compared
        // ignoring case), its certificates are copied into a new container that is written and
        // closed. Only certificates are carried over, and the provider keeps its old container
        // object. Afterwards, every media key without a hardware id gets CKA_ID set on its token
        // object.
        final String methodName = "AscmGenericProvidermigrateToCipherFormat: ";

        Set<? extends KeyMediaProviderFeature> features = getFeatures();
        if (!features.contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED)) {
            AscmContainer newContainer = new AscmContainer(cryptoConfig);

            if (null != container) {
                AscmContainerName containerName = container.getContainerName();
                if (!containerName.getLabel().equalsIgnoreCase("ascm")) {
                    Collection<? extends CCX509Certificate> certList = container.getCertificateList();
                    for (CCX509Certificate cert : certList) {
                        newContainer.addCertificate(cert, true);
                    }

                    try {
                        newContainer.write(session);
                    } catch (ScmException e) {
                        throw new CCX509ActiveMediaAccessException("Помилка запису контейнера на носій при конвертуванні формату носія.", e);
                    } finally {
                        newContainer.close();
                    }
                }
            }
        }

        // The raw PKCS#11 interface and session handle are used directly, because
        // C_SetAttributeValue is called on individual key handles.
        PKCS11 p11 = session.get_p11();
        long session_handle = session.get_session_handle();

        for (KeyIdentifier keyId : mediaPrivateKeys.keySet()) {
            AscmPrivateKey ascmPriKey = mediaPrivateKeys.get(keyId);
            final KeyIdentifier hwKeyId = ascmPriKey.getHwKeyId();

            if (null == hwKeyId) {
                DebugHelper.println(String.format("AscmGenericProvidermigrateToCipherFormat: Setting missing hwKeyId for private key with id=%s.", keyId));

                try {
                    byte[] keyIdBytes = keyId.getBytes();
                    CK_ATTRIBUTE[] keyIdAttrs = new CK_ATTRIBUTE[1];
                    keyIdAttrs[0] = ScmHelper.getCK_ATTRIBUTE(CKA_ID, keyIdBytes);
                    // The provider's key id bytes become the object's CKA_ID. A failure is only
                    // logged, and the loop continues with the next key.
                    p11.C_SetAttributeValue(session_handle, ascmPriKey.getHandle(), keyIdAttrs, true);
                } catch (Exception e) {
                    DebugHelper.println(String.format("AscmGenericProvidermigrateToCipherFormat: Error setting ID attribute to private key with id=%s.", keyId));
                }
            }
        }

        // The same CKA_ID update as for the private keys, applied to generated public keys that
        // still lack a hardware id.
        for (KeyIdentifier keyId : mediaPublicKeys.keySet()) {
            AscmPublicKey ascmPubKey = mediaPublicKeys.get(keyId);
            final KeyIdentifier hwKeyId = ascmPubKey.getHwKeyId();

            if (null == hwKeyId) {
                DebugHelper.println(String.format("AscmGenericProvidermigrateToCipherFormat: Setting missing hwKeyId for public key with id=%s.", keyId));

                try {
                    byte[] keyIdBytes = keyId.getBytes();
                    CK_ATTRIBUTE[] keyIdAttrs = new CK_ATTRIBUTE[1];
                    keyIdAttrs[0] = ScmHelper.getCK_ATTRIBUTE(CKA_ID, keyIdBytes);
                    p11.C_SetAttributeValue(session_handle, ascmPubKey.getHandle(), keyIdAttrs, true);
                } catch (Exception e) {
                    DebugHelper.println(String.format("AscmGenericProvidermigrateToCipherFormat: Error setting ID attribute to private key with id=%s.", keyId));
                }
            }
        }
    }

    /**
     * Moves the private key, the public key and the public key info from oldKeyId to newKeyId,
     * updating each object's own id too. Nothing moves when no private key exists under oldKeyId.
     * The active key caches are cleared because the ids they were filled under changed.
     */
    private final void changeKeyId(KeyIdentifier oldKeyId, KeyIdentifier newKeyId) {
        rwLock.writeLock().lock();
        try {
            AscmPrivateKey priKey;

            priKey = mediaPrivateKeys.get(oldKeyId);
            if (null == priKey) {
                // can't change the media keyId of a private key that is not in here.
                return;
            }

            mediaPrivateKeys.remove(oldKeyId);
            priKey.setKeyId(newKeyId);
            mediaPrivateKeys.put(newKeyId, priKey);

            AscmPublicKey pubKey;

            pubKey = mediaPublicKeys.get(oldKeyId);
            if (null != pubKey) {
                mediaPublicKeys.remove(oldKeyId);
                pubKey.setKeyId(newKeyId);
                mediaPublicKeys.put(newKeyId, pubKey);
            }

            AscmPublicKeyInfo pubKeyInfo;

            pubKeyInfo = mediaPublicKeyInfos.get(oldKeyId);
            if (null != pubKeyInfo) {
                mediaPublicKeyInfos.remove(oldKeyId);
                pubKeyInfo.setKeyId(newKeyId);
                mediaPublicKeyInfos.put(newKeyId, pubKeyInfo);
            }

            // Reset the cache of active keys
            clearActiveSigKeyCache();
            clearActiveAgreementKeyCache();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public Collection<KeyIdentifier> getPendingKeyIds() {
        // The base class list is the input. The expansion below keeps order: [P, Q], where only P
        // has derived ids (G, K), becomes [G, K, Q]. On other media, or for an empty list, the
        // list is returned unchanged.
        Collection<KeyIdentifier> pendingKeyIds = super.getPendingKeyIds();
        if (!pendingKeyIds.isEmpty()) {
            // On IIT foreign media each pending key is reported under both derived DSTU ids
            // instead of its own. A key with no derived DSTU ids keeps its own id.
            if (isIITForeignMedia()) {
                List<KeyIdentifier> extPendingKeyIds = new ArrayList<KeyIdentifier>();
                for (KeyIdentifier keyId : pendingKeyIds) {
                    AscmPublicKeyInfo pubKeyInfo = mediaPublicKeyInfos.get(keyId);
                    Pair<KeyIdentifier, KeyIdentifier> pair = null != pubKeyInfo ? pubKeyInfo.getDstuKeyIds() : null;
                    if (null != pair) {

                        extPendingKeyIds.add(pair.getLeft());
                        extPendingKeyIds.add(pair.getRight());
                    } else {
                        extPendingKeyIds.add(keyId);
                    }
                }

                return extPendingKeyIds;
            } else {
                return pendingKeyIds;
            }
        } else {
            return pendingKeyIds;
        }
    }
}
