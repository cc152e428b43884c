package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x500.X500Name;

/**
 * Uses one or more ICertStore implementations for retrieving party certificates
 * to perform certificate chain validation.
 */
public class CCX509CertificateStorage implements ICertStore {

	// Cache instance provided by the factory according to the configuration
	private static CertificateCache globalCertificateCache = null;
	private CertificateCache certificateCache;

	/**
	 * Every lookup and addition in this class goes through the cache returned here. The
	 * constructor sets the flag to false, so this is the cache built by the factory, which is the
	 * shared global cache when the configuration selects it.
	 */
	public CertificateCache getCertCache() {
		if (useGlobalCertificateCache) {
			return globalCertificateCache;
		} else {
			return certificateCache;			
		}
	}
	
	/**
	 * Guarded by certProvidersLock. Searches hold the read lock while iterating, and changes to
	 * the list hold the write lock.
	 */
	private ArrayList<ICertStore> certProviders = new ArrayList<ICertStore>();
	private ReentrantReadWriteLock certProvidersLock;
	
	/**
	 * Also the lower bound for the maximum capacity passed to the constructor.
	 */
	public static final int initialCapacity = 100;

	private final boolean useGlobalCertificateCache;
	
	public CertificateCache getCache() {
		return getCertCache();
	}

	/**
	 * Retrieves a list of certificates using the given certificate subject
	 *   attribute and valid at the point in time identified by 'date'. The list of certificates may
	 *   be empty.
	 * @param subject Certificate subject attribute
	 * @param date Point in time at which the certificates must be valid
	 * @return List of valid certificates, may be empty
	 * @throws CCX509CertificateLoadException
	 */
	public CCX509Certificate[] get_certificate( X500Name subject, Date date ) throws CCX509CertificateLoadException {
		HashSet<CCX509Certificate> allFound = new HashSet<CCX509Certificate>();

		CertificateSelector selector = new CertificateSelector();
		selector.setCertificateValid(date);
		selector.setSubject(subject);

		CertificateCache cache = getCertCache();

		// The cache is searched first. Unlike getCertificates, every provider is then queried with
		// no early stop, and a provider exception propagates to the caller. Provider results are
		// added to the non-fixed part of the cache, so later calls can find them there.
		Collection<? extends CCX509Certificate> certList = cache.get(selector);
		allFound.addAll(certList);

		// try cert providers
		certProvidersLock.readLock().lock();
		try {
			Iterator<ICertStore> provs = certProviders.iterator();
			while ( provs.hasNext() ) {
				ICertStore store = provs.next();
				// retrieve certificates from current storage
				certList = store.getCertificates(selector);
				
				if (!certList.isEmpty()) {
					cache.addAll(certList, false);
					allFound.addAll(certList);
				}
			}
		} finally {
			certProvidersLock.readLock().unlock();
		}

		// The array order follows HashSet iteration, not provider order. Duplicates are merged
		// only as far as CCX509Certificate equality defines them.
		return allFound.toArray( new CCX509Certificate[allFound.size()] );
	}

	/**
	 * Constructs a new in-memory certificate cache.
	 * 
	 * The maximum number of certificates that can be loaded into the cache
	 *   is taken from the configuration.
	 * @param config	Configuration object.
	 */
	public CCX509CertificateStorage(CCX509Config config) {
		this(config, config.getCertCacheLimit());
	}
	
	/**
	 * Constructs a new in-memory certificate cache.
	 * 
	 * Maximum number of certificates that can be loaded into the cache is
	 *   passed in as an argument.
	 * @param config	Configuration object.
	 * @param maximumCapacity	Maximum number of certificates that can be loaded into this cache.
	 */
	public CCX509CertificateStorage(CCX509Config config, int maximumCapacity) {
		// A limit below the floor is raised to it. For example, a configured limit of 20 becomes
		// 100.
		if ( maximumCapacity < initialCapacity ) {
			maximumCapacity = initialCapacity;
		}

		// If this returns the shared global cache, the capacities used are those of whichever
		// storage created it first, and maximumCapacity here is ignored.
		certificateCache = CertificateCacheFactory.getInstance(
			config,
			initialCapacity,
			maximumCapacity);
		useGlobalCertificateCache = false;
		certProvidersLock = new ReentrantReadWriteLock();
	}
	
