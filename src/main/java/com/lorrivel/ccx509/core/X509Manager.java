/*
 * Coordinates a key media, a certificate manager, a set of trusted anchors and the TSA and OCSP
 * providers for one user's X.509 keys. Path builders, validators and revocation checkers are
 * created on demand from the shared store, media and anchors. Key renewal runs in two phases.
 * First, generateNewKey makes a key pair and stores a certification request signed by the current
 * active key. Later, activatePendingKeys pulls issued certificates from the store or a configured
 * server, validates their paths, activates them, purges temporary start keys and flushes the
 * media. Revocation requests and timestamp tokens are also built here.
 */
package com.lorrivel.ccx509.core;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.AddCertificateOptions;
import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateExpiredException;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateNotYetValidException;
import com.lorrivel.ccx509.CCX509CertificateRevokedException;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509CreateCertRequestException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.CertificateRevocationRequestFormat;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.core.ascm.AscmProvider;
import com.lorrivel.ccx509.core.ascm.MediaOrigin;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateManager;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateStorageGetCertificateOptions;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ocsp.OcspProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10Generator;
import com.lorrivel.ccx509.core.pkcs.pkcs7.CipherProprietaryPKCS7Signer;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationChecker;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathVerifier;
import com.lorrivel.ccx509.core.pkix.X509KeyUsage;
import com.lorrivel.ccx509.core.pkix.cmp.IITCMPCertRequestor;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TsaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.Utils;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.cmp.PKIFreeText;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

import ua.lorrivel.scm.ScmMediaType;

/**
 * generateNewKey is the only synchronized method; the others share the media, store and anchors
 * without locking.
 */
public class X509Manager {

	/**
	 * Obtained once in the constructor from the config and proxy; every timestamp request in this
	 * class is sent through it by createTimestamp(options, tsRequest).
	 */
	private final TsaProvider tsaProvider;
	/**
	 * Handed to each revocation checker made by getRevocationChecker and exposed through
	 * getOcspProvider.
	 */
	private OcspProvider ocspProvider;
	/**
	 * Set to null by close; getPrivateKeys and selectPrivateKey return quietly when it is null,
	 * and getActiveKeyCert and createTimestamp(options, data) test it as well.
	 */
	private KeyMediaProvider keyMediaProvider;
	/**
	 * Holds the certificate store that path builders search and that addCertificate fills; set to
	 * null by close after its own close.
	 */
	private CCX509CertificateManager certMgr;
	private final CCX509Config config;
	/**
	 * One anchor manager per X509Manager, passed to every path builder and verifier created here,
	 * so they all end chains at the same anchors.
	 */
	private TrustedAnchorMgr trustedAnchors;

	/**
	 * Keeps the given media and certificate manager, obtains the TSA and OCSP providers for this
	 * config and proxy, and creates a new TrustedAnchorMgr.
	 */
	public X509Manager(CCX509Config config, KeyMediaProvider keyMediaProvider, CCX509CertificateManager certMgr, CCX509Proxy proxy) throws CCX509ConfigException {
		this.keyMediaProvider = keyMediaProvider;
		this.certMgr = certMgr;
		this.config = config;
		this.tsaProvider = TsaProvider.getInstance(config, proxy);
		this.ocspProvider = OcspProvider.getInstance(config, proxy);
		trustedAnchors = new TrustedAnchorMgr();

	}

	public boolean isTrustedCert(CCX509Certificate cert) {

		// Delegates to the same anchor manager that getCertPathBuilder and getCertPathVerifier
		// hand out.
		return trustedAnchors.isTrustedCert(cert);
	}

	public TrustedAnchorMgr getTrustedAnchorMgr() {
		return trustedAnchors;
	}

	public CCX509Config getConfig() {
		return config;
	}

	public KeyMediaProvider getKeyMedia() {
		return keyMediaProvider;
	}

	public CCX509CertificateManager getCertManager() {
		return certMgr;
	}

	/**
	 * Returns a fresh builder on each call. It searches the certificate store and the key media,
	 * has certificate caching enabled, follows issuer URLs when the config asks for it, and stops
	 * at the shared trusted anchors.
	 */
	public CertificationPathBuilder getCertPathBuilder() {

		final CertificationPathBuilderParameters buildParams = new CertificationPathBuilderParameters();
		buildParams.setKeyMedia(getKeyMedia());
		buildParams.setCertStore(certMgr.getCertStore());
		buildParams.setEnableCertificateCaching(true);
		buildParams.setUseIssuerCertUrl(config.getUseIssuerInfoAccess());
		buildParams.setTrustedAnchors(trustedAnchors);
		return new CertificationPathBuilder(certMgr.getCertStore(), buildParams);
	}

	public CertificationPathVerifier getCertPathVerifier() {
		// A new verifier per call, bound to the current media and the shared anchors.
		return new CertificationPathVerifier(keyMediaProvider, trustedAnchors);
	}

	/**
	 * Revocation checking is skipped for SIGN_CREATE, KEY_AGREEMENT and OCSP, and done for every
	 * other purpose, including ANY and CERT_REQUEST_SIGN as used in this class. For example,
	 * getCertPathValidator(ValidFor.ANY) gives skipRevocationCheck=false, while OCSP gives true.
	 */
	public CertificationPathValidator getCertPathValidator(CertificationPathValidator.ValidFor op) {

		boolean skipRevocationCheck;
		switch (op) {
			case SIGN_CREATE:
			case KEY_AGREEMENT:
				skipRevocationCheck = true;
				break;
			case OCSP:
				// skip revocation check
				skipRevocationCheck = true;
				break;
			default:
				skipRevocationCheck = false;
				break;
		}

		final CertificateRevocationCheckerParameters revParams = new CertificateRevocationCheckerParameters();

		// Set the same way as in getDefaultRevocationCheckerParameters; keep the two in step if
		// the option changes.
		revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);

		final CertificationPathValidatorParameters params = new CertificationPathValidatorParameters(skipRevocationCheck, revParams);

