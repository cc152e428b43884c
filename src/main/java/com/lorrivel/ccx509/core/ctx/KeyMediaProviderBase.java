/*
 * Decides which private key is active for signing or key agreement, builds software signature
 * providers for signing and verification, and merges in-memory certificates with the ones kept on
 * the key media. Private keys, certificate requests, media storage and flushing come from the
 * concrete implementation; this class adds key selection, a short-lived active-key cache and a
 * purge of stale keys, certificates and requests. The caches, the explicit selections and the
 * in-memory certificates share one reentrant read-write lock. Any change to the certificates
 * clears both active-key caches. After close, active-key lookups return null and key selection is
 * ignored.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509ActiveMediaAccessException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public abstract class KeyMediaProviderBase implements KeyMediaProvider
{
    /**
     * Passed unchanged to every SoftSignatureProvider this class creates.
     */
    protected final CryptoConfig    cryptoConfig;
    /**
     * In milliseconds (1000 = one second); also the value setCachedPrivateKeyTTL falls back to for
     * any input below 1.
     */
    private static final int        CACHED_PRIKEY_TTL = 1000;   // default time for key caching must be about one second
    /**
     * purgeMedia subtracts this many days from the current date to build its request cutoff
     * calendar.
     */
    private static final int        CERTIFICATE_REQUEST_VALIDITY_DAYS = 15; // how many days cert request may be kept before it'll be deleted
    // active signature key cache
    private transient long          sigCachedActiveKeyExpirationTime;
    /**
     * The cached id counts only while the current time in milliseconds is strictly below the
     * expiration; 0 forces a fresh search. A null id is cached too and then means "no active key"
     * until the expiration passes.
     */
    private transient KeyIdentifier sigCachedActiveKeyId;
    // active agreement key cache
    private transient long          agreementCachedActiveKeyExpirationTime;
    /**
     * Same rules as the signature cache, kept separately so clearing or refreshing one type leaves
     * the other alone.
     */
    private transient KeyIdentifier agreementCachedActiveKeyId;
    // explicitly selected signature or agreement keys, supercede everything
    private transient KeyIdentifier selectedSigKeyId;
    private transient KeyIdentifier selectedAgreementKeyId;
    // transient certificates. if key id is present in this map, it will take precedence over the one from media or hardware
    protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates;
    // for some key id's, hardware devices may have a different private key id, this map is for holding such transitions
    //  from key id to hardware key id.
    protected Map<KeyIdentifier, KeyIdentifier> keyIdToHardwareKeyIdMap;

    /**
     * Set once by close and never reset; read by isClosed without taking the lock.
     */
    private boolean                 closed = false;

    /**
     * Reentrant, so a thread holding the write lock can call clearActive*Cache or getCertificate,
     * which lock again, without blocking itself.
     */
    protected final ReentrantReadWriteLock   rwLock = new ReentrantReadWriteLock();
    /**
     * Milliseconds added to the current time whenever an active key id is cached.
     */
    protected int cachedPriKeyTTL;

    /**
     * Prefix for debug output lines.
     */
    final private static String className = "KeyMediaProviderBase";

    /**
     * Both caches start expired, both maps start empty and the cache TTL starts at one second; the
     * clear calls take the write lock, which is uncontended here.
     */
    public KeyMediaProviderBase(CryptoConfig cryptoConfig)
    {
        this.cryptoConfig = cryptoConfig;
        clearActiveSigKeyCache();
        clearActiveAgreementKeyCache();
        transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
        keyIdToHardwareKeyIdMap = new HashMap<KeyIdentifier, KeyIdentifier>();
        cachedPriKeyTTL = CACHED_PRIKEY_TTL;
    }

    /**
     * Sets the TTL for the internal cached private key or certificate id to be used when a private key or
     * certificate matching the specified criteria is requested without specifying the key id explicitly.
     * @param newValueInSeconds A new non-zero TTL to use for caching in seconds. If set to 0 or negative, will be reset to 1 second.
     * @return Time to live value used prior to this call, in milliseconds.
     */
    public int setCachedPrivateKeyTTL(int newValueInSeconds)
    {
        int prevValue = cachedPriKeyTTL;
        // Example: 5 gives 5000 ms and returns the previous value; 0 or -3 give 1000 ms. No lock
        // is taken, and entries already cached keep their old expiration, so the new TTL applies
        // from the next cache refresh.
        if(newValueInSeconds < 1)
            cachedPriKeyTTL = CACHED_PRIKEY_TTL;
        else
            cachedPriKeyTTL = newValueInSeconds * 1000;
        return prevValue;
    }

    /**
     * Empty hook; subclasses may override it.
     */
    public void onPostInit() throws CCX509KeyContainerException
    {
    }

    /**
     * A zero expiration makes the next getActiveKeyId(SIGNATURE) search again; an explicitly
     * selected signature key is not affected.
     */
    public void clearActiveSigKeyCache()
    {
        rwLock.writeLock().lock();
        try
        {
            sigCachedActiveKeyId = null;
            sigCachedActiveKeyExpirationTime = 0;
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Same as the signature variant, for the key agreement cache and without touching the selected
     * agreement key.
     */
    public void clearActiveAgreementKeyCache()
    {
        rwLock.writeLock().lock();
        try
        {
            agreementCachedActiveKeyId = null;
            agreementCachedActiveKeyExpirationTime = 0;
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Only certificates reachable from getPrivateKeyIds count, so a certificate without a private
     * key is never chosen; in-memory certificates count because getCertificate checks them first.
     * Returns null when nothing qualifies.
     */
    private CCX509Certificate findActiveKeyCertOfType(KeyType keyType)
    {
        // collect currently valid certificates of private keys usable for the requested key type
        List<CCX509Certificate> activeKeyCandidates = new ArrayList<CCX509Certificate>();
        Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();
        for(KeyIdentifier keyId : privateKeyIds)
        {
            CCX509Certificate cert = getCertificate(keyId);
            // Certificates outside their validity period right now are dropped before any
            // preference is applied.
            if(null != cert && cert.getCertificate().isValidNow())
            {
                if(KeyType.SIGNATURE == keyType && cert.canSign())
                {
                    activeKeyCandidates.add(cert);
                }
                else if(KeyType.KEY_AGREEMENT == keyType && cert.canKeyAgreement())
                {
                    activeKeyCandidates.add(cert);
                }
            }
        }

        if(activeKeyCandidates.isEmpty())
        {
            return null;
        }

        // most recent certificates first
        Collections.sort(activeKeyCandidates, new Comparator<CCX509Certificate>()
        {
            @Override
            public int compare(CCX509Certificate left, CCX509Certificate right)
            {
                int diff = left.getNotBefore().compareTo(right.getNotBefore());
                if(0 == diff)
                    diff = left.getNotAfter().compareTo(right.getNotAfter());
                return (-diff);
            }
        });

        CCX509Certificate activeKeyCert;
        // A single candidate is returned as is, for signature even when it is temporary or meant
        // for digital stamping.
        if(1 == activeKeyCandidates.size())
        {
            activeKeyCert = activeKeyCandidates.get(0);
        }
        else if(KeyType.KEY_AGREEMENT == keyType)
        {
            // the most recent key agreement certificate
            activeKeyCert = activeKeyCandidates.get(0);
        }
        else if(KeyType.SIGNATURE == keyType)
        {
            // logic for multiple signing certificates:
            //  temporary keys are skipped; the most recent permanent key without stamping is preferred,
            //  otherwise the most recent permanent key for digital stamping is used

            ArrayList<CCX509Certificate> normalKeys = new ArrayList<CCX509Certificate>();
            ArrayList<CCX509Certificate> stampKeys = new ArrayList<CCX509Certificate>();
            boolean temporarySigKeyPresent = false;
            // Both lists keep the sorted order, so get(0) is the most recent. Example: sorted
            // [temporary T, stamping S, normal N] picks N; only T and S picks S; only temporary
            // keys gives null.
            for(CCX509Certificate candidate : activeKeyCandidates)
            {
                if(candidate.isTemporary())
                    temporarySigKeyPresent = true;
                else if(candidate.isForDigitalStamping())
                    stampKeys.add(candidate);
                else normalKeys.add(candidate);
            }

            if(!normalKeys.isEmpty())
                activeKeyCert = normalKeys.get(0);
            else
            {
                if(!stampKeys.isEmpty())
                    activeKeyCert = stampKeys.get(0);
                else
                    activeKeyCert = null;
            }
        }
        else
        {
            // Any other key type has no candidates to choose from and yields null.
            activeKeyCert = null;
        }

        return activeKeyCert;
    }

    /**
     * Order of lookup: explicit selection, then a cache entry that has not expired, then a fresh
     * search whose result, null included, is cached for cachedPriKeyTTL.
     */
    @Override
    public KeyIdentifier getActiveKeyId(KeyType keyType)
    {
        String methodName = className + ".getActiveKeyId(" + keyType.toString() + "): ";

        // A closed provider answers null without reading or filling the cache.
        if(isClosed())
            return null;

        // check existing and not expired keyId in cache
        rwLock.readLock().lock();
        try
        {
            switch(keyType)
            {
                case SIGNATURE:
                    if (null != selectedSigKeyId)
                        return selectedSigKeyId;
                    else if(sigCachedActiveKeyExpirationTime > System.currentTimeMillis())
                        return sigCachedActiveKeyId;
                    break;

                case KEY_AGREEMENT:
                    if(null != selectedAgreementKeyId)
                        return selectedAgreementKeyId;
                    else if(agreementCachedActiveKeyExpirationTime > System.currentTimeMillis())
                        return agreementCachedActiveKeyId;
                    break;

                // Other key types return here, so nothing is searched or cached for them.
                default:
                    return null;
            }
        }
        finally
        {
            rwLock.readLock().unlock();
        }

        // search for active key of the specified type (no caching)
        CCX509Certificate mostRecentKeyCert = findActiveKeyCertOfType(keyType);

        KeyIdentifier mostRecentKeyId = (null == mostRecentKeyCert) ? null : mostRecentKeyCert.getSubjectKeyId();
        rwLock.writeLock().lock();
        try
        {
            switch(keyType)
            {
                case SIGNATURE:
                    // Example with the default TTL: a search at time t that finds nothing makes
                    // calls before t+1000 return null without searching, unless a cache-clearing
                    // call such as addCertificate runs in between.
                    sigCachedActiveKeyId = mostRecentKeyId;
                    sigCachedActiveKeyExpirationTime = System.currentTimeMillis() + cachedPriKeyTTL;
                    break;
                case KEY_AGREEMENT:
                    agreementCachedActiveKeyId = mostRecentKeyId;
                    agreementCachedActiveKeyExpirationTime = System.currentTimeMillis() + cachedPriKeyTTL;
                    break;
            }
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

        if(DebugHelper.debugging())
        {
            DebugHelper.println(methodName + "active private key: " +
                ((mostRecentKeyId == null) ? "none" : ("keyId=" + mostRecentKeyId +
                        " cert: " + ((mostRecentKeyCert == null)? "n/a" : mostRecentKeyCert.toString()))));
        }

        return mostRecentKeyId;
    }

    /**
     * Looks the key up through getPrivateKey and builds a signing provider; the id passed on is
     * the one carried by the returned PrivateKeyWithId, not the argument.
     */
    @Override
    public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier privateKeyId)
            throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException
    {
        PrivateKeyWithId priKeyWithId = getPrivateKey(privateKeyId);
        if(null == priKeyWithId)
            throw new CCX509NoActiveKeyException(MessageFormat.format("Відсутній особистий ключ keyId={0}.", privateKeyId.toString()));

        SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid,
                priKeyWithId.getPrivateKey(), priKeyWithId.getKeyId());
        return provider;
    }

    /**
     * Uses getActiveKeyId, so an explicitly selected key wins over the cached or most recent one,
     * then continues exactly as initSign.
     */
    @Override
    public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlgOid)
            throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException
    {
        KeyIdentifier activeKeyId = getActiveKeyId(KeyType.SIGNATURE);
        if(null == activeKeyId)
            throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ.");

        return initSign(sigAlgOid, activeKeyId);
    }

    /**
     * No media lookup: the provider is built straight from the given public key and id.
     */
    @Override
    public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, PublicKey pub_key, KeyIdentifier key_id) throws CCX509Exception
    {
        SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, pub_key, key_id);
        return provider;
    }

    /**
     * Builds a verifying provider from the certificate alone, without consulting the media.
     */
    @Override
    public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException
    {
        SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, cert);
        return provider;
    }

    /**
     * Signs with the key of the pending signature certification request instead of a certified
     * key; a missing request, a request without a key id, or a missing private key each raise
     * CCX509NoActiveKeyException.
     */
    @Override
    public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlgOid)
            throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException
    {
        CertificateRequestContainer certRequestContainer = this.getCertificationRequest(KeyType.SIGNATURE);
        if(null == certRequestContainer)
            throw new CCX509NoActiveKeyException("Відсутній наступний особистий ключ.");

        KeyIdentifier keyId = certRequestContainer.getSubjectKeyId();
        if(null == keyId)
            throw new CCX509NoActiveKeyException("У запиті на сертифікат відсутній ідентифікатор ключа.");

        PrivateKeyWithId priKeyWithId = getPrivateKey(keyId);
        if(null == priKeyWithId)
            throw new CCX509NoActiveKeyException(String.format("Відсутній наступний особистий ключ, що відповідає запиту на сертифікат keyId=%s.", keyId.toString()));

        SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid,
                priKeyWithId.getPrivateKey(), priKeyWithId.getKeyId());
        return provider;
    }

    /**
     * Synchronized, so concurrent closes run one after another and the later ones return at the
     * closed check.
     */
    @Override
    public synchronized void close() {
        if(closed)
            return;

        rwLock.writeLock().lock();
        try
        {
            try
            {
                // A flush failure is only logged, so the caches and maps are still cleared and the
                // provider still ends up closed.
                flush(false);
            }
            catch(CCX509KeyContainerException e)
            {
                DebugHelper.println("Error flushing key media: " + e.getLocalizedMessage());
                DebugHelper.println(e);
            }

            clearActiveSigKeyCache();
            clearActiveAgreementKeyCache();
            transientCertificates.clear();
            keyIdToHardwareKeyIdMap.clear();
            // Set last, after all state has been cleared under the write lock.
            closed = true;
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * A null key id clears the selection for that type; other key types are ignored. Rejected ids
     * raise IllegalArgumentException, with the write lock released by finally. Certificate
     * validity dates are not checked here.
     */
    @Override
    public synchronized void selectKey(KeyType keyType, KeyIdentifier keyId) {
        if(isClosed())
            return;

        rwLock.writeLock().lock();
        try
        {
            if(keyType == KeyType.SIGNATURE) {
                if (null == keyId) {
                    selectedSigKeyId = null;
                } else {
                    // getPrivateKeyIds and getCertificate run while this thread holds the write
                    // lock; getCertificate can still take the read lock because the lock lets its
                    // writer do so.
                    Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();
                    if (!privateKeyIds.contains(keyId))
                        throw new IllegalArgumentException("Спроба вибрати відсутній особистий ключ в якості поточного: keyId=" + keyId.toString());

                    CCX509Certificate cert = getCertificate(keyId);
                    if (null == cert)
                        throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ з відсутнім сертифікатом: keyId=" + keyId.toString());
                    if (!cert.canSign())
                        throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ, який не може бути використаний для цифрового підпису: keyId=" + keyId.toString());
                    selectedSigKeyId = keyId;
                }
            } else if(keyType == KeyType.KEY_AGREEMENT) {
                if (null == keyId) {
                    selectedAgreementKeyId = null;
                } else {
                    Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();
                    if (!privateKeyIds.contains(keyId))
                        throw new IllegalArgumentException("Спроба вибрати відсутній особистий ключ в якості поточного: keyId=" + keyId.toString());

                    CCX509Certificate cert = getCertificate(keyId);
                    if (null == cert)
                        throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ з відсутнім сертифікатом: keyId=" + keyId.toString());
                    if (!cert.canKeyAgreement())
                        throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ, який не може бути використаний для шифрування даних: keyId=" + keyId.toString());
                    selectedAgreementKeyId = keyId;
                }
            }
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Non-volatile certificates go to the media, the others to the in-memory map; returns false on
     * a duplicate subject key id and clears both active-key caches on success.
     */
    @Override
    public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) throws CCX509KeyContainerException {
        if(nonVolatile) {
            rwLock.readLock().lock();
            try {
                // Only the media is checked here, so an in-memory certificate with the same id
                // does not block the save and keeps taking precedence in getCertificate.
                if (getMediaCertificate(cert.getSubjectKeyId()) != null)
                    return false;
            } finally {
                // The read lock is released before saving and clearing because a
                // ReentrantReadWriteLock read lock cannot be upgraded to the write lock; the check
                // and the save are therefore not one atomic step.
                rwLock.readLock().unlock();
            }


            saveCertificateToMedia(cert);
            clearActiveSigKeyCache();
            clearActiveAgreementKeyCache();
            // Returns true whatever saveCertificateToMedia returned.
            return true;
        } else {
            rwLock.writeLock().lock();
            try {
                // Check and insert run under one write lock, and a duplicate in either store
                // rejects the certificate.
                if (transientCertificates.containsKey(cert.getSubjectKeyId()) || null != getMediaCertificate(cert.getSubjectKeyId()))
                    return false;
                transientCertificates.put(cert.getSubjectKeyId(), cert);
                clearActiveSigKeyCache();
                clearActiveAgreementKeyCache();
                return true;
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void removeCertificate(KeyIdentifier keyId) throws CCX509KeyContainerException {
        rwLock.writeLock().lock();
        try {
            if(transientCertificates.containsKey(keyId))
                transientCertificates.remove(keyId);
        } finally {
            rwLock.writeLock().unlock();
        }

        // Called even when the id was only held in memory, and runs outside the lock; if it
        // throws, the active-key caches are not cleared.
        removeCertificateFromMedia(keyId);

        clearActiveSigKeyCache();
        clearActiveAgreementKeyCache();
    }

    /**
     * An in-memory certificate hides a media certificate with the same key id.
     */
    @Override
    public CCX509Certificate getCertificate(KeyIdentifier keyId) {
        rwLock.readLock().lock();
        try {
            CCX509Certificate cert;

            cert = transientCertificates.get(keyId);
            if (null != cert)
                return cert;

            cert = getMediaCertificate(keyId);
            return cert;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Collection<CCX509Certificate> getCertificateList() {
        // A fresh list with in-memory certificates first, then media ones; an id present in both
        // stores appears twice.
        ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();

        rwLock.readLock().lock();
        try {
            Collection<? extends CCX509Certificate> collection;

            collection = transientCertificates.values();
            certificates.addAll(collection);

            collection = getMediaCertificateList();
            certificates.addAll(collection);

            return certificates;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
            throws CCX509CertificateLoadException, IllegalArgumentException {

        HashSet<CCX509Certificate> certList = new HashSet<CCX509Certificate>();

        rwLock.readLock().lock();
        try
        {
            // Taking the read lock again inside getCertificateList works because the lock is
            // reentrant.
            Collection<CCX509Certificate> certificates = getCertificateList();

            Iterator<CCX509Certificate> certIter = certificates.iterator();
            while(certIter.hasNext())
            {
                CCX509Certificate cert = certIter.next();
                if (selector.matches(cert))
                {
                    certList.add(cert);
                    // With very specific criteria the scan stops at the first match, so the result
                    // holds at most one certificate.
                    if (selector.getCriteriaAreVerySpecific())
                        break;
                }
            }
        }
        finally
        {
            rwLock.readLock().unlock();
        }

        return certList;
    }

    /**
     * A key counts as pending when getCertificate finds no certificate in memory or on media; no
     * lock spans the loop.
     */
    @Override
    public Collection<KeyIdentifier> getPendingKeyIds() {
        Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();
        ArrayList<KeyIdentifier> pendingKeyIds = new ArrayList<KeyIdentifier>();
        for(KeyIdentifier keyId : privateKeyIds) {
            CCX509Certificate cert = getCertificate(keyId);
            if(null == cert)
                pendingKeyIds.add(keyId);
        }
        return pendingKeyIds;
    }

    /**
     * Returns the mapped hardware id when one exists, otherwise the given id unchanged.
     */
    protected KeyIdentifier translateToHardwareKeyId(KeyIdentifier keyId)
    {
        synchronized(keyIdToHardwareKeyIdMap)
        {
            KeyIdentifier hwKeyId = keyIdToHardwareKeyIdMap.get(keyId);
            if(null != hwKeyId)
                return hwKeyId;
            return keyId;
        }
    }

    /**
     * Comes from the certificate, so a private key without a certificate yields null.
     */
    @Override
    public PublicKey getPublicKey(KeyIdentifier keyId) {
        CCX509Certificate cert = this.getCertificate(keyId);
        if(null == cert)
            return null;
        return cert.getPublicKey();
    }

    /**
     * Only media certificates marked as CA are used; in-memory ones are ignored. LinkedHashSet
     * keeps the media order, and each anchor has null name constraints.
     */
    @Override
    public Set<TrustAnchor> getTrustAnchors() {
        rwLock.readLock().lock();
        try {
            LinkedHashSet<TrustAnchor> anchorList = new LinkedHashSet<TrustAnchor>();
            Collection<? extends CCX509Certificate> certificateList = getMediaCertificateList();
            for (CCX509Certificate cert : certificateList) {
                if (cert.isCA()) {
                    anchorList.add(new TrustAnchor(cert, null));
                }
            }
            return anchorList;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * addCertificate calls this with no lock held and ignores the returned boolean.
     */
    abstract protected boolean saveCertificateToMedia(CCX509Certificate cert) throws CCX509KeyContainerException;
    /**
     * Callers such as getCertificate already hold the read lock, so an implementation that took
     * rwLock's write lock here would block forever.
     */
    @Override
    abstract public CCX509Certificate getMediaCertificate(KeyIdentifier keyId);
    /**
     * Reached with the write lock held when called through purgeMedia, and with no lock when
     * called through removeCertificate directly.
     */
    @Override
    abstract public void removeCertificateFromMedia(KeyIdentifier keyId) throws CCX509KeyContainerException;
    /**
     * Read under the read lock by getCertificateList and getTrustAnchors.
     */
    @Override
    abstract public Collection<? extends CCX509Certificate> getMediaCertificateList();

    @Override
    public CryptoConfig getCryptoConfig()
    {
        return cryptoConfig;
    }

    /**
     * Under the write lock, picks requests, expired certificates and their private keys for
     * deletion, deletes keys, then certificates, then requests, flushes once and reports deletion
     * failures only afterwards.
     */
    @Override
    public void purgeMedia() throws CCX509KeyContainerException
    {
        String methodName = className + ".purgeMedia: ";
        // Read-only media returns before locking: nothing is deleted and nothing is flushed.
        if(getFeatures().contains(KeyMediaProviderFeature.READ_ONLY))
        {
            if(DebugHelper.debugging())
                DebugHelper.println(className + ".purgeMedia:  skipping since the media is read-only.");
            return;
        }

        if(DebugHelper.debugging())
            DebugHelper.println(className + ".purgeMedia: Purging key media:");

        rwLock.writeLock().lock();
        try
        {
            // Snapshot taken before any deletion; every membership test below uses it.
            Set<KeyIdentifier> privateKeyIds = new HashSet<KeyIdentifier>(getPrivateKeyIds()); // id's of all available private keys
            if(DebugHelper.debugging())
            {
                for (KeyIdentifier keyId : privateKeyIds)
                {
                    DebugHelper.println(className + ".purgeMedia: Available private key id=" + keyId);
                }
            }

            HashMap<KeyIdentifier, CCX509Certificate> certCandidates = new HashMap<KeyIdentifier, CCX509Certificate>();         // certificates and their id's to purge
            Set<KeyIdentifier> priKeyCandidates = new HashSet<KeyIdentifier>();                                                 // private keys' id's to purge
            HashMap<KeyIdentifier, CertificateRequestContainer> requestCandidates = new HashMap<KeyIdentifier, CertificateRequestContainer>();   // certificate requests and their id's to purge

            // Keyed by subject key id; media certificates follow in-memory ones in the list, so a
            // media certificate replaces an in-memory one with the same id here.
            HashMap<KeyIdentifier, CCX509Certificate> allCerts = new HashMap<KeyIdentifier, CCX509Certificate>(); // all certificates that are available
            Collection<? extends CCX509Certificate> allCertList = getCertificateList();
            for(CCX509Certificate cert : allCertList)
            {
                allCerts.put(cert.getSubjectKeyId(), cert);
            }

            Collection<CertificateRequestContainer> requests = getCertificationRequests();

            // The current time moved back 15 days, e.g. day 5 when today is day 20.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -CERTIFICATE_REQUEST_VALIDITY_DAYS);

            if(DebugHelper.debugging())
                DebugHelper.println(String.format("%sNB: cert request will be purged if it was generated at or before %s.",
                        methodName, X509CertHelper.getCertDateText(calendar.getTime())));

            if(DebugHelper.debugging())
                DebugHelper.println(methodName + "processing cert requests.");
            for(CertificateRequestContainer request : requests)
            {
                KeyIdentifier keyId = request.getSubjectKeyId();
                Date requestCreationDate = request.get_date();
                if(DebugHelper.debugging())
                    DebugHelper.println(String.format("%s request date=%s keyType=%s id=%s",
                            methodName, X509CertHelper.getCertDateText(requestCreationDate), request.getKeyType(), keyId));
                if(calendar.after(requestCreationDate))
                {
                    requestCandidates.put(keyId, request);
                    if(DebugHelper.debugging())
                        DebugHelper.println(methodName + "request expired. Marking as a deletion candidate.");
                    if(privateKeyIds.contains(keyId))
                    {
                        priKeyCandidates.add(keyId);
                        if(DebugHelper.debugging())
                            DebugHelper.println(methodName + "also marking private key as a deletion candidate.");
                    }
                }
                else if(!privateKeyIds.contains(keyId))
                {
                    // A request with no private key in the snapshot is marked for deletion.
                    if(DebugHelper.debugging())
                        DebugHelper.println(methodName + "marking as a deletion candidate as it has no corresponding private key.");
                    requestCandidates.put(keyId, request);
                }
                else if(allCerts.containsKey(keyId))
                {
                    // The key exists and a certificate for it is already loaded, so the request is
                    // no longer needed; a request with a key but no certificate is kept.
                    if(DebugHelper.debugging())
                        DebugHelper.println(methodName + "marking request for delete as certificate present.");
                    requestCandidates.put(keyId, request);
                }
            }

            Date now = new Date();
            for(CCX509Certificate cert : allCerts.values())
            {
                Date notAfter = cert.getNotAfter();
                // Strictly after notAfter, so a certificate expiring at this exact moment is kept
                // for now.
                if(now.after(notAfter))
                {
                    KeyType certKeyType = null;
                    // Key agreement is tested first, so a certificate allowing both counts as
                    // agreement; one allowing neither is never deleted.
                    if(cert.canKeyAgreement())
                        certKeyType = KeyType.KEY_AGREEMENT;
                    else if(cert.canSign())
                        certKeyType = KeyType.SIGNATURE;

                    KeyIdentifier activeKeyId = null;
                    if(null != certKeyType)
                    {
                        // Re-enters the write lock and may return a selected or cached id,
                        // refreshing the cache.
                        activeKeyId = getActiveKeyId(certKeyType);
                    }
                    // An expired certificate is deleted only when some active key of its type is
                    // found. Example: expired signing certificate A plus a valid signing
                    // certificate B deletes A and its key; A alone is kept.
                    if(null != activeKeyId)
                    {
                        KeyIdentifier keyId = cert.getSubjectKeyId();
                        certCandidates.put(keyId, cert);
                        // The private key goes with its certificate only when it is in the
                        // snapshot.
                        if(privateKeyIds.contains(keyId))
                        {
                            priKeyCandidates.add(keyId);
                        }
                        if(DebugHelper.debugging())
                        {
                            DebugHelper.println(String.format("%s certificate marked for deletion due to its expiration. %s",
                                    methodName, X509CertHelper.getCertNamesSerialKeyIdValidityText(cert)));
                        }
                    }
                    else if(DebugHelper.debugging())
                    {
                        DebugHelper.println(String.format("%sno active key, no purging.", methodName));
                    }
                }
            }

            // Each failure replaces the previous one, so only the last is reported; the loops keep
            // going after a failure.
            CCX509KeyContainerException lastMediaException = null;
            for(KeyIdentifier keyId : priKeyCandidates)
            {
                if(DebugHelper.debugging())
                    DebugHelper.println(methodName + "Deleting private key with id=" + keyId);
                try
                {
                    removePrivateKey(keyId);
                }
                catch(CCX509KeyContainerException e)
                {
                    if(DebugHelper.debugging())
                    {
                        DebugHelper.println(methodName + "Failed to delete private key: " + e.getLocalizedMessage());
                        DebugHelper.println(e);
                    }
                    lastMediaException = e;
                }
            }
            for(CCX509Certificate cert : certCandidates.values())
            {
                KeyIdentifier keyId = cert.getSubjectKeyId();
                if(DebugHelper.debugging())
                    DebugHelper.println(methodName + "Deleting certificate with id=" + keyId);
                try
                {
                    // Re-enters the write lock, removes the certificate from memory and media, and
                    // clears both caches each time.
                    removeCertificate(keyId);
                }
                catch(CCX509KeyContainerException e)
                {
                    DebugHelper.println(methodName + "Failed to delete certificate keyId=" + keyId.toString() + ": " + e.getLocalizedMessage());
                    DebugHelper.println(e);
                    lastMediaException = e;
                }
            }
            for(CertificateRequestContainer request : requestCandidates.values())
            {
                KeyIdentifier keyId = request.getSubjectKeyId();
                if(DebugHelper.debugging())
                    DebugHelper.println(methodName + "Deleting certificate request with id=" + keyId);
                // Not wrapped in try, so any exception it throws ends the purge before the flush.
                removeCertificationRequest(keyId, false);
            }
            try
            {
                // A flush failure is rethrown at once and takes precedence over any earlier
                // deletion failure.
                flush(false);
            }
            catch(CCX509KeyContainerException e)
            {
                DebugHelper.println(methodName + "Error writing container to media: " + e.getLocalizedMessage());
                DebugHelper.println(e);
                throw e;
            }
            // Deletion failures surface only after a successful flush, wrapping the last one
            // recorded.
            if(null != lastMediaException)
                throw new CCX509ActiveMediaAccessException("Помилка при видаленні ключової інформації.", lastMediaException);
        }
        finally
        {
            // Released even when the purge throws.
            rwLock.writeLock().unlock();
            DebugHelper.println(methodName + "Done.");
        }
    }
}