	/**
	 * Adds a certificate provider to this storage.
	 * Multiple providers can be added. They are searched sequentially,
	 *   one at a time, in the order of the list.
	 * 
	 * Adds this provider to the end of the list.
	 * 
	 * @param provider Certificate store to add
	 */
	public synchronized void addProvider(ICertStore provider) {
		// The write lock waits until no search holds the read lock, so a search never sees the
		// list change halfway through.
		certProvidersLock.writeLock().lock();
		try {
			certProviders.add(provider);
		} finally {
			certProvidersLock.writeLock().unlock();
		}
	}
	
	/**
	 * Adds a certificate provider to the beginning of the list.
	 * 
	 * @param provider Certificate store to add
	 */
	public synchronized void add_at_head(ICertStore provider) {
		// Order matters for very specific selectors, which stop at the first provider that returns
		// anything, so a provider added at the head wins.
		certProvidersLock.writeLock().lock();
		try {
			certProviders.add(0, provider);
		} finally {
			certProvidersLock.writeLock().unlock();
		}
	}
	
	/**
	 * Retrieves a certificate with the given subject key identifier
	 *   extension attribute.
	 * @param subjectKeyID Certificate subject key identifier
	 * @return Certificate with the given subject key identifier
	 * @throws CCX509CertificateLoadException
	 * @throws CCX509CertificateNotFoundException
	 */
	public CCX509Certificate getCertificate(KeyIdentifier subjectKeyID) throws CCX509CertificateLoadException, CCX509CertificateNotFoundException {
		CertificateSelector selector = new CertificateSelector();
		selector.setSubjectKeyId(subjectKeyID);
		
		// An empty result becomes CCX509CertificateNotFoundException. A load exception propagates
		// only when no source returned a certificate. If several certificates match, which one is
		// returned is unspecified.
		Set<? extends CCX509Certificate> foundCerts = getCertificates(selector);
		if ( foundCerts.isEmpty() ) {
			throw new CCX509CertificateNotFoundException("Сертифікат не знайдено. subjectKeyID=" + subjectKeyID.toString());
		}
		
		return foundCerts.iterator().next();
	}

	/**
	 * Retrieves a certificate path starting with the certificate with
	 *   the given subject key identifier extension attribute and ending
	 *   with a self-signed certificate.
	 * @param subjectKeyID Certificate subject key identifier
	 * @return Certificate path starting with certificate with the given subject key
	 *   identifier and ending with root certificate in this path,
	 * @throws CCX509CertificateLoadException
	 * @throws CCX509CertificateNotFoundException
	 */
	public CCX509Certificate[] getCertificatePath(KeyIdentifier subjectKeyID) throws CCX509CertificateLoadException, CCX509CertificateNotFoundException {
		ArrayList<CCX509Certificate> list = new ArrayList<CCX509Certificate>();
		KeyIdentifier keyID = subjectKeyID;
		CCX509Certificate cert = getCertificate(keyID);
		list.add(cert);

		// The body runs at least once, so even a self-signed starting certificate is followed by
		// another entry. A missing issuer surfaces as an exception from getIssuerCertificate
		// rather than a shorter path.
		do {
			cert = getIssuerCertificate(cert);
			list.add(cert);
		} while ( !cert.getCertificate().isSelfSigned() );

		CCX509Certificate[] certificates = new CCX509Certificate[list.size()];
		certificates = list.toArray(certificates);
		return certificates;
	}