		return new CertificationPathValidator(this, params);
	}

	/**
	 * A new parameter object on every call, so a caller may change it without affecting other
	 * checkers.
	 */
	public CertificateRevocationCheckerParameters getDefaultRevocationCheckerParameters() {
		final CertificateRevocationCheckerParameters revParams = new CertificateRevocationCheckerParameters();
		revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
		return revParams;

	}

	/**
	 * Each checker is built with this manager and the shared OCSP provider.
	 */
	public CertificateRevocationChecker getRevocationChecker(CertificateRevocationCheckerParameters revParams) {
		return new CertificateRevocationChecker(this, ocspProvider, revParams);
	}

	/**
	 * Uses the ONLY_END_ENTITY defaults; revokeCertificate relies on this form.
	 */
	public CertificateRevocationChecker getRevocationChecker() {
		final CertificateRevocationCheckerParameters revParams = getDefaultRevocationCheckerParameters();

		return getRevocationChecker(revParams);
	}

	/**
	 * Closes the certificate manager before the media, then drops both references. Afterwards
	 * getKeyMedia and getCertManager return null.
	 */
	public void close() {

		certMgr.close();

		keyMediaProvider.close();

		keyMediaProvider = null;

		certMgr = null;
	}

	/**
	 * Visits every private key whose media certificate is not valid now and searches the store for
	 * a certificate with the same key id. Only the first hit from the returned set is examined. If
	 * it is valid now, it replaces the old certificate on the media. The result maps key id to
	 * replacement in scan order; load or update failures are logged and that key is skipped.
	 */
	private Map<KeyIdentifier, CCX509Certificate> tryToRenewOutdatedCertificates() {
		String methodName = "tryToRenewOutdatedCertificates: ";
		Map<KeyIdentifier, CCX509Certificate> replacedCertificates = new LinkedHashMap<>();
		Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds();
		for (KeyIdentifier privateKeyId : privateKeyIds) {

			CCX509Certificate privateKeyCert = keyMediaProvider.getCertificate(privateKeyId);
			if (null != privateKeyCert && !privateKeyCert.isValidNow()) {

				CertificateSelector sel = new CertificateSelector(privateKeyId);
				CertificateStorageGetCertificateOptions options = new CertificateStorageGetCertificateOptions(true, true);

				CCX509CertificateManager certMgr = getCertManager();
				try {
					Set<? extends CCX509Certificate> foundCerts = certMgr.getCertStore().getCertificates(sel, options);
					if (!foundCerts.isEmpty()) {
						final CCX509Certificate foundCert = foundCerts.iterator().next();
						if (foundCert.isValidNow()) {
							try {
								//call media to update
								keyMediaProvider.removeCertificate(privateKeyId);
								keyMediaProvider.activateKey(foundCert);
								// Recorded only after both media calls succeed, so a failed update
								// leaves the key out of the returned map.
								replacedCertificates.put(privateKeyId, foundCert);

								if (DebugHelper.debugging()) {
									DebugHelper.println(String.format(methodName + "found reissued certificate for keyId=%s\n%s", privateKeyId.toString(), X509CertHelper.getCertNamesSerialKeyIdValidityText(foundCert)));
								}

							} catch (Exception e) {
								if (DebugHelper.debugging()) {
									DebugHelper.println("tryToRenewOutdatedCertificates: error updating certificate: " + e.getLocalizedMessage());
									DebugHelper.println(e);
								}

							}
						}
					}
				} catch (CCX509CertificateLoadException e) {
					if (DebugHelper.debugging()) {
						DebugHelper.println(String.format("tryToRenewOutdatedCertificates: error loading certificate for keyId %s: %s", privateKeyId.toString(), e.getLocalizedMessage()));
						DebugHelper.println(e);
					}
				}

			}
		}

		return replacedCertificates;
	}

	/**
	 * Three sources are tried in order: pending request containers, a plain store lookup for
	 * pending keys when the media holds no requests, and finally the configured CMP or list URL.
	 * The returned map holds the certificates activated or added from all three sources.
	 */
	public Map<KeyIdentifier, CCX509Certificate> tryToFindNewCertificates() {
		final String methodName = "X509Manager:tryToFindNewCertificates: ";
		DebugHelper.println("Trying to load certificates for pending keys.");
		Map<KeyIdentifier, CCX509Certificate> addedCertificates = new HashMap<>();

		Collection<CertificateRequestContainer> requestContainersUnsorted = keyMediaProvider.getCertificationRequests();
		ArrayList<CertificateRequestContainer> requestContainers = new ArrayList<>();
		ArrayList<CertificateRequestContainer> requestContainersOther = new ArrayList<>();
		// Signature requests move to the front and the rest follow in their original order; for
		// example, [agreement A, signature S, agreement B] becomes [S, A, B].
		for (CertificateRequestContainer reqCont : requestContainersUnsorted) {
			if (reqCont.getKeyType() == KeyType.SIGNATURE) {
				requestContainers.add(reqCont);
			} else {
				requestContainersOther.add(reqCont);
			}
		}
		requestContainers.addAll(requestContainersOther);

		Iterator<CertificateRequestContainer> itContainers = requestContainers.iterator();
		//iterate over pending certification requests, signature keys first
		LinkedHashSet<CCX509Certificate> addedCaCerts = new LinkedHashSet<>();
		if (DebugHelper.debugging()) {
			DebugHelper.println(String.format("Pending certificate request count: %d", requestContainers.size()));
		}
		while (itContainers.hasNext()) {

			//cert->pathfinder->pathvalidator, only then the certificate is added to container
			CertificateRequestContainer requestContainer = itContainers.next();
			KeyIdentifier requestKeyId = requestContainer.getSubjectKeyId();

			CCX509Certificate cert = keyMediaProvider.getCertificate(requestKeyId);

			// Activation is needed when getCertificate or getMediaCertificate returns null for the
			// request's key id. When both return a certificate, the request is treated as served
			// and its container is removed in the else branch.
			boolean keyNeedsActivation = false;
			if (null == cert) {
				keyNeedsActivation = true;
			} else {
				CCX509Certificate certOnMedia = keyMediaProvider.getMediaCertificate(requestKeyId);
				if (null == certOnMedia) {
					keyNeedsActivation = true;
				}
			}
			if (DebugHelper.debugging()) {
				DebugHelper.println(String.format("Pending key type=%s id=%s", requestContainer.getKeyType(), requestKeyId.toString()));
				DebugHelper.println(String.format("Pending key has cert: %s", cert == null ? "no" : "yes"));
				if (cert != null) {
					DebugHelper.println(String.format("Pending key cert notBefore: %s", X509CertHelper.getCertDateText(cert.getNotBefore())));
				}
				DebugHelper.println(String.format("Activation required: %s", keyNeedsActivation));
			}

			//activation is required if the key has no certificate on media
			if (keyNeedsActivation) {
				try {

					CertificateSelector selector = new CertificateSelector(requestKeyId);
					CertificationPathBuilder pathBuilder = getCertPathBuilder();
					// buildPath and validate throw CCX509Exception when no valid path is found;
					// the catch below logs it and the request container stays on the media for a
					// later attempt.
					CertificationPath certPath = pathBuilder.buildPath(selector);
					CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
					CertificationPathValidator certPathValidator = getCertPathValidator(op);
					certPathValidator.validate(op, certPath);
					cert = certPath.getUserCert();

					// Only keys that activateKey reports as activated are returned, and only their
					// paths contribute CA certificates.
					if (keyMediaProvider.activateKey(cert)) {
						addedCertificates.put(requestKeyId, cert);
						List<? extends CCX509Certificate> caList = certPath.getCACertList();
						// The set keeps each CA certificate once even when several paths share it,
						// in first-seen order.
						addedCaCerts.addAll(caList);
						if (DebugHelper.debugging()) {
							DebugHelper.println("******* The following pending key certificate has been added to container. ******");
							DebugHelper.println("Issuer: " + cert.getIssuerX500Principal());
							DebugHelper.println("Serial: " + cert.getCertificate().getSerialNumber().toString());
							DebugHelper.println("KeyId:  " + requestKeyId);

						}
					}

				} catch (CCX509Exception e) {
					DebugHelper.println(e);
				}
			} else {

				try {
					//delete request container
					keyMediaProvider.removeCertificationRequest(requestKeyId, false);
				} catch (CCX509Exception e) {
					DebugHelper.println(String.format(methodName + "error deleting request container keyId=%s: %s", requestKeyId, e.getLocalizedMessage()));
					DebugHelper.println(e);
				}

			}

		}
		DebugHelper.println("Adding CA certificates: " + addedCaCerts.size());
		// CA certificates are stored with true as the second argument, unlike the user
		// certificates stored later with false. Because the loop sits inside the try, a failure on
		// one CA stops the rest from being added.
		try {
			for (CCX509Certificate caCert : addedCaCerts) {
				keyMediaProvider.addCertificate(caCert, true);
			}

		} catch (CCX509Exception e) {
			DebugHelper.println(e);

		}

		HashSet<KeyIdentifier> pendingKeyIdList = new HashSet<>(keyMediaProvider.getPendingKeyIds());
		// Runs only when the media reported no request containers at all. Pending keys are then
		// matched by key id through the path builder's loadCertificate.
		if (!pendingKeyIdList.isEmpty() && requestContainers.isEmpty()) {
			//media lacks cert requests: try to load certificates for pending key ids
			CertificationPathBuilder certPathBuilder = getCertPathBuilder();

			DebugHelper.trace("There are pending private keys and media does not have cert requests. Will try find certificates and activate them.");
			for (KeyIdentifier pendingKeyId : pendingKeyIdList) {
				CertificateSelector sel;
				DebugHelper.trace("Looking for a certificate for the key Id=" + pendingKeyId);
				sel = new CertificateSelector(pendingKeyId);
				try {

					CCX509Certificate cert = certPathBuilder.loadCertificate(sel);
					if (cert != null) {
						DebugHelper.trace(String.format("Found certificate: %s", cert.toString()));
						if (keyMediaProvider.activateKey(cert)) {
							addedCertificates.put(pendingKeyId, cert);
						}
						DebugHelper.trace("Key have been activated.");
					} else {
						DebugHelper.trace("Certificate not found.");
					}
				} catch (Exception e) {
					// Any exception, checked or not, is logged here so that one failing key does
					// not stop the loop over the others.
					DebugHelper.trace(String.format("Error loading Certificate: %s", e.getLocalizedMessage()));
					DebugHelper.println(e);
				}
			}

		}

		//try to find certificate via CMP server
		String cmpServerUrl = config.getCmpServerUrl();
		if (null != cmpServerUrl) {
			// fetch all pending key ids
			HashSet<KeyIdentifier> cmpPendingKeyIds = new HashSet<>(keyMediaProvider.getPendingKeyIds());
			if (DebugHelper.debugging()) {
				DebugHelper.println("Pending key count: " + cmpPendingKeyIds.size());
				int index = 0;
				for (KeyIdentifier keyId : cmpPendingKeyIds) {
					DebugHelper.println(String.format("Pending key id[%d]: %s", index, keyId.toString()));
					index++;
				}
			}
			if (!cmpPendingKeyIds.isEmpty()) {
				//file and http(s) URLs are read as certificate lists, others go through CMP
				DebugHelper.println("Trying to acquire pending keys certificates via CMP server: " + cmpServerUrl);
				try {
					Set<? extends CCX509Certificate> certList;

					// The scheme picks the route. List URLs are downloaded and parsed with
					// CertificateListType.UNKNOWN, leaving format detection to
					// CertificateListFactory. Other schemes go to IITCMPCertRequestor together
					// with the pending key ids.
					String urlScheme = Utils.getUrlScheme(cmpServerUrl);
					if (urlScheme.equalsIgnoreCase("file")
							|| urlScheme.equalsIgnoreCase("http")
							|| urlScheme.endsWith("https")) {
						URL url = new URL(cmpServerUrl);
						try (InputStream is = url.openStream()) {
							Collection<? extends CCX509Certificate> certColl;
							certColl = CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN);
							certList = new LinkedHashSet<>(certColl);
						} catch (CertificateParsingException | IOException e) {
							DebugHelper.println(String.format(methodName + "помилка завантаження списка сертифікатів з сервера %s: %s", cmpServerUrl, e.getLocalizedMessage()));
							certList = Collections.emptySet();
						}

					} else {
						certList = IITCMPCertRequestor.loadCertificates(cmpServerUrl, cmpPendingKeyIds);
					}

					if (DebugHelper.debugging()) {
						DebugHelper.println("Received certificates count: " + certList.size());
						for (KeyIdentifier pendingKeyId : cmpPendingKeyIds) {
							boolean found = false;
							for (CCX509Certificate cert : certList) {
								if (cert.getSubjectKeyId().equals(pendingKeyId)) {
									found = true;
									break;
								}
							}
							if (!found) {
								DebugHelper.println("Certificate not found for keyId: " + pendingKeyId);
							}
						}

					}

					// Each certificate gets a path built from the certificate itself and validated
					// for ANY, and a failure skips only that certificate. The certificates are
					// stored with addCertificate(..., false) and are not passed to activateKey
					// here.
					for (CCX509Certificate certificate : certList) {
						//only certificates for pending keys with a valid certification path are stored
						if (!cmpPendingKeyIds.contains(certificate.getSubjectKeyId())) {
							if (DebugHelper.debugging()) {
								DebugHelper.println("Skipping certificate not matching any pending key: " + X509CertHelper.getCertNamesSerialAndKeyIdText(certificate));
							}
							continue;
						}
						try {
							CertificationPath certPath = getCertPathBuilder().buildPath(certificate);
							CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
							CertificationPathValidator certPathValidator = getCertPathValidator(op);
							certPathValidator.validate(op, certPath);
						} catch (CCX509Exception e) {
							DebugHelper.println(String.format(methodName + "certificate for keyId=%s failed path validation: %s", certificate.getSubjectKeyId(), e.getLocalizedMessage()));
							DebugHelper.println(e);
							continue;
						}
						//store in container
						keyMediaProvider.addCertificate(certificate, false);
						// debug output
						if (DebugHelper.debugging()) {
							DebugHelper.println("******* The following pending key certificate has been added to container. ******");
							DebugHelper.println(X509CertHelper.getCertNamesSerialAndKeyIdText(certificate));
						}

						// Keyed by the certificate's subject key id, which passed the pending-id
						// check above. It can overwrite an entry from the earlier steps for the
						// same key.
						addedCertificates.put(certificate.getSubjectKeyId(), certificate);
					}

				} catch (IOException e) {
					DebugHelper.println("Error requesting CMP server for certificates: " + e.getMessage());
					DebugHelper.println(e);

				} catch (CCX509Exception e) {
					DebugHelper.println("Error adding certificate to container: " + e.getMessage());
					DebugHelper.println(e);

				}
			}

		}

		return addedCertificates;
	}

	/**
	 * @return indication if some keys have been activated
	 * @throws CCX509Exception
	 */
	public boolean activatePendingKeys() throws CCX509Exception {
		DebugHelper.println("X509Manager:activatePendingKeys...");
		boolean keyMediaModified = false;

		int activatedKeysCount = 0;
		// Insertion order puts renewed certificates first and newly found ones after. If a key
		// appears in both, it ends up with the newly found certificate because putAll overwrites.
		Map<KeyIdentifier, CCX509Certificate> addedCertificates = new LinkedHashMap<>();
		// replace expired certificates with reissued ones found in the certificate store
		if (config.getEnableRenewExpiredCertificates()) {
			Map<KeyIdentifier, CCX509Certificate> renewedCertificates = tryToRenewOutdatedCertificates();
			addedCertificates.putAll(renewedCertificates);
		}

		Map<KeyIdentifier, CCX509Certificate> foundNewCertificates = tryToFindNewCertificates();
		addedCertificates.putAll(foundNewCertificates);

		// Any renewal or addition marks the media for flushing, even if it does not concern an
		// active key counted below.
		if (!addedCertificates.isEmpty()) {
			keyMediaModified = true;
		}
		boolean headerPrinted = false;

		// Only the currently active signature key and active agreement key are counted, so
		// activatedKeysCount is 0, 1 or 2. For example, a certificate added for a non-active key
		// alone still flushes the media but makes the method return false.
		KeyIdentifier keyId = keyMediaProvider.getActiveKeyId(KeyType.SIGNATURE);
		if (null != keyId) {
			if (addedCertificates.containsKey(keyId)) {
				activatedKeysCount++;
				if (DebugHelper.debugging()) {
					if (!headerPrinted) {
						DebugHelper.println("******* The following keys has been activated ******");
						headerPrinted = true;
					}
					CCX509Certificate cert = addedCertificates.get(keyId);
					DebugHelper.println("Key type: signature");
					DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
				}

			}
		}
		keyId = keyMediaProvider.getActiveKeyId(KeyType.KEY_AGREEMENT);
		if (null != keyId) {
			if (addedCertificates.containsKey(keyId)) {
				activatedKeysCount++;
				if (DebugHelper.debugging()) {
					if (!headerPrinted) {
						DebugHelper.println("******* The following keys has been activated ******");
						headerPrinted = true;
					}
					CCX509Certificate cert = addedCertificates.get(keyId);
					DebugHelper.println("Key type: keyAgreement");
					DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
				}

			}

		}

		//if there is a valid non-temporary active signature key, delete start keys and their certificates
		KeyIdentifier activeKeyId = keyMediaProvider.getActiveKeyId(KeyType.SIGNATURE);
		CCX509Certificate activeKeyCert = null;
		if (null != activeKeyId) {
			activeKeyCert = keyMediaProvider.getCertificate(activeKeyId);
		}
		// Start keys are those whose certificate is temporary. They are removed only while the
		// active signature certificate is itself non-temporary, so a user still working with a
		// start certificate keeps it.
		if (null != activeKeyCert && !activeKeyCert.isTemporary()) {
			DebugHelper.println("Valid active certificate present, purging start certificates if any.");

			Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds();
			// Ids are collected first and deleted in a second loop, so nothing is removed from the
			// media while the getPrivateKeyIds set is being iterated.
			ArrayList<KeyIdentifier> keysToDelete = new ArrayList<>();
			for (KeyIdentifier priKeyId : privateKeyIds) {
				CCX509Certificate cert = keyMediaProvider.getCertificate(priKeyId);
				if (null != cert && cert.isTemporary()) {
					keysToDelete.add(cert.getSubjectKeyId());
				}
			}

			if (!keysToDelete.isEmpty()) {
				DebugHelper.println(String.format("About to delete %d start keys and their certificates:", keysToDelete.size()));
				for (KeyIdentifier keyToDelete : keysToDelete) {
					DebugHelper.println("Deleting keyId: " + keyToDelete);
					keyMediaProvider.removeCertificate(keyToDelete);
					keyMediaProvider.removePrivateKey(keyToDelete);
					keyMediaModified = true;
				}
				DebugHelper.println("Start keys deletion completed.");
			}
		}

		//save key media if it has been modified
		DebugHelper.println("Key media needs flushing: " + keyMediaModified);
		// Read-only media is left unflushed without error. A flush failure is rethrown as
		// CCX509KeyContainerException after the activations and deletions above have been applied
		// to the media provider.
		if (keyMediaModified) {
			if (!keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)) {
				DebugHelper.println("Flushing key media.");
				try {
					keyMediaProvider.flush(false);
				} catch (Exception e) {
					DebugHelper.println("Exception flushing key media:");
					DebugHelper.println(e);
					throw new CCX509KeyContainerException("Помилка запису ключового контейнера: " + e.getMessage(), e);
				}
				DebugHelper.println("Key media flushed successfully.");
			} else {
				DebugHelper.println("Cannot flush media since it is read-only.");
			}
		}

		// Debug dump of every private key id with its certificate, or "no certificate" when it has
		// none.
		if (DebugHelper.debugging()) {
			Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds();

			DebugHelper.println("Private keys and certificates on media: " + (privateKeyIds.isEmpty() ? "none" : ""));
			if (!privateKeyIds.isEmpty()) {
				DebugHelper.println("Total private keys: " + privateKeyIds.size());
				int index = 0;
				for (KeyIdentifier privateKeyId : privateKeyIds) {
					CCX509Certificate cert = keyMediaProvider.getCertificate(privateKeyId);
					DebugHelper.println(String.format("[%d]%s: %s", index, privateKeyId.toString(), cert == null ? "no certificate" : ""));
					if (cert != null) {
						DebugHelper.println(cert.toString());
					}
					index++;
				}
			}
		}

		// Deleted start keys and additions for non-active keys do not affect this result.
		return activatedKeysCount > 0;
	}

	/**
	 * Generates one key pair and its registered certification request on the media. Subject,
	 * extensions and extended key usages (minus the temporary-certificate OID) come from baseCert.
	 * Key usage also comes from baseCert unless it is temporary; otherwise it is set from the key
	 * type. The PKCS#10 request is signed by signingCert into a PKCS#7 structure and stored as a
	 * container dated now. If request building fails, the new private key is removed before the
	 * exception is rethrown.
	 */
	protected CertificateRequestContainer doGenerateNextKeyAndRequest(AsymKeyGenerationParameters keyGenParams, CCX509Certificate baseCert, CCX509Certificate signingCert) throws CCX509CreateCertRequestException {
		try {
			X500Principal subject = baseCert.getSubjectX500Principal();
			// Copied into a new list so the temporary-certificate OID can be removed before it is
			// requested for the new key.
			List<String> requestedExtendedKeyUsage = new ArrayList<>(baseCert.getCertificate().getExtendedKeyUsage());
			requestedExtendedKeyUsage.remove(DSTUObjectIdentifiers.tempCertificate.getId());

			X509Extensions requestedExtensions = baseCert.getCertificate().getTBSCert().getExtensions();

			KeyUsage keyUsage = null;
			// A temporary base certificate's key usage is ignored, so the switch below decides it:
			// SIGNATURE gives digitalSignature|nonRepudiation and KEY_AGREEMENT gives
			// keyAgreement.
			if (!baseCert.isTemporary()) {
				keyUsage = baseCert.getCertificate().getKeyUsageObj();
			}

			KeyType keyType = keyGenParams.getKeyType();
			switch (keyType) {
				case SIGNATURE:
					if (null == keyUsage) {
						keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
					}
					break;

				case KEY_AGREEMENT:
					if (null == keyUsage) {
						keyUsage = new KeyUsage(KeyUsage.keyAgreement);
					}
					break;

				default:
					// Any other key type is rejected before a key is generated, so nothing needs
					// rolling back.
					throw new CCX509CreateCertRequestException("Непідтримуваний тип ключа: " + keyType);
			}

			KeyMediaProvider keyMedia = getKeyMedia();
			PublicKeyWithKeyId nextKey;
			try {
				// From here on a private key exists on the media, which is why the catch below
				// removes it if the request cannot be completed.
				nextKey = keyMedia.generateAsymKey(keyGenParams);
			} catch (CCX509Exception e) {
				throw new CCX509CreateCertRequestException("Помилка вироблення нових ключів при створенні запиту на сертифікацію: " + e.getLocalizedMessage(), e);

			}
			PublicKey newPubKey = nextKey.getPubKey();
			KeyIdentifier newKeyId = nextKey.getKeyId();
			try {

				// The signer's certificate is embedded in the signed request only when it is a
				// temporary start certificate.
				boolean embedSignerCert = signingCert.isTemporary();
				ASN1ObjectIdentifier keyGenAlgOid = keyGenParams.getAlgorithmId().getAlgorithm();
				PKCS10CertificateRequest pkcs10Request = PKCS10Generator.generateRequest(keyMedia, subject, keyUsage, requestedExtendedKeyUsage, requestedExtensions, newKeyId, newPubKey, keyGenAlgOid);
				DEREncodable derReq = CipherProprietaryPKCS7Signer.sign(keyMedia, signingCert, pkcs10Request, embedSignerCert);
				RegisteredCertRequest pkcs7Request = RegisteredCertRequest.getInstance(derReq);
				CertificateRequestContainer certRequestContainer = new CertificateRequestContainer(pkcs7Request, new Date());
				keyMedia.addCertificationRequest(certRequestContainer);

				return certRequestContainer;
			} catch (CCX509Exception e) {
				//roll back the key
				try {
					keyMedia.removePrivateKey(newKeyId);
				} catch (CCX509KeyContainerException ignored) {
				}
				throw new CCX509CreateCertRequestException("Помилка створення зареєстрованого запиту на сертифікацію ключа: " + e.getLocalizedMessage(), e);

			}
		} catch (CertificateParsingException e) {
			throw new CCX509CreateCertRequestException("Помилка у сертифікаті:" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns null without changes on read-only or dummy media. Otherwise it needs an active
	 * signature key whose path validates for CERT_REQUEST_SIGN at the current time. That active
	 * certificate is the template, the signer and the algorithm source for the new key. When it is
	 * temporary, allows DH key generation and no agreement key is active, an agreement key and
	 * request are created as well. Only the signature container is returned; the agreement one
	 * stays on the media.
	 */
	public CertificateRequestContainer generateNewSignatureKeyAndRequest() throws CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509CreateCertRequestException, CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException {
		if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)
				|| keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.DUMMY)) {
			return null;
		}

		final KeyIdentifier activeKeyId = keyMediaProvider.getActiveKeyId(KeyType.SIGNATURE);
		if (null == activeKeyId) {
			throw new CCX509NoActiveKeyException("Відсутній діючий ключ ЦП.");
		}
		final Date today = new Date();

		CertificateSelector selector = new CertificateSelector(activeKeyId);
		CertificationPathBuilder pathBuilder = getCertPathBuilder();
		final CertificationPath activeCertPath = pathBuilder.buildPath(selector);

		CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN;
		CertificationPathValidator certPathValidator = getCertPathValidator(op);
		// Validation throws on an expired, not-yet-valid or otherwise invalid path, before any key
		// is generated.
		certPathValidator.validate(op, activeCertPath, today);

		final CCX509Certificate baseCert = activeCertPath.getUserCert();
		final CCX509Certificate signingCert = baseCert;

		AsymKeyGenerationParameters keyGenParams = AsymKeyGenerationParameters.getBuilder().setAlgorithm(baseCert).setKeyType(KeyType.SIGNATURE).build();

		final CertificateRequestContainer requestContainer = doGenerateNextKeyAndRequest(keyGenParams, baseCert, signingCert);

		//if the start certificate requires generation of an agreement key
		//and there is no active agreement key, generate it now
		if (baseCert.isTemporary()) {
			KeyIdentifier agreementActiveKey = keyMediaProvider.getActiveKeyId(KeyType.KEY_AGREEMENT);
			if (null == agreementActiveKey && baseCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys)) {
				AlgorithmIdentifier agreementAlgId = null;
				X509Extensions extensions = baseCert.getCertificate().getTBSCert().getExtensions();
				if (null != extensions) {
					X509Extension ext = extensions.getExtension(DSTUObjectIdentifiers.id_ext_cipher_DHParameters);
					if (null != ext) {
						try {
							ASN1Encodable obj = ext.getParsedValue();
							// If the DH parameters extension does not parse, agreementAlgId stays
							// null and is passed to the builder as it is.
							agreementAlgId = AlgorithmIdentifier.getInstance(obj);
						} catch (IllegalArgumentException e) {
							DebugHelper.println("В стартовом сертификате ЦП отсутствуют параметры алгоритма ключей связи.");
							DebugHelper.println(e);
						}
					}
				}
				AsymKeyGenerationParameters agreementKeyGenParams = AsymKeyGenerationParameters.getBuilder().setAlgorithm(agreementAlgId).setKeyType(KeyType.KEY_AGREEMENT).build();
				doGenerateNextKeyAndRequest(agreementKeyGenParams, baseCert, signingCert);
			}
		}

		return requestContainer;
	}

	/**
	 * The template key is the active agreement key, or the active signature key when there is
	 * none. The signer is the active signature key when its path validates, otherwise the template
	 * itself. For example, with only a signature start certificate on the media, both roles fall
	 * to that certificate. The algorithm comes from a temporary template's start-request agreement
	 * algorithm when present, else from the template certificate.
	 */
	public CertificateRequestContainer generateNewAgreementKeyAndRequest() throws CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509CreateCertRequestException, CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException {
		if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)
				|| keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.DUMMY)) {
			return null;
		}

		//get active key id
		KeyIdentifier activeKeyId = keyMediaProvider.getActiveKeyId(KeyType.KEY_AGREEMENT);
		if (null == activeKeyId) {
			activeKeyId = keyMediaProvider.getActiveKeyId(KeyType.SIGNATURE);
			if (null == activeKeyId) {
				throw new CCX509NoActiveKeyException("Відсутній діючий ключ зв'язку.");
			}
		}
		final Date today = new Date();

		CertificateSelector selector = new CertificateSelector(activeKeyId);
		CertificationPathBuilder pathBuilder = getCertPathBuilder();
		final CertificationPath baseCertPath = pathBuilder.buildPath(selector);

		CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN;
		CertificationPathValidator certPathValidator = getCertPathValidator(op);
		// Only a failure of the template path aborts generation; a failing signing path is logged
		// below and replaced by the template.
		certPathValidator.validate(op, baseCertPath, today);

		KeyIdentifier signatureActiveKeyId = keyMediaProvider.getActiveKeyId(KeyType.SIGNATURE);
		CertificationPath signingCertPath = null;
		if (null != signatureActiveKeyId) {
			try {
				selector = new CertificateSelector(signatureActiveKeyId);
				pathBuilder = getCertPathBuilder();
				signingCertPath = pathBuilder.buildPath(selector);
				op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN;
				certPathValidator = getCertPathValidator(op);
				certPathValidator.validate(op, signingCertPath, today);
			} catch (CCX509Exception e) {
				DebugHelper.println("Ошибка загрузки сертификата действующего ключа ЦП.");
				DebugHelper.println(e);
				// Cleared so that the fallback below uses the template path instead of a
				// half-built signing path.
				signingCertPath = null;
			}
		}
		if (null == signingCertPath) {
			signingCertPath = baseCertPath;
		}

		final CCX509Certificate baseCert = baseCertPath.getUserCert();
		final CCX509Certificate signingCert = signingCertPath.getUserCert();

		AsymKeyGenerationParameters.Builder builder = AsymKeyGenerationParameters.getBuilder();
		builder.setKeyType(KeyType.KEY_AGREEMENT);

		// Any exception while reading the start certificate's agreement algorithm aborts
		// generation as CCX509CreateCertRequestException.
		if (baseCert.isTemporary()) {
			try {
				AlgorithmIdentifier agreementKeyAlgId = baseCert.getStartCertRequestAgreementKeyAlgId();
				if (null != agreementKeyAlgId) {
					builder.setAlgorithm(agreementKeyAlgId);
				}
			} catch (Exception e) {
				throw new CCX509CreateCertRequestException("Помилка у форматі стартового сертифіката: " + e.getLocalizedMessage(), e);
			}
		}
		if (null == builder.getAlgorithm()) {
			builder.setAlgorithm(baseCert);
		}
		AsymKeyGenerationParameters agreementKeyGenParams = builder.build();

		final CertificateRequestContainer requestContainer = doGenerateNextKeyAndRequest(agreementKeyGenParams, baseCert, signingCert);

		return requestContainer;
	}

	/**
	 * Checks run in this order: active media must not be a plastic card and must be of CIPHER
	 * origin; the media must be writable and not dummy; and the key type's generation feature must
	 * be present. Each failed check throws CCX509ActionNotAllowedException, and an unknown key
	 * type throws IllegalArgumentException. The media is flushed after generation. The returned
	 * list holds one container, even when a signature generation also created an agreement
	 * request.
	 */
	public synchronized Collection<CertificateRequestContainer> generateNewKey(KeyType keyType) throws CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509CreateCertRequestException, CCX509CertificateNotYetValidException, CCX509CertificateExpiredException, CCX509ActionNotAllowedException, CCX509Exception {
		ArrayList<CertificateRequestContainer> reqList = new ArrayList<>();

		if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.ACTIVE_MEDIA)) {
			// Any provider reporting ACTIVE_MEDIA must be an AscmProvider, or this cast throws
			// ClassCastException.
			AscmProvider ascm = (AscmProvider) keyMediaProvider;
			ScmMediaType mediaType = ascm.get_media_type();
			if (mediaType == ScmMediaType.PLASTICCARD) {
				throw new CCX509ActionNotAllowedException("Неможливо виробити ключ, тому що ключовий носій не підтримує генерацію наступних ключів із збереженням діючих.");
			}
			MediaOrigin mediaOrigin = ascm.getMediaOrigin();
			if (mediaOrigin != MediaOrigin.CIPHER) {
				throw new CCX509ActionNotAllowedException("Перегенерація ключів не підтримується для носіїв з наявними ключами, які були вироблені іншими виробниками.");
			}
		}

		// Read-only and dummy media are rejected here with an exception; the
		// generateNew...KeyAndRequest methods would return null for them instead.
		if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)
				|| keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.DUMMY)) {
			throw new CCX509ActionNotAllowedException("Неможливо виробити ключ, тому що ключовий контейнер не підтримує збереження змін.");
		}
		switch (keyType) {
			case SIGNATURE:
				if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED)) {
					CertificateRequestContainer reqCont = generateNewSignatureKeyAndRequest();
					reqList.add(reqCont);
				} else {
					throw new CCX509ActionNotAllowedException("Не підтримується вироблення ключів цифрового підпису.");
				}
				break;
			case KEY_AGREEMENT:
				if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED)) {
					CertificateRequestContainer reqCont = generateNewAgreementKeyAndRequest();
					reqList.add(reqCont);
				} else {
					throw new CCX509ActionNotAllowedException("Не підтримується вироблення ключів зв'язку.");
				}
				break;

			default:
				throw new IllegalArgumentException("Непідтримуваний тип ключа: " + keyType);

		}

		// Flushing makes the new key and request persistent; it runs only after the generation
		// call returned without throwing.
		getKeyMedia().flush(false);

		return reqList;
	}

	/**
	 * Returns false for read-only or dummy media, when the key type's generation feature is
	 * missing, or when a request for that type is already pending. With an active certificate, it
	 * returns true when that certificate is temporary or expires within maxDaysTillExpiration
	 * days. Without one, only an agreement query can return true: when the active signature
	 * certificate is temporary and allows DH key generation.
	 */
	public boolean isKeyGenerationRequired(KeyType keyType, int maxDaysTillExpiration) {
		KeyMediaProvider mediaProvider = getKeyMedia();
		if (mediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)
				|| mediaProvider.getFeatures().contains(KeyMediaProviderFeature.DUMMY)) {
			return false;
		}

		switch (keyType) {
			case SIGNATURE:
				if (!mediaProvider.getFeatures().contains(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED)) {
					return false;
				}
				break;
			case KEY_AGREEMENT:
				if (!mediaProvider.getFeatures().contains(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED)) {
					return false;
				}
				break;
			// Other key types skip the feature check and go on to the request and active-key
			// checks.
			default:
		}

		Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
		Iterator<CertificateRequestContainer> itRequestList = requestList.iterator();
		while (itRequestList.hasNext()) {
			//if request is already present - there is no need to regenerate key
			//bits: 0 - digitalSignature, 1 - nonRepudiation, 4 - keyAgreement
			CertificateRequestContainer requestContainer = itRequestList.next();
			X509KeyUsage keyUsage = new X509KeyUsage(requestContainer.getKeyUsage());
			// | binds tighter than &&, so this reads SIGNATURE && (bit 0 or bit 1). For example, a
			// pending request with only keyAgreement (bit 4) does not block signature key
			// generation.
			if (keyType == KeyType.SIGNATURE && keyUsage.enabled(0) | keyUsage.enabled(1)) {
				return false;
			} else if (keyType == KeyType.KEY_AGREEMENT && keyUsage.enabled(4)) {
				return false;
			}
		}

		//try to find active key
		KeyIdentifier activeKeyId = mediaProvider.getActiveKeyId(keyType);
		CCX509Certificate activeCert = (activeKeyId == null ? null : mediaProvider.getCertificate(activeKeyId));
		if (null == activeCert) {
			if (keyType == KeyType.SIGNATURE) {
				return false; // no active key for type 
			} else if (keyType == KeyType.KEY_AGREEMENT) {
				//if there is no agreement key, look for signature one 	
				KeyIdentifier activeSignKeyId = mediaProvider.getActiveKeyId(KeyType.SIGNATURE);
				CCX509Certificate activeSignCert = (activeSignKeyId == null ? null : mediaProvider.getCertificate(activeSignKeyId));
				if (null == activeSignCert) {
					return false; // no signature key for type 		
				}
				if (activeSignCert.isTemporary()
						&& activeSignCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys)) {
					return true;
				}
			}
			return false;
		}

		//if certificate is temporary, generation is necessary
		if (activeCert.isTemporary()) {
			return true;
		}

		//if certificate expires too soon, generation is required
		Date notAfter = activeCert.getNotAfter();
		// Example: with maxDaysTillExpiration=30 and notAfter 20 days away, the date lies past
		// notAfter, so the result is true; with notAfter 45 days away it is false. With 0, the
		// result is true only once notAfter is at or before now.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, maxDaysTillExpiration);
		Date date = cal.getTime();

		if (!date.before(notAfter)) { //date >= notAfter
			return true;
		}

		return false;
	}

	/**
	 * Returns the first request container matching the key type by the same key usage bits as
	 * isKeyGenerationRequired, or null. The media's collection order decides which container is
	 * first.
	 */
	public CCX509CertificationRequestInfo getCertificationRequest(KeyType keyType) {
		KeyMediaProvider mediaProvider = getKeyMedia();
		Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
		Iterator<CertificateRequestContainer> itRequestList = requestList.iterator();
		while (itRequestList.hasNext()) {
			//check whether request is already present
			//bits: 0 - digitalSignature, 1 - nonRepudiation, 4 - keyAgreement
			CertificateRequestContainer requestContainer = itRequestList.next();
			X509KeyUsage keyUsage = new X509KeyUsage(requestContainer.getKeyUsage());
			if (keyType == KeyType.SIGNATURE && keyUsage.enabled(0) | keyUsage.enabled(1)) {
				return requestContainer;
			} else if (keyType == KeyType.KEY_AGREEMENT && keyUsage.enabled(4)) {
				return requestContainer;
			}
		}

		return null;
	}

	public Collection<CCX509CertificationRequestInfo> getCertificationRequests() {
		KeyMediaProvider mediaProvider = getKeyMedia();
		Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
		// Copied into a new list and wrapped unmodifiable, so callers cannot change the media's
		// collection and later media changes do not show through.
		ArrayList<CCX509CertificationRequestInfo> list = new ArrayList<>(requestList);

		return Collections.unmodifiableCollection(list);
	}

	/**
	 * Builds a revocation request shaped as a CRL entry for certToRevoke, returned either as raw
	 * DER or signed. Null arguments throw NullPointerException, and the cACompromise and
	 * removeFromCRL codes are refused. The signer is the active signature or agreement certificate
	 * when that certificate is the one being revoked. Otherwise it is the active signature
	 * certificate, provided it carries the RA or certify-revocation-requests usage. A certificate
	 * already known to be revoked gives IllegalStateException.
	 */
	public byte[] revokeCertificate(CCX509Certificate certToRevoke, int revocationReasonCode, Date invalidityDate, CertificateRevocationRequestFormat returnFormat) throws CCX509NoActiveKeyException, CCX509ActionNotAllowedException, CCX509CertificateNotValidException, CCX509Exception, IllegalStateException {

		if (null == invalidityDate || null == certToRevoke) {
			throw new NullPointerException();
		}
		switch (revocationReasonCode) {
			case CRLReason.cACompromise:
			case CRLReason.removeFromCRL:
				throw new IllegalArgumentException("Неприпустимий код причини відкликання сертифіката.");

		}

		KeyMediaProvider mediaProvider = getKeyMedia();
		//get 1 or 2 active certificates
		KeyIdentifier activeSigKeyId = mediaProvider.getActiveKeyId(KeyType.SIGNATURE);
		KeyIdentifier activeAgreementKeyId = mediaProvider.getActiveKeyId(KeyType.KEY_AGREEMENT);

		// Active certificates are loaded through the certificate manager, not taken from the
		// media.
		CCX509Certificate activeSigCert = null == activeSigKeyId ? null : certMgr.loadCertificate(activeSigKeyId);
		CCX509Certificate activeAgreementCert = null == activeAgreementKeyId ? null : certMgr.loadCertificate(activeAgreementKeyId);

		if (null == activeSigCert && null == activeAgreementCert) {
			throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
		}
		final CCX509Certificate signingCert;

		if (activeSigCert != null && certToRevoke.equals(activeSigCert)) {
			//certToRevoke is current user's active signing certificate
			//so we use it
			signingCert = activeSigCert;
		} else if (activeAgreementCert != null && certToRevoke.equals(activeAgreementCert)) {
			//certToRevoke is current user's active key agreement certificate
			//so we use it
			signingCert = activeAgreementCert;
		} else if (null != activeSigCert) {
			//another certificate is to be revoked
			//so we use active signing if it is allowed to do so
			signingCert = activeSigCert;
			if (!(signingCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_RA)
					|| signingCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_certifyRevocationRequests))) {
				throw new CCX509ActionNotAllowedException("Відсутні повноваження для відклику сертифіката.");
			}
		} else {
			throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
		}

		// If the status check throws, the status stays null, meaning unknown, and the request is
		// still built.
		CCX509CertificateStatus certStatus = null;
		//refuse to revoke a certificate that is already revoked
		CertificationPath certPath = getCertPathBuilder().buildPath(certToRevoke);
		CertificateRevocationChecker checker = getRevocationChecker();

		try {
			//get issuer certificate
			//if unsuccessful, the revocation status is left unknown
			List<? extends CCX509Certificate> caList = certPath.getCACertList();
			CCX509Certificate issuerCert;
			// With no CA in the path, the certificate is treated as its own issuer for the status
			// query.
			if (caList.isEmpty()) {
				// path of length 1
				issuerCert = certPath.getUserCert();
			} else {
				//first certificate in path above the user certificate
				issuerCert = caList.get(0);
			}
			final Date today = new Date();

			certStatus = checker.getCertStatus(certToRevoke, issuerCert, today);
		} catch (CCX509Exception ignored) {
		}

		if (null != certStatus && certStatus.is_revoked()) {
			throw new IllegalStateException("Сертифікат вже відкликаний.", new CCX509CertificateRevokedException(certToRevoke, certStatus.getRevokedInfo()));
		}

		X509Extensions certToRevokeExtensions = certToRevoke.getCertificate().getTBSCert().getExtensions();

		// Entry fields are the serial, the revocation time set to now, and extensions in this
		// order: reasonCode, invalidityDate, subjectKeyIdentifier copied from the certificate, and
		// subjectAlternativeName when present.
		DERInteger certSerial = new DERInteger(certToRevoke.getSerialNumber());
		CRLReason reason = new CRLReason(revocationReasonCode);

		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> crlEntryExtensionsMap = new LinkedHashMap<>();
		crlEntryExtensionsMap.put(X509Extension.reasonCode, new X509Extension(false, new DEROctetString(reason)));
		crlEntryExtensionsMap.put(X509Extension.invalidityDate, new X509Extension(false, new DEROctetString(new DERGeneralizedTime(invalidityDate))));
		crlEntryExtensionsMap.put(X509Extension.subjectKeyIdentifier, certToRevokeExtensions.getExtension(X509Extension.subjectKeyIdentifier));

		X509Extension ext = certToRevokeExtensions.getExtension(X509Extension.subjectAlternativeName);
		if (null != ext) {
			crlEntryExtensionsMap.put(X509Extension.subjectAlternativeName, ext);
		}

		X509Extensions crlEntryExtensions = X509ExtensionsHelper.generateExtensions(crlEntryExtensionsMap);

		ASN1EncodableVector entryFields = new ASN1EncodableVector();
		entryFields.add(certSerial);
		entryFields.add(new Time(new Date()));
		entryFields.add(crlEntryExtensions);
		ASN1Sequence crlEntrySeq = new DERSequence(entryFields);

		if (returnFormat == CertificateRevocationRequestFormat.CRL_ENTRY) {
			return crlEntrySeq.getDEREncoded();
		} else if (returnFormat == CertificateRevocationRequestFormat.CIPHER_PKCS7) {
			// The signer certificate is embedded (true) in every signed revocation request.
			DEREncodable request = CipherProprietaryPKCS7Signer.sign(mediaProvider, signingCert, crlEntrySeq, true);
			return request.getDERObject().getDEREncoded();
		} else {
			throw new IllegalArgumentException("Непідтримуваний формат запиту на відкликання сертифікату.");
		}

	}

	/**
	 *
	 * @param serverList may be null. URLs of TSA servers. Servers from the
	 * certificate and the configured default server are appended.
	 */
	public TimestampRequestOptions createTSARequestOptions(Collection<? extends String> serverList, CCX509Certificate cert) {
		// Servers are handed to the builder in this order: caller list, servers named in the
		// certificate, then the configured default.
		TimestampRequestOptions.Builder builder = TimestampRequestOptions.getBuilder();
		if (null != serverList) {
			builder.addServerList(serverList);
		}

		if (null != cert) {
			Collection<String> tsaServersFromCert = cert.getTSAServers();
			builder.addServerList(tsaServersFromCert);
		}
		String defaultTSAServer = getConfig().getTsaServer();
		builder.addServer(defaultTSAServer);
		builder.enableRequestServerCertificate(getConfig().getTsaRequestCertificates());

		TimestampRequestOptions tsaRequestOptions = builder.build();
		return tsaRequestOptions;
	}

	/**
	 * Hashes all of data in one update with the digest named by digestAlgId and stamps the
	 * resulting DigestInfo. CCX509UnsupportedAlgorithmException can come only from the digest
	 * lookup or hashing, since the DigestInfo overload does not declare it.
	 */
	public TimestampImpl createTimestamp(TimestampRequestOptions options, AlgorithmIdentifier digestAlgId, byte[] data) throws CCX509TimeStampException, CCX509UnsupportedAlgorithmException {
		Hash digest = DigestFactory.getInstance(digestAlgId);
		digest.update(data);
		byte[] digestValue = digest.doFinal();
		DigestInfo digestInfo = new DigestInfo(digestAlgId, digestValue);

		return createTimestamp(options, digestInfo);

	}

	/**
	 * Reads the active signature key id from the media and returns its certificate. Returns null
	 * when there is no media, no active key or no certificate.
	 */
	public CCX509Certificate getActiveKeyCert(KeyType keyType) {
		CCX509Certificate cert = null;

		KeyMediaProvider keyProvider = getKeyMedia();
		if (null != keyProvider) {
			KeyIdentifier key_id = keyProvider.getActiveKeyId(KeyType.SIGNATURE);
			if (null != key_id) {
				cert = keyProvider.getCertificate(key_id);
			}
		}
		return cert;
	}

	/**
	 * Falls back to G34311AlgorithmIdentifier when there is no active signature certificate or the
	 * crypto config yields null for it.
	 */
	public AlgorithmIdentifier getDigestAlgForActiveKey() throws CCX509UnsupportedAlgorithmException {
		CCX509Certificate cert = null;
		AlgorithmIdentifier digestAlgId = null;
		cert = getActiveKeyCert(KeyType.SIGNATURE);
		if (null != cert) {
			digestAlgId = getConfig().getCryptoConfig().getDigestAlgId(cert, true);
		}
		if (null == digestAlgId) {
			//return default
			digestAlgId = new G34311AlgorithmIdentifier();
		}
		return digestAlgId;
	}

	/**
	 * Picks the digest the same way as getDigestAlgForActiveKey, then hashes and stamps through
	 * the three-argument createTimestamp.
	 */
	public TimestampImpl createTimestamp(TimestampRequestOptions options, byte[] data) throws CCX509TimeStampException, CCX509UnsupportedAlgorithmException {
		CCX509Certificate cert = null;
		AlgorithmIdentifier digestAlgId = null;

		KeyMediaProvider keyProvider = getKeyMedia();
		if (null != keyProvider) {
			KeyIdentifier key_id = keyProvider.getActiveKeyId(KeyType.SIGNATURE);
			if (null != key_id) {
				cert = keyProvider.getCertificate(key_id);
				if (null != cert) {
					digestAlgId = getConfig().getCryptoConfig().getDigestAlgId(cert, true);
				}
			}
		}
		if (null == digestAlgId) {
			//return default
			digestAlgId = new G34311AlgorithmIdentifier();
		}
		return createTimestamp(options, digestAlgId, data);
	}

	/**
	 * Sends the request to the listed servers, or to the configured default alone when the list is
	 * empty, and rejects any status other than 0. It then checks the nonce when the request
	 * carried one and optionally adds validation info to the token. options.getServerList() must
	 * not return null.
	 */
	public TimestampImpl createTimestamp(TimestampRequestOptions options, CCX509TimeStampRequest tsRequest) throws CCX509TimeStampException {
		Collection<? extends String> tsaServerList = options.getServerList();
		if (tsaServerList.isEmpty()) {
			//get default tsa server
			ArrayList<String> list = new ArrayList<>();
			String server = config.getTsaServer();
			list.add(server);
			tsaServerList = list;
		}

		if (DebugHelper.debugging()) {
			StringBuilder sb = new StringBuilder();
			if (!tsaServerList.isEmpty()) {
				boolean needPrefix = false;
				for (String serverUrl : tsaServerList) {
					if (needPrefix) {
						sb.append("; ");
					}
					sb.append(serverUrl);
					needPrefix = true;
				}
			} else {
				sb.append("none");
			}
			DebugHelper.println("TSA servers: " + sb.toString());
		}
		final CCX509TimeStampResponse tsResponse = tsaProvider.getTimestamp(tsaServerList, tsRequest);
		// status 0 means granted
		if (tsResponse.getStatus() != 0) {
			if (DebugHelper.debugging()) {
				DebugHelper.println(String.format("TSA marked response as unsuccessful with status=%d PKIStatusInfo: %s", tsResponse.getStatus(), DSTUUtils.toHex(tsResponse.getPKIStatusInfo().getDEREncoded())));
			}
			//throw exception to caller
			PKIStatusInfo pkiStatus = tsResponse.getPKIStatusInfo();
			String text;
			// Status strings are joined with "; ", so two strings a and b give "a; b". With none,
			// the message shows empty parentheses.
			PKIFreeText pkiText = pkiStatus.getStatusString();
			if (null != pkiText) {
				StringBuilder sbText = new StringBuilder();
				for (int index = 0; index < pkiText.size(); index++) {
					if (index != 0) {
						sbText.append("; ");
					}
					sbText.append(pkiText.getStringAt(index).getString());
				}
				text = sbText.toString();
			} else {
				text = "";
			}

			final String msg = String.format("Помилка отримання позначки часу. Сервер повернул статус %d (%s).", tsResponse.getStatus(), text);
			throw new CCX509TimeStampException(msg);
		}

		try {
			TimestampImpl timestampToken = TimestampImpl.getInstance(this, tsResponse.getEncoded());

			// A request without a nonce skips this check. With one, the token must carry an equal
			// nonce or CCX509TimeStampException is thrown.
			BigInteger requestNonce = tsRequest.getNonce();
			if (null != requestNonce) {
				BigInteger responseNonce = timestampToken.getNonce();
				if (null == responseNonce) {
					throw new CCX509TimeStampException("У повернутій сервером позначці часу відсутній випадковий параметр 'nonce'.");
				} else if (!requestNonce.equals(responseNonce)) {
					throw new CCX509TimeStampException("Неспівпадання випадкового параметра 'nonce' у запиты та повернутій сервером позначці часу.");
				}
			}
			// collect and add TSCertificate revocation info
			if (options.getAddValidationInfo()) {
				try {
					timestampToken.addCompleteValidationInfo();
				} catch (Exception e) {
					throw new CCX509TimeStampException(String.format("Помилка додавання інформації для перевірки підпису дл отриманої позначки часу: %s", e.getLocalizedMessage()), e);
				}
			}

			return timestampToken;

		} catch (IllegalArgumentException e) {
			throw new CCX509TimeStampException("Помилка у форматі отриманої позначки часу.");

		}
	}

	public TimestampImpl createTimestamp(TimestampRequestOptions options, DigestInfo digestInfo) throws CCX509TimeStampException {
		// The options' certificate-request setting is resolved by asBoolean, with the configured
		// TSA setting as its argument.
		boolean requestCertificates = options.getRequestServerCertificate().asBoolean(config.getTsaRequestCertificates());

		AlgorithmIdentifier digestAlgId = digestInfo.getAlgorithmId();
		byte[] digestValue = digestInfo.getDigest();
		CCX509TimeStampRequest tsRequest = new CCX509TimeStampRequest(digestAlgId, digestValue, requestCertificates);
		return createTimestamp(options, tsRequest);
	}

	/**
	 * Returns certificates, not keys. Each private key's certificate is included when it can sign
	 * (SIGNATURE) or perform key agreement (KEY_AGREEMENT). Keys without a certificate and any
	 * other key type add nothing, and after close the result is an empty set.
	 */
	public Set<CCX509Certificate> getPrivateKeys(KeyType keyType) {
		if (null == keyMediaProvider) {
			return Collections.emptySet();
		}
		Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds();

		HashSet<CCX509Certificate> list = new HashSet<>();
		for (KeyIdentifier keyId : privateKeyIds) {
			CCX509Certificate cert = keyMediaProvider.getCertificate(keyId);
			if (null != cert) {
				if (keyType == KeyType.SIGNATURE && cert.canSign()) {
					list.add(cert);
				} else if (keyType == KeyType.KEY_AGREEMENT && cert.canKeyAgreement()) {
					list.add(cert);
				}
			}
		}
		return list;
	}

	public void selectPrivateKey(KeyType keyType, KeyIdentifier keyId) {
		if (null != keyMediaProvider) {
			keyMediaProvider.selectKey(keyType, keyId);
		}
	}

	/**
	 * The certificate always goes to the certificate manager, in the fixed cache when FIXED_CACHE
	 * is set. The media also receives it when SAVE_TO_KEYSTORE is set or its subject key id
	 * matches a private key, with saveToKeyStore passed on as the second argument.
	 */
	public void addCertificate(CCX509Certificate cert, Set<AddCertificateOptions> options) throws CCX509KeyContainerException {
		boolean trustedAnchor = false;
		boolean saveToKeyStore = options.contains(AddCertificateOptions.SAVE_TO_KEYSTORE);
		boolean fixedCache = options.contains(AddCertificateOptions.FIXED_CACHE);

		if (DebugHelper.debugging()) {
			StringBuilder sb = new StringBuilder();
			if (saveToKeyStore) {
				sb.append("saveToKeyStore ");
			}
			if (fixedCache) {
				sb.append("fixedCache ");
			}
			DebugHelper.trace("Adding certificate: " + sb.toString());
			DebugHelper.trace(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
		}

		boolean putInFixedCache = fixedCache | false;

		certMgr.add_certificate(cert, putInFixedCache);

		if (null != keyMediaProvider) {
			Set<KeyIdentifier> priKeyIds = keyMediaProvider.getPrivateKeyIds();
			if (saveToKeyStore
					|| priKeyIds.contains(cert.getSubjectKeyId())) {
				keyMediaProvider.addCertificate(cert, saveToKeyStore);
			}
		}
	}

	/**
	 * Each element must be a CCX509Certificate, or the cast throws ClassCastException. An
	 * exception stops the loop, and earlier elements stay added.
	 */
	public void addCertificate(Collection<? extends CCX509CertificateInfo> certList, Set<AddCertificateOptions> options) throws CCX509KeyContainerException {
		for (CCX509CertificateInfo cert : certList) {
			addCertificate((CCX509Certificate) cert, options);
		}

	}

	/**
	 *
	 * @return the certificate cache of the certificate store
	 */
	public CertificateCache getCertCache() {
		// Reaches through the certificate manager, so it cannot be used after close.
		return certMgr.getCertStore().getCertCache();
	}

	public CCX509Certificate tryResolveAsCachedOrCacheIt(CCX509Certificate orgCert) {
		return certMgr.tryResolveAsCachedOrCacheIt(orgCert);

	}

	/**
	 * Try to resolve certificates against cached ones
	 *
	 * @param orgList - certificates to be resolved
	 * @return a list of resolved certificates
	 */
	public List<CCX509Certificate> tryResolveAsCached(Collection<? extends CCX509Certificate> orgList) {
		return certMgr.tryResolveAsCached(orgList);
	}

	public final OcspProvider getOcspProvider() {
		return this.ocspProvider;
	}

}