	/**
	 * Get all certificates found at the given URL as a single P7C file.
	 * @param urlStr	Where certificate(s) can be obtained
	 * @return	List of certificate found at the given URL.
	 */
	public static Collection<CCX509Certificate> retrieveIssuerCertificates(String urlStr) {
		// Never throws for a bad URL, an I/O error or bad content. Each failure is logged and an
		// empty or partial list is returned. Unparsable entries are skipped and the remaining ones
		// are kept.
		ArrayList<CCX509Certificate> certList = new ArrayList<CCX509Certificate>();

		try {
			DebugHelper.println("Retrieving certificates from issuer, URL=" + urlStr);
			URL url = new URL(urlStr);
			try {
				InputStream is = url.openStream();
				ASN1InputStream ais = null;
				DERObject obj;
				// Only the first ASN.1 object is read. Both streams are closed before parsing, so
				// the connection is not held while certificates are decoded.
				try {
					ais = new ASN1InputStream(is);
					obj = ais.readObject();
				} finally {
					if (null != ais) {
						ais.close();
					}
					is.close();
				}

				try {
					ContentInfo content = ContentInfo.getInstance(obj);
					// Only CMS signedData is accepted, as in a .p7c bundle. Its certificates field
					// is optional, so certSet can be null.
					if (content.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
						DEREncodable contentData = content.getContent();
						if (null != contentData) {
							SignedData signedData = SignedData.getInstance(contentData);

							ASN1Set certSet = signedData.getCertificates();
							if (certSet != null) {
								Enumeration<DEREncodable> en = certSet.getObjects();
								while (en.hasMoreElements()) {
									DEREncodable certObj = en.nextElement();
									try {
										CCX509Certificate cert = CCX509Certificate.getInstance(certObj);
										certList.add(cert);
									} catch (CertificateParsingException | IllegalArgumentException e) {
										DebugHelper.println("Invalid certificate format: " + e.getLocalizedMessage());
									}
								}
							}
						}
					} else {
						DebugHelper.println("Invalid p7c content type, expected 'signedData'.");
					}
				} catch ( IllegalArgumentException e ) {
					DebugHelper.println("Invalid format of issuer certificate list.");
					DebugHelper.println(e);
				}
			} catch (IOException e) {
				DebugHelper.println("Error opening connection to issuer, URL=" + urlStr);
				DebugHelper.println(e);
			}
		} catch (MalformedURLException e) {
			DebugHelper.println("Invalid issuer URL: " + urlStr);
			DebugHelper.println(e);
		}

		return certList;
	}

	/**
	 * Issuer URLs are tried in order, and the first one that yields at least one certificate wins,
	 * so later URLs are never contacted. Returns an empty list when there are no URLs or none
	 * yields a certificate.
	 */
	public static Collection<CCX509Certificate> retrieveIssuerCertificates(CCX509Certificate subjectCert) {
		Collection<String> issuerUrls = subjectCert.getCertificate().getIssuerCertificateUrls();
		for (Iterator<String> it = issuerUrls.iterator(); it.hasNext();) {
			String url = it.next();

			Collection<CCX509Certificate> certList = retrieveIssuerCertificates(url);
			if (! certList.isEmpty()) {
				return certList;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Retrieves an issuer certificate for the given subject certificate.
	 * @param subjectCert Subject certificate
	 * @return The first issuer certificate found for the given subject certificate,
	 *		or the same certificate in case it is a root certificate.
	 * @throws CCX509CertificateLoadException
	 * @throws CCX509CertificateNotFoundException
	 */
	public CCX509Certificate getIssuerCertificate(CCX509Certificate subjectCert) throws CCX509CertificateLoadException, CCX509CertificateNotFoundException {
		// A root certificate is treated as its own issuer.
		if ( subjectCert.isRoot() ) {
			return subjectCert;
		} else {
			KeyIdentifier issuerKeyId = new KeyIdentifier(subjectCert.getIssuerKeyID());

			// Only a load exception triggers the download. CCX509CertificateNotFoundException from
			// getCertificate propagates directly without contacting issuer URLs.
			try {
				CCX509Certificate issuerCert = getCertificate(issuerKeyId);
				return issuerCert;
			} catch (CCX509CertificateLoadException e) {
				/*
				 * Try to download the issuer certificates from the issuer URLs of the subject certificate.
				 */
				Collection<CCX509Certificate> issuerCertList = retrieveIssuerCertificates(subjectCert);
				for (Iterator<CCX509Certificate> it = issuerCertList.iterator(); it.hasNext();) {
					CCX509Certificate cert = it.next();
					// Downloaded certificates are cached first so that the retry below, which
					// searches the cache before the providers, can find them.
					addToCache(cert, false);
				}

				try {
					CCX509Certificate issuerCert = getCertificate(issuerKeyId);
					return issuerCert;
				} catch (CCX509CertificateLoadException e1) {
					throw new CCX509CertificateNotFoundException("Не знайдено сертифікат засвідчувального центру. issuerKeyId=" + issuerKeyId.toString(), e1);
				}
			}
		}
	}

	@Override
	public void close() {
		// Providers are closed under the write lock so that no search is iterating them meanwhile.
		// The list is emptied, and new providers can still be added afterwards.
		certProvidersLock.writeLock().lock();
		try {
			Iterator<ICertStore> provs = certProviders.iterator();
			while ( provs.hasNext() ) {
				ICertStore store = provs.next();
				store.close();
			}
			certProviders.clear();
		} finally {
			certProvidersLock.writeLock().unlock();
		}

		// Runs after the providers are closed. A shared global cache is never emptied here,
		// because its clear() ignores the call.
		clearCertificateCache();
	}

	private void clearCertificateCache() {
		/*
		 * Clear the local cache only (not the global cache)
		 */
		if ( ! useGlobalCertificateCache ) {
			CertificateCache cache = getCertCache();
			cache.clear();
		}
	}
	
	/**
	 * The monitor serializes these additions only. Searches write provider results to the cache
	 * without holding it.
	 */
	public synchronized void addToCache(CCX509Certificate cert, boolean putInFixedCache) {
		CertificateCache cache = getCertCache();
		cache.add(cert, putInFixedCache);
	}

	public synchronized void addToCache(Collection<? extends CCX509Certificate> certList, boolean putInFixedCache) {
		CertificateCache cache = getCertCache();
		cache.addAll(certList, putInFixedCache);
	}
	

	/**
	 * Searches the cache and all certificate providers using the default options.
	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) 
		throws CCX509CertificateLoadException, IllegalArgumentException {
		CertificateStorageGetCertificateOptions options = CertificateStorageGetCertificateOptions.getDefault();
		return getCertificates(selector, options);
	}			

	public Set<? extends CCX509Certificate> getCertificates(
			CertificateSelector selector, CertificateStorageGetCertificateOptions options)
		throws CCX509CertificateLoadException, IllegalArgumentException
		{

		/*
		 * If the selector's criteria are very specific,
		 *   stop at the first source that returns any certificates
		 */
		boolean criteriaAreVerySpecific = selector.getCriteriaAreVerySpecific();

		/*
		 * Remember any exceptions that were thrown by the certificate providers.
		 *
		 * If there are any found certificates then exception is NOT thrown,
		 *   otherwise the last exception is thrown.
		 */
		ArrayList<CCX509CertificateLoadException> exceptions = null;
		
		CertificateCache cache = getCertCache();
		/*
		 * allFound is the return value for this method
		 */
		HashSet<CCX509Certificate> allFound = new HashSet<CCX509Certificate>();

		Collection<? extends CCX509Certificate> certList;

		// attempt to find cached certificates
		if ( ! options.getNoCache() ) {
			// The noCache option skips only reading the cache. Provider results are still written
			// to it below.
			certList = cache.get(selector);
		} else {
			certList = Collections.emptySet();
		}

		// With a very specific selector, a cache hit means no provider is queried, even if a
		// provider holds other matches.
		allFound.addAll(certList);
		
		/*
		 * If nothing was cached or the criteria are not very specific,
		 *   then search through all providers.
		 */
		if ( certList.isEmpty() || !criteriaAreVerySpecific ) {
			// try cert providers
			certProvidersLock.readLock().lock();
			try {
				Iterator<ICertStore> provs = certProviders.iterator();
				while ( provs.hasNext() ) {
					ICertStore store = provs.next();
					
					/*
					 * If options present exclude some stores from search
					 */
					boolean skipThisProvider = false;
					// Excludes KeyMediaProvider instances, including subclasses, while other
					// providers are still searched.
					if ( options.getSkipKeyMedia() ) {
						if ( store instanceof KeyMediaProvider ) {
							skipThisProvider = true;
						}
					}
					
					if (! skipThisProvider) {
						try {
							// retrieve certificates from current storage
							certList = store.getCertificates(selector);
							
							if (!certList.isEmpty()) {
								cache.addAll(certList, false);
								allFound.addAll(certList);
								// Results from earlier providers are kept and later providers are
								// skipped. Exceptions from earlier providers are then dropped,
								// because allFound is not empty.
								if ( criteriaAreVerySpecific ) {
									break;
								}
							}
						} catch (CCX509CertificateLoadException e) {
							// A failing provider does not stop the search, and later providers are
							// still tried.
							if ( null == exceptions ) {
								exceptions = new ArrayList<CCX509CertificateLoadException>();
							}
							exceptions.add(e);
							
							if (DebugHelper.debugging()) {
								DebugHelper.println("Got an exception while searching cert store: " + store.getClass().getName());
								DebugHelper.println(e);
							}
						}
					}
				}
			} finally {
				certProvidersLock.readLock().unlock();
			}
		}
		
		/*
		 * If exceptions occurred and no certificates were found, then re-throw the last exception
		 *   from the list
		 */
		if ( allFound.isEmpty() ) {
			// Only the last exception is thrown and earlier ones are discarded. With no
			// exceptions, an empty result is returned as an empty set.
			if ( exceptions != null && ! exceptions.isEmpty() ) {
				throw exceptions.get(exceptions.size() - 1);
			}
		}
		
		return allFound;
	}


	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
		ArrayList<KeyIdentifier> found_certs = new ArrayList<KeyIdentifier>();

		// Adds at most one ID, taken from the found certificate itself rather than from the
		// selector bytes. In the other branch only LDAP stores contribute, the cache is not
		// consulted, and duplicate IDs across stores are kept.
		if ( sel.isSearchBySubjectKeyID() ) {
			KeyIdentifier keyId = new KeyIdentifier(sel.getAttrBinaryValue());
			CertificateSelector selector = new CertificateSelector(keyId);
			Set<? extends CCX509Certificate> found = getCertificates(selector);
			CCX509Certificate cert = found.isEmpty()
					? null
					: found.iterator().next();

			if ( null != cert ) {
				KeyIdentifier skid = new KeyIdentifier(cert.getSubjectKeyID());
				found_certs.add(skid);
			}
		} else {
			certProvidersLock.readLock().lock();
			try {
				Iterator<ICertStore> provs = certProviders.iterator();
				while ( provs.hasNext() ) {
					ICertStore provider = provs.next();

					Collection<KeyIdentifier> certIDList = null;
					if ( provider instanceof LDAPCertStore ) {
						LDAPCertStore ldapStore = (LDAPCertStore) provider;
						certIDList = ldapStore.findActiveCertificateIDs(sel);
					} else if ( provider instanceof ProxiedLdapCertStore ) {
						ProxiedLdapCertStore ldapStore = (ProxiedLdapCertStore) provider;
						certIDList = ldapStore.findActiveCertificateIDs(sel);
					}
					
					if ( null != certIDList ) {
						Iterator<KeyIdentifier> enID = certIDList.iterator();
						while ( enID.hasNext() ) {
							KeyIdentifier subjectKeyID = enID.next();
							found_certs.add(subjectKeyID);
						}
					}
				}
			} finally {
				certProvidersLock.readLock().unlock();
			}
		}
		
		return found_certs;
	}

	public CCX509Certificate[] loadActiveCertificates(CCX509CertificateSelector sel) throws CCX509CertificateLoadException, CCX509CertificateNotFoundException {
		ArrayList<CCX509Certificate> found_certificates = new ArrayList<CCX509Certificate>();

		Collection<KeyIdentifier> found_key_ids = findActiveCertificateIDs(sel);
		for ( Iterator<KeyIdentifier> it = found_key_ids.iterator(); it.hasNext(); ) {
			KeyIdentifier skid = it.next();
			// Throws if any single ID cannot be resolved, so one stale ID fails the whole call.
			CCX509Certificate cert = getCertificate(skid);

			if (null != cert) {
				found_certificates.add(cert);
			}
		}

		// An empty ID list also ends here with CCX509CertificateNotFoundException rather than an
		// empty array.
		if ( found_certificates.isEmpty() ) {
			throw new CCX509CertificateNotFoundException("Не знайдено жодного сертифікату.");
		}

		CCX509Certificate[] certificates = new CCX509Certificate[found_certificates.size()];
		certificates = found_certificates.toArray(certificates);
		return certificates;
	}

}
