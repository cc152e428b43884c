package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ctx.SoftSignatureProvider;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import ply.bouncycastle.asn1.pkcs.ContentInfo;
import ply.bouncycastle.asn1.pkcs.EncryptedData;
import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmMediaType;

public class PfxContainer extends KeyMediaProviderBase implements KeyMediaProviderInfo {
	protected LinkedHashMap<KeyIdentifier, CertificateWithLocation> certificates = new LinkedHashMap<>();
	protected LinkedHashMap<KeyIdentifier, PrivateKeyWithLocation> privateKeys = new LinkedHashMap<>();
	protected ArrayList<PrivateKeyInfoWithLocation> unknownPrivateKeys = new ArrayList<>();
	protected LinkedHashMap<KeyIdentifier, CertificateRequestContainerWithLocation> certificateRequests = new LinkedHashMap<>();
	protected ArrayList<AbstractMap.Entry<PfxObjectLocation,SecretBag>> secretBags = new ArrayList<>();
	protected List<SafeContentsInfo> safes = new ArrayList<>();
	
	protected char[] passwordChars;
	protected CCX509KeyContainerIO containerIo;
	protected int modificationCount;
	boolean noncompliant;
	
	protected MacData macData;

	protected static final Set<? extends KeyMediaProviderFeature> stdFeatures;
	protected static final Set<? extends KeyMediaProviderFeature> readOnlyFeatures;
	static {
		LinkedHashSet<KeyMediaProviderFeature> set;

		set = new LinkedHashSet<>();
		set.add(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED);
		set.add(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED);
		stdFeatures = set;

		set = new LinkedHashSet<>();
		set.add(KeyMediaProviderFeature.READ_ONLY);
		readOnlyFeatures = set;

	}
	protected Set<? extends KeyMediaProviderFeature> features;
	
	
	
	protected boolean canSetPrf;

	
	
	public static PfxContainer createNew(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password) {
		return new PfxContainer(cryptoConfig, io, password == null ? null : password.toCharArray());
	}
	public static PfxContainer createNew(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, char[] password) {
		return new PfxContainer(cryptoConfig, io, password);
	}
	
	public static PfxContainer loadFrom(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		return loadFrom(cryptoConfig, io, password == null ? null : password.toCharArray());
	}
	public static PfxContainer loadFrom(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, char[] password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		PfxContainer pfx = new PfxContainer(cryptoConfig, io, password);
		pfx.load();
		return pfx;		
	}
	
	protected PfxContainer(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password) {
		this(cryptoConfig, io, password == null ? null : password.toCharArray());
	}
	/**
	 * The password is copied so that close() can wipe this copy without touching the caller's
	 * array. When there is a password, a default MacData is prepared with the configured DSTU 4145
	 * digest, a zeroed salt sized for that digest, and 10000 iterations. The one-byte digest value
	 * only fills the structure.
	 */
	protected PfxContainer(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, char[] password) {
		super(cryptoConfig);
		this.containerIo = io;
		this.passwordChars = password == null ? null : Arrays.copyOf(password, password.length);
		this.modificationCount = 0;
		this.noncompliant = false;
		// canSetPrf stays true only for a newly created container. The first key generation may
		// then switch the MAC PRF to suit the key algorithm.
		this.canSetPrf = true;
		
		if (password != null) {
			try {
				byte[] dummy = new byte[1];
				DigestInfo digestInfo = new DigestInfo(
						new AlgorithmIdentifier(cryptoConfig.getDefaultDSTU4145DigestAlgOid(), DERNull.INSTANCE),
						dummy);
				byte[] salt = new byte[PKCS12Utils.getSaltLength(digestInfo.getAlgorithmId().getAlgorithm())];
				int iterationCount = 10000;
				MacData macData = new MacData(digestInfo, salt, iterationCount);
				this.macData = macData;
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CCX509RuntimeException(e);
			}
		} else {
			this.macData = null;
		}
	}
	
	/**
	 * Only GOST 34.311, DSTU 7564 (Kupyna) or SHA-1 are accepted. generatePBESAlgId accepts
	 * exactly these, so any other digest would make saving fail later.
	 */
	private void setPrfAlgOid(ASN1ObjectIdentifier prfOid) throws CCX509UnsupportedAlgorithmException {
		byte[] dummy = new byte[1];

		// check if prfOid is supported
		CryptoAlgsConfig.DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptor(prfOid);
		if (   !(desc.getAlgFamilyName().equals("GOST34311")) // GOST34311 
		    && !(desc.getAlgFamilyName().equals("DSTU7564")) // Kupyna
		    && !(prfOid.equals(CryptoOids.id_sha1)) // SHA-1
		   )
			throw new CCX509UnsupportedAlgorithmException(
					String.format("Непідтримуваний алгоритм PRF: %s.", prfOid));
		
		AlgorithmIdentifier prfAlgId = new AlgorithmIdentifier(prfOid, DERNull.INSTANCE);
		DigestInfo digestInfo = new DigestInfo(
				prfAlgId,
				dummy);
		byte[] salt = new byte[PKCS12Utils.getSaltLength(digestInfo.getAlgorithmId().getAlgorithm())];
		int iterationCount = 10000;
		MacData macData = new MacData(digestInfo, salt, iterationCount);
		this.macData = macData;
	}
	/**
	 * Takes effect only once, and only while canSetPrf is true. DSTU 4145 keys (either byte order)
	 * get the configured DSTU 4145 digest. Every other key algorithm gets SHA-1.
	 */
	private void setPrfForKeySigAlgOid(ASN1ObjectIdentifier sigKeyAlgOid) throws CCX509UnsupportedAlgorithmException {
		if (canSetPrf) {
			CryptoAlgsConfig.SigKeyAlgDescriptor sigKeyDesc = CryptoAlgsConfig.getSigKeyDescriptor(sigKeyAlgOid);
			ASN1ObjectIdentifier sigKeyNormAlgOid = sigKeyDesc.getAlgOid();
			ASN1ObjectIdentifier prfOid = null;
			// select PRF algorithm depending on the algorithm of the private key to be generated
			if (   sigKeyNormAlgOid.equals(CryptoOids.id_dstu4145_pb_le) 
			    || sigKeyNormAlgOid.equals(CryptoOids.id_dstu4145_pb_be))
				prfOid = cryptoConfig.getDefaultDSTU4145DigestAlgOid();
			else
				prfOid = CryptoOids.id_sha1;
			setPrfAlgOid(prfOid);
			canSetPrf = false;
		}
	}
	
	/**
	 * Only for a container with exactly one private key and exactly one non-CA certificate. The
	 * key is re-keyed under that certificate's subject key id, and the container is then marked
	 * noncompliant, which forces read-only features.
	 */
	public void fixSinglePrivateKeyId() {
		if (privateKeys.size() != 1)
			return; // works only with single container
		
		Collection<CCX509Certificate> certList = getCertificateList();
		CCX509Certificate userCert = null;
		for (CCX509Certificate cert : certList) {
			if (!cert.isCA()) {
				if (userCert != null)
					return; // do not process if there are more than one user certs
				userCert = cert;
			}
		}
		if (null == userCert)
			return; // no user certificates available, skip
		
		KeyIdentifier certKeyId = userCert.getSubjectKeyId();
		PrivateKeyWithLocation orgPriKeyWithLoc = privateKeys.values().iterator().next();
		PrivateKeyWithId orgPriKeyWithId = orgPriKeyWithLoc.getPrivateKey();
		if (   (orgPriKeyWithId.getKeyId() != null)
			&& (orgPriKeyWithId.getKeyId().equals(certKeyId)) )
			return; // id matches, fine
		
		PrivateKeyWithId newPriKeyWithId = new PrivateKeyWithId(orgPriKeyWithId.getPrivateKeyInfo(), certKeyId);
		PrivateKeyWithLocation newPriKeyWithLoc = new PrivateKeyWithLocation(orgPriKeyWithLoc.getOwningSafeContents(), orgPriKeyWithLoc.getOwningSafeBag(), newPriKeyWithId);
		// The old map key is removed before the new one is inserted. If the two ids were equal,
		// the early return above has already been taken.
		privateKeys.remove(orgPriKeyWithLoc.getPrivateKey().getKeyId());
		privateKeys.put(certKeyId, newPriKeyWithLoc);
		// The active-key cache may still hold the old id, so it has to be cleared.
		clearActiveSigKeyCache();
		noncompliant = true;
		
		if (DebugHelper.debugging())
			DebugHelper.warn(String.format("*FIX* - private key id %s has been changed to %s.", orgPriKeyWithId.getKeyId(), newPriKeyWithId.getKeyId()));
	}
	
	public boolean isNoncompliant() {
		return this.noncompliant;
	}
	
	
	
	/**
	 * When there is no MacData (a passwordless container), it reports the configured DSTU 4145
	 * digest. Callers therefore always get a non-null identifier.
	 */
	public AlgorithmIdentifier getMacPrfAlgId() {
		if (null != macData) {
			return macData.getMac().getAlgorithmId();
		} else {
			AlgorithmIdentifier prfAlgId = new AlgorithmIdentifier(cryptoConfig.getDefaultDSTU4145DigestAlgOid(), DERNull.INSTANCE);
			return prfAlgId;
		}
	}
	/**
	 * SHA-1 selects PBES1. GOST 34.311 and the DSTU 7564 family select PBES2 with the matching
	 * digest. Any other PRF throws.
	 */
	private AlgorithmIdentifier generatePBESAlgId() throws CCX509UnsupportedAlgorithmException {
		ASN1ObjectIdentifier prfAlgOid = getMacPrfAlgId().getAlgorithm();
		AlgorithmIdentifier pbesAlgId;
		if (prfAlgOid.equals(CryptoOids.id_sha1)) {
			pbesAlgId = PBEEncryption.generatePBES1AlgId();
		} else if (prfAlgOid.equals(CryptoOids.id_gost34311)) {
			pbesAlgId = PBEEncryption.generatePBES2AlgId("GOST34311");
		} else {
			CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = CryptoAlgsConfig.getDigestDescriptor(prfAlgOid);
			if (digestAlgDesc.getAlgFamilyName().equals("DSTU7564")) {
				pbesAlgId = PBEEncryption.generatePBES2AlgId("DSTU7564");
			} else {
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм PRF: " + prfAlgOid.getId());
			}
		}
		return pbesAlgId;
	}
	
	/**
	 * All cached collections are cleared first, so a reload never mixes old and new entries. A
	 * loaded container never changes its PRF afterwards (canSetPrf = false).
	 */
	public void load(InputStream is) throws CCX509KeyContainerException, CCX509InvalidPasswordException {
		rwLock.writeLock().lock();
		try {
			try {
				certificates.clear();
				privateKeys.clear();
				certificateRequests.clear();
				unknownPrivateKeys.clear();
				modificationCount = 0;
				noncompliant = false;
				canSetPrf = false;
	
				PfxLoader loader = PfxLoader.getPfxInstance(is);
				this.macData = loader.getMacData();
				this.safes = loader.loadAndDecrypt(this.passwordChars);
				
				for (SafeContentsInfo sci : safes) {
					SafeContents sc = sci.getSafeContents();
					loadSafeContents(sc, this.passwordChars);
				}
			}  catch (CCX509InvalidKeyContainerException e) {
				throw new CCX509InvalidKeyContainerException(e.get_error_code(), "Помилка завантаження ключового контейнера: " + e.getLocalizedMessage(), e);
			}
			
			// This runs after all bags are parsed, because it needs the complete certificate list.
			fixSinglePrivateKeyId();
			
			// reset modification count to zero because load should not be considered a modification
			modificationCount = 0;
			
			if (isNoncompliant())
				DebugHelper.println("PfxContainer: some keys in container are noncompliant, read-only mode is forced.");
		} finally {
			rwLock.writeLock().unlock();
		}
		
		// Called outside the write lock, after the lock has been released.
		onPostInit();
	}
	
	public void load() throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		try (InputStream is = containerIo.get_input_stream()) {
			load(is);
		}
	}
	
	/**
	 * A key without a localKeyId cannot be indexed, so it goes to unknownPrivateKeys. It is kept
	 * so a password change can still re-encrypt it.
	 */
	protected void loadPrivateKey(SafeContents sc, SafeBag bag, PrivateKeyInfo privateKeyInfo) {
		try {
			KeyIdentifier keyId = privateKeyInfo.getLocalKeyId();
			if (null == keyId)
				keyId = PKCS12Utils.getLocalKeyId(bag.getAttributes());
			if (null == keyId)
				throw new IllegalArgumentException("Відсутній ідентифікатор у особистого ключа.");
			PrivateKeyWithLocation priKey = new PrivateKeyWithLocation(sc, bag, new PrivateKeyWithId(privateKeyInfo, keyId));
			// A second key with the same id replaces the first one in the map.
			privateKeys.put(keyId, priKey);
			
			// auto-add certificates included in the private key
			// they are added as transient certificates only
			CCX509Certificate userCert = privateKeyInfo.getUserCertificate();
			if (null != userCert) {
				// Certificates embedded in the key are added as transient only, so they are never
				// written to the container.
				addCertificate(userCert, false);
			}
			Collection<? extends CCX509Certificate> cACertificates = privateKeyInfo.getCACertificates();
			for (CCX509Certificate cert : cACertificates) {
				addCertificate(cert, false);
			}
			
			if (privateKeyInfo.isNonCompliant()) {
				this.noncompliant = true;
			}
		} catch (IllegalArgumentException e) {
			DebugHelper.println("Помилка у форматі особистого ключа: " + e.getLocalizedMessage());
			DebugHelper.println(e);
			unknownPrivateKeys.add(new PrivateKeyInfoWithLocation(privateKeyInfo, sc, bag));
		}
	}
	protected void loadFromPrivateKeyBag(SafeContents sc, PrivateKeyBag priKeyBag) {
		PrivateKeyInfo privateKeyInfo = priKeyBag.getPrivateKeyInfo();
		loadPrivateKey(sc, priKeyBag, privateKeyInfo);
	}
	/**
	 * When decryption fails or the algorithm is unsupported, the key is only logged and dropped.
	 * It is not added to unknownPrivateKeys.
	 */
	protected void loadFromPKCS8ShroudedKeyBag(SafeContents sc, PKCS8ShroudedKeyBag keyBag, char[] password) {
		try {
			PrivateKeyInfo privateKeyInfo = PKCS12Utils.decryptPrivateKey(keyBag.getEncryptedPrivateKey(), password);
			// The id inside the key takes precedence. The bag's localKeyId attribute is used only
			// when the key carries none.
			if (privateKeyInfo.getLocalKeyId() == null) {
				KeyIdentifier keyId = keyBag.getLocalKeyId();
				if (null != keyId)
					privateKeyInfo.setLocalKeyId(keyId);
			}
			loadPrivateKey(sc, keyBag, privateKeyInfo);
		} catch (CCX509UnsupportedAlgorithmException e) {
			DebugHelper.println("addFromPKCS8ShroudedKeyBag:");
			DebugHelper.println(e);
		} catch (CCX509CipherException e) {
			DebugHelper.println("addFromPKCS8ShroudedKeyBag:");
			DebugHelper.println(e);
		} catch (CCX509InvalidFormatException e) {
			DebugHelper.println("addFromPKCS8ShroudedKeyBag:");
			DebugHelper.println(e);
		}
	}
	
	/**
	 * Certificate request containers are indexed by subject key id. Any other secret type is kept
	 * as-is, with its location, so it is written back unchanged.
	 */
	protected void loadSecretBag(SafeContents sc, SecretBag bag) {
		if (bag.getSecretTypeId().equals(DSTUObjectIdentifiers.SECRET_BAG_CERT_REQUEST_CONTAINER)) {
			try {
				CertificateRequestContainer requestContainer = CertificateRequestContainer.getInstance(bag.getSecret());
				KeyIdentifier keyId = requestContainer.getSubjectKeyId();
				if (null == keyId)
					throw new IllegalArgumentException("Відсутній ідентифікатор ключа у запиті на сертифікацію.");
				this.certificateRequests.put(keyId, new CertificateRequestContainerWithLocation(requestContainer, sc, bag));
			} catch (CCX509InvalidFormatException e) {
				DebugHelper.println("Помилка у форматі запиту на сертифікацію.");
				DebugHelper.println(e);
			}
		} else {
			this.secretBags.add(new AbstractMap.SimpleEntry<PfxObjectLocation, SecretBag>(new PfxObjectLocation(sc, bag), bag));
		}
	}
	protected void loadCertBag(SafeContents sc, CertBag bag) {
		if (bag.isX509Certificate()) {
			try {
				CCX509Certificate cert = CCX509Certificate.getInstance(bag.getX509CertificateOctets().getOctets());
				CertificateWithLocation certLoc = new CertificateWithLocation(cert, sc, bag);
				// Certificates are indexed by subject key id. A later certificate with the same id
				// replaces the earlier one.
				this.certificates.put(new KeyIdentifier(cert.getSubjectKeyID()), certLoc);
			} catch (CertificateParsingException | IllegalArgumentException e) {
				DebugHelper.println("Помилка у сертифікаті: " + e.getLocalizedMessage());
				DebugHelper.println(e);
			}
		}
	}
	/**
	 * Nested SafeContentsBags are loaded recursively, using the same password.
	 */
	protected void loadSafeContents(SafeContents sc, char[] password) {
		Collection<? extends SafeBag> bagList = sc.getBagList();
		for (Iterator<? extends SafeBag> it = bagList.iterator(); it.hasNext();) {
			SafeBag safeBag = it.next();
			BagType bagType = safeBag.getBagType();
			switch (bagType) {
			case keyBag:
				loadFromPrivateKeyBag(sc, (PrivateKeyBag)safeBag);
				break;
			case pkcs8ShroudedKeyBag:
				loadFromPKCS8ShroudedKeyBag(sc, (PKCS8ShroudedKeyBag)safeBag, password);
				break;
			case certBag:
				loadCertBag(sc, (CertBag)safeBag);
				break;
			case secretBag:
				loadSecretBag(sc, (SecretBag)safeBag);
				break;
			case safeContentsBag:
				loadSafeContents(((SafeContentsBag)safeBag).getSafeContents(), password);
				break;
			default:
				DebugHelper.println("Ігнорується непідтримуваний тип SafeBag: " + safeBag.getBagType());
			}
		}
	}
	
	/**
	 * Wipes the password copy held by this object. The container can't be encrypted or saved with
	 * a password afterwards.
	 */
	@Override
	public void close() {
		super.close();
		if (this.passwordChars != null)
			Arrays.fill(this.passwordChars, '\0');
	}
	@Override
	public ScmMediaType get_media_type() {
		return null;
	}
	@Override
	public String get_manufacturer() {
		return "";
	}
	@Override
	public String get_serial() {
		return "";
	}
	/**
	 * A noncompliant container reports READ_ONLY, and flush then skips writing.
	 */
	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
		return isNoncompliant() ? readOnlyFeatures : stdFeatures;
	}
	@Override
	public long getFreePublicMemory() {
		return Long.MAX_VALUE;
	}
	
	@Override
	public String getModel() {
		return "PFX key container";
	}
	
	/* KeyMediaProviderInfo interface implementation */
	@Override
	public KeyMediaProviderInfo get_info() {
		return this;
	}
	
	/**
	 * The lock only covers the map lookup. The returned key is used outside the lock.
	 */
	@Override
	public PrivateKeyWithId getPrivateKey(KeyIdentifier keyId) {
		PrivateKeyWithLocation priKeyWithLocation;
		rwLock.readLock().lock();
		try {
			priKeyWithLocation = this.privateKeys.get(keyId);
			if (null == priKeyWithLocation)
				return null;
		} finally {
			rwLock.readLock().unlock();
		}

		PrivateKeyWithId priKeyWithId = priKeyWithLocation.getPrivateKey();
		return priKeyWithId;
	}	
	@Override
	public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier privateKeyId) throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException {
		PrivateKeyWithLocation priKeyWithLocation;
		rwLock.readLock().lock();
		try {
			priKeyWithLocation = this.privateKeys.get(privateKeyId);
			if (null == priKeyWithLocation)
				throw new CCX509NoActiveKeyException(MessageFormat.format("Відсутній особистий ключ keyId={0}.", privateKeyId.toString()));
		} finally {
			rwLock.readLock().unlock();
		}
		
		PrivateKeyWithId priKeyWithId = priKeyWithLocation.getPrivateKey();
		SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, priKeyWithId.getPrivateKey(), priKeyWithId.getKeyId());
		return provider;
	}
	@Override
	public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509NoActiveKeyException,
			CCX509UnsupportedAlgorithmException {
		KeyIdentifier activeKeyId = getActiveKeyId(KeyType.SIGNATURE);
		if (null == activeKeyId) {
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ.");
		}
		return initSign(sigAlgOid, activeKeyId);
	}
	/**
	 * Returns the signing key belonging to the first pending SIGNATURE certificate request that
	 * has a matching private key.
	 */
	@Override
	public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException {
		rwLock.readLock().lock();
		try {
			for (CertificateRequestContainerWithLocation requestWithLocation : this.certificateRequests.values()) {
				if (requestWithLocation.getRequestContainer().getKeyType() == KeyType.SIGNATURE) {
					KeyIdentifier keyId = requestWithLocation.getKeyId();
					PrivateKeyWithLocation priKeyWithLocation = this.privateKeys.get(keyId);
					if (null != priKeyWithLocation) {
						PrivateKeyWithId priKeyWithId = priKeyWithLocation.getPrivateKey();
						SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, priKeyWithId.getPrivateKey(), priKeyWithId.getKeyId());
						return provider;
					}
				}
			}
		} finally {
			rwLock.readLock().unlock();
		}
		throw new CCX509NoActiveKeyException("Відсутній наступний особистий ключ.");
	}

	/**
	 * Turning an encrypted container into an unencrypted one is refused. Keys are re-encrypted
	 * whenever a new password is given. For a container that never had a password, a null
	 * new_password fails on toCharArray.
	 */
	@Override
	public void changePassword(String current_password, String new_password) throws CCX509KeyContainerException {
		if (this.passwordChars != null && null == new_password)
			throw new CCX509KeyContainerException("Створення незашифрованого ключового контейнера не підтримується.");
		rwLock.writeLock().lock();
		try {
			if (null != new_password) {
				try {
					char[] newPasswordChars = new_password.toCharArray();
					reencryptPrivateKeys(newPasswordChars);
					
					modificationCount++;
				} catch (CCX509Exception e) {
					throw new CCX509KeyContainerException("Помилка при перешифруванні контейнера новим паролем: " + e.getLocalizedMessage(), e);
				}
			}
			// The new password is stored only after re-encryption succeeds, so a failure leaves
			// the old password in place.
			this.passwordChars = new_password.toCharArray();
		} finally { 
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * The PRF is chosen from the key algorithm before generation starts. On a new container, this
	 * fixes the MAC digest and the PBES scheme of the first save.
	 */
	@Override
	public PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters keyGenParams)
			throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException, CCX509KeyGenerationException {
		AlgorithmIdentifier algId = keyGenParams.getAlgorithmId();
		AlgorithmIdentifier keyIdAlgId = keyGenParams.getKeyIdAlgId();
		String algName;
		try {
			ASN1ObjectIdentifier keyGenAlgOid = JCEHelper.getKeyGenAlgOidFromOid(algId.getAlgorithm()); 
			algName = JCEHelper.keyAlgOidToKeyAlgName(keyGenAlgOid);
			setPrfForKeySigAlgOid(keyGenAlgOid);
		} catch (CCX509UnsupportedAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм виробляємого ключа %s", algId.getAlgorithm().getId()), e);
		}
		
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algName);
			// For algorithms that need explicit domain parameters, they are decoded from the DER
			// parameters in the AlgorithmIdentifier. Otherwise the bit length is used and must be
			// positive.
			if (JCEHelper.jceAlgorithmParametersNeedToBeSet(algId)) {
				AlgorithmParameters algParams = AlgorithmParameters.getInstance(algName);
				
				// for keyGen.initialize(AlgorithmParameterSpec)
				DEREncodable derPubKeyAlgParams = algId.getParameters();
				byte[] pubKeyAlgParamsBytes = derPubKeyAlgParams.getDERObject().getDEREncoded();
				try {
					algParams.init(pubKeyAlgParamsBytes);
				} catch (IOException e) {
					throw new CCX509InvalidFormatException("Помилка у форматі параметрів алгоритму виробляємого ключа: " + e.getLocalizedMessage(), e);
				}
				AlgorithmParameterSpec pubKeyAlgParamSpec;
				try {
					pubKeyAlgParamSpec = algParams.getParameterSpec(AlgorithmParameterSpec.class);
				} catch (InvalidParameterSpecException e) {
					throw new CCX509UnsupportedAlgorithmException("Помилка у специфікації параметрів алгоритму: " + e.getLocalizedMessage(), e);
				}
				try {
					keyGen.initialize(pubKeyAlgParamSpec);
				} catch (InvalidAlgorithmParameterException e) {
					throw new CCX509UnsupportedAlgorithmException("Помилка у параметрах алгоритму виробляємого ключа: " + e.getLocalizedMessage(), e);
				}
				// end for keyGen.initialize(AlgorithmParameterSpec)
			} else {
				int keyBitLength = keyGenParams.getKeyBitLength();
				if (keyBitLength <= 0)
					throw new CCX509KeyGenerationException(String.format("Неприпустиме значення довжини виробляємого ключа: (%d).", keyBitLength));
				try {
					keyGen.initialize(keyBitLength);
				} catch (InvalidParameterException e) {
					throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримувана довжина виробляемого ключ (%d): %s", keyBitLength, e.getLocalizedMessage()), e);
				}
			}
			KeyPair keyPair = keyGen.generateKeyPair();
			
			PublicKey pubKey = keyPair.getPublic();
			PrivateKey priKey = keyPair.getPrivate();
			
			SubjectPublicKeyInfo pubKeyInfo = JCEHelper.getSpkiFromPublicKey(pubKey);
			PrivateKeyInfo priKeyInfo = JCEHelper.toPrivateKeyInfo(priKey);
			// The public key bits are stored inside the private key info, so getPublicKey can
			// rebuild the public key without a certificate.
			priKeyInfo.setPublicKeyBits(pubKeyInfo.getPublicKeyData());
			
			KeyIdentifier keyId = KeyIdentifier.getInstance(pubKeyInfo, keyIdAlgId);
			priKeyInfo.setLocalKeyId(keyId);
			
			PublicKeyWithKeyId pubKeyWithId = new PublicKeyWithKeyId(pubKey, keyId);

			rwLock.writeLock().lock();
			try {
				// The key has no location yet. It is linked into a SafeContents on the next save.
				privateKeys.put(keyId, new PrivateKeyWithLocation(null, null, new PrivateKeyWithId(priKeyInfo, keyId)));
				modificationCount++;
			} finally {
				rwLock.writeLock().unlock();
			}
			
			return pubKeyWithId;
		} catch (NoSuchAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм виробляємого ключа %s(%s): %s", algName, algId.getAlgorithm().getId(), e.getLocalizedMessage()), e);
		}
    }

	/**
	 * A persistent certificate is refused if one with the same id exists. It replaces any pending
	 * request for that key and removes the transient copy. Transient certificates return true only
	 * when they replace an existing transient entry with the same id.
	 */
	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) {
		KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
		
		if (nonVolatile) {
			// The check happens under the read lock and the insert under the write lock. Between
			// the two, another thread could add the same id.
			rwLock.readLock().lock();
			try {
				if (this.certificates.containsKey(keyId))
					return false;
			} finally {
				rwLock.readLock().unlock();
			}
			
			rwLock.writeLock().lock();
			try {
				CertificateWithLocation newCertWithLocation = new CertificateWithLocation(cert, null, null);
				this.certificates.put(keyId, newCertWithLocation);
				
				CertificateRequestContainerWithLocation certReqWithLocation = this.certificateRequests.get(keyId);
				if (null != certReqWithLocation) {					
					if (!certReqWithLocation.removeFromPfx()) {
						DebugHelper.println("Error removing certificate request from pfx structure: keyId=" + keyId);
					}
					if (null == this.certificateRequests.remove(keyId)) {
						DebugHelper.println("Error removing certificate request from pfx cache: keyId=" + keyId);
					}
				}
				// no error checking, already inside r/w lock
				transientCertificates.remove(keyId);
				
				modificationCount++;
			} finally {
				rwLock.writeLock().unlock();
			}
		} else {
			rwLock.writeLock().lock();
			try {
				if (this.transientCertificates.put(keyId, cert) == null)
					return false;
			} finally {
				rwLock.writeLock().unlock();
			}
		}

		return true;
	}

	@Override
	public void removePrivateKey(KeyIdentifier keyId) {
		rwLock.writeLock().lock();
		try {
			PrivateKeyWithLocation priKeyWithLocation = privateKeys.get(keyId);
			if (null == priKeyWithLocation) // already removed
				return;
			boolean keyRemoved = priKeyWithLocation.removeFromPfx();
			if (keyRemoved) {
				privateKeys.remove(keyId);
				modificationCount++;
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public CertificateRequestContainer getCertificationRequest(KeyType keyType) {
		rwLock.readLock().lock();
		try {
			for (CertificateRequestContainerWithLocation requestContainerWithLocation : certificateRequests.values()) {
				CertificateRequestContainer request = requestContainerWithLocation.getRequestContainer();
				if (request.getKeyType() == keyType)
					return request;
			}
		} finally {
			rwLock.readLock().unlock();
		}
		return null;
	}
	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		ArrayList<CertificateRequestContainer> requestList = new ArrayList<>();

		rwLock.readLock().lock();
		try {
			for (CertificateRequestContainerWithLocation requestWithLocation : this.certificateRequests.values()) {
				requestList.add(requestWithLocation.getRequestContainer());
			}
		} finally {
			rwLock.readLock().unlock();
		}
		return requestList;
	}
	/**
	 * modificationCount can go up by up to 3 here. Only its being non-zero matters.
	 */
	@Override
	public void removeCertificationRequest(KeyIdentifier requestKeyId, boolean deletePrivateKey) throws CCX509KeyContainerException {
		rwLock.writeLock().lock();
		try {
			CertificateRequestContainerWithLocation requestWithLocation = this.certificateRequests.remove(requestKeyId);
			if (deletePrivateKey) {
				PrivateKeyWithLocation priKeyWithLocation = this.privateKeys.remove(requestKeyId);
				if (null != priKeyWithLocation)
					modificationCount++;
				
				if (null != priKeyWithLocation) {
					boolean removedSafeBag = priKeyWithLocation.removeFromPfx();
					if (removedSafeBag)
						modificationCount++;
				}
			}
			if (null != requestWithLocation) {
				boolean removedSafeBag = requestWithLocation.removeFromPfx();				
				if (removedSafeBag)
					modificationCount++;
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Any pending request of the same key type for a different key is removed first. Its private
	 * key is also deleted, but only when no certificate for that key exists.
	 */
	@Override
	public void addCertificationRequest(CertificateRequestContainer request) throws CCX509KeyContainerException {
		rwLock.writeLock().lock();
		try {
			KeyIdentifier keyId = request.getSubjectKeyId();
			
			// first remove pending certificate requests of the same type
			ArrayList<CertificateRequestContainerWithLocation> requestsToBeDeleted = new ArrayList<>();
			for (CertificateRequestContainerWithLocation certReqWithLocation : this.certificateRequests.values()) {
				CertificateRequestContainer reqCont = certReqWithLocation.getRequestContainer();
				if ((reqCont.getKeyType() == request.getKeyType()) && !(reqCont.getSubjectKeyId().equals(keyId))) {
					requestsToBeDeleted.add(certReqWithLocation);
				}
			}
			for (CertificateRequestContainerWithLocation certReqWithLocation : requestsToBeDeleted) {
				KeyIdentifier deleteKeyId = certReqWithLocation.getKeyId();
				CCX509Certificate cert = this.getCertificate(deleteKeyId);
				boolean removePrivateKey = cert == null;
				this.removeCertificationRequest(deleteKeyId, removePrivateKey);
			}
			
			// add or replace certificate request
			CertificateRequestContainerWithLocation certReqWithLocation = this.certificateRequests.get(keyId);
			if (null != certReqWithLocation) {
				// An equal request is kept with its existing location and does not count as a
				// modification.
				if (!certReqWithLocation.getRequestContainer().equals(request)) {
					this.certificateRequests.replace(keyId, new CertificateRequestContainerWithLocation(request, null, null));
					modificationCount++;
				}
			} else {
				this.certificateRequests.put(keyId, new CertificateRequestContainerWithLocation(request, null, null));
				modificationCount++;
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	/**
	 * Returns false when there is no matching private key. Returns true when the certificate is
	 * already stored. Otherwise the certificate is stored persistently.
	 */
	@Override
	public boolean activateKey(CCX509Certificate cert) throws CCX509Exception {
		rwLock.writeLock().lock();
		try {
			KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());

			// if private key not present, return false
			PrivateKeyWithLocation privateKeyWithLocation = this.privateKeys.get(keyId);
			if (null == privateKeyWithLocation)
				return false;
			
			// if certificate already present, return true
			CertificateWithLocation certWithLocation = this.certificates.get(keyId);
			if (null != certWithLocation)
				return true;

			return this.addCertificate(cert, true);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Lookup order: certificate, then pending request, then the public key bits embedded in the
	 * private key. A decoding failure at the last step gives null.
	 */
	@Override
	public PublicKey getPublicKey(KeyIdentifier key_id) {
		CCX509Certificate cert = this.getCertificate(key_id);
		if (null != cert)
			return cert.getPublicKey();

		rwLock.readLock().lock();
		try {
			CertificateRequestContainerWithLocation requestWithLocation = this.certificateRequests.get(key_id);
			if (null != requestWithLocation)
				return requestWithLocation.getPublicKey();

			PrivateKeyWithLocation priKeyWithLocation = this.privateKeys.get(key_id);
			if (null == priKeyWithLocation)
				return null;
			
			SubjectPublicKeyInfo spki = priKeyWithLocation.getPrivateKey().getPrivateKeyInfo().getSubjectPublicKeyInfo();
			if (null == spki) {
				return null;
			}
			try {
				PublicKey pubKey = JCEHelper.spkiToPublicKey(spki);
				return pubKey;
			} catch (Exception e) {
				return null;
			}
		} finally {
			rwLock.readLock().unlock();
		}
	}

	public boolean isModified() {
		return modificationCount != 0;
	}
	/**
	 * Writes only when there are changes or when forced. A read-only container is never written,
	 * not even when forced.
	 */
	@Override
	public void flush(boolean force) throws CCX509KeyContainerException {
		if (force || modificationCount > 0) {
    		if (getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)) {
    			DebugHelper.println("PfxContainer: skipping flush due to read-only feature set.");
    			return;
    		}

			try {
				OutputStream os = containerIo.get_output_stream();
				boolean encrypt = (passwordChars != null);
				
				doSaveContainer(os, encrypt);
			} catch (IOException|CCX509Exception e) {
				throw new CCX509KeyContainerException("Помилка збереження контейнера: " + e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Unlike flush, this ignores the read-only feature set and writes to any stream. Asking for
	 * encryption without a password throws, and that exception is not wrapped.
	 */
	public void saveAs(OutputStream os, boolean encrypt) throws CCX509KeyContainerException {
		try {
			if (encrypt && null == passwordChars)
				throw new IllegalArgumentException("Неможливо збереження контейнера у зашифрованому виді оскільки не встановлений пароль шифрування.");
			doSaveContainer(os, encrypt);
		} catch (IOException|CCX509Exception e) {
			throw new CCX509KeyContainerException("Помилка збереження контейнера: " + e.getLocalizedMessage(), e);
		}
		
	}

	public Collection<SecretBag> getSecrets() {
		rwLock.readLock().lock();
		try {
			ArrayList<SecretBag> foundSecretsList = new ArrayList<>();
			for (Iterator<AbstractMap.Entry<PfxObjectLocation, SecretBag>> it = secretBags.iterator(); it.hasNext();) {
				SecretBag bag = it.next().getValue();
				foundSecretsList.add(bag);
			}
			return foundSecretsList;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	public Collection<SecretBag> getSecrets(ASN1ObjectIdentifier oid) {
		rwLock.readLock().lock();
		try {
			ArrayList<SecretBag> foundSecretsList = new ArrayList<>();
			for (Iterator<AbstractMap.Entry<PfxObjectLocation, SecretBag>> it = secretBags.iterator(); it.hasNext();) {
				SecretBag bag = it.next().getValue();
				if (oid.equals(bag.getSecretTypeId()))
					foundSecretsList.add(bag);
			}
			return foundSecretsList;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Secrets have no owning SafeContents until the next save links them.
	 */
	public void addSecret(SecretBag secretBag) {
		if (null == secretBag)
			throw new NullPointerException();
		rwLock.writeLock().lock();
		try {
			this.secretBags.add(new AbstractMap.SimpleEntry<>(new PfxObjectLocation(null, secretBag), secretBag));
			modificationCount++;
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns copies in new lists. Unreadable keys are exposed as raw PrivateKeyInfo.
	 */
	public Collection<PrivateKeyInfo> getUnknownPrivateKeys() {
		if (null == unknownPrivateKeys || unknownPrivateKeys.isEmpty())
			return Collections.emptyList();

		ArrayList<PrivateKeyInfo> keyList = new ArrayList<>();
		for (PrivateKeyInfoWithLocation priKeyWithLoc : unknownPrivateKeys) {
			PrivateKeyInfo priKeyInfo = priKeyWithLoc.getPrivateKeyInfo();
			keyList.add(priKeyInfo);
		}
		return keyList;
	}

	/**
	 * Unreadable keys are handled first, then decrypted ones. A key that already sits in a
	 * shrouded bag keeps the encryption algorithm it had, so only the password changes. Any other
	 * key gets a new PBES identifier derived from the current MAC PRF.
	 */
	protected void reencryptPrivateKeys(char[] newPasswordChars) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		AlgorithmIdentifier encryptionAlgId;
		// first re-encrypt previously read and undecrypted private keys
		for (Iterator<PrivateKeyInfoWithLocation> itPriKeyInfo = this.unknownPrivateKeys.iterator(); itPriKeyInfo.hasNext();) {
			PrivateKeyInfoWithLocation priKeyWithLocation = itPriKeyInfo.next();
			SafeContents sc = priKeyWithLocation.getOwningSafeContents();
			SafeBag bag = priKeyWithLocation.getOwningSafeBag();
			
			// Unreadable keys that were stored in a plain PrivateKeyBag are skipped, so they stay
			// unencrypted after the password change.
			if (null != bag) {
				if (!(bag instanceof PKCS8ShroudedKeyBag))
					continue;
				encryptionAlgId = ((PKCS8ShroudedKeyBag)bag).encryptedPrivateKey.getEncryptionAlgorithm();
			} else {
				encryptionAlgId = generatePBESAlgId();
			}
			
			Collection<? extends Attribute> attributes;
			if (null != bag)
				attributes = bag.getAttributes();
			else {
				attributes = null;
			}
			
			EncryptedPrivateKeyInfo encryptedPrivateKey = PKCS12Utils.encryptPrivateKey(priKeyWithLocation.getPrivateKeyInfo(), encryptionAlgId, newPasswordChars);
			PKCS8ShroudedKeyBag newKeyBag = new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
			priKeyWithLocation.setLocation(sc, newKeyBag);				
		}
		
		// then re-encrypt previously read and decrypted private keys
		for (Iterator<PrivateKeyWithLocation> itPriKeys = privateKeys.values().iterator(); itPriKeys.hasNext();) {
			PrivateKeyWithLocation priKeyWithLocation = itPriKeys.next();
			SafeContents sc = priKeyWithLocation.getOwningSafeContents();
			SafeBag bag = priKeyWithLocation.getOwningSafeBag();
			
			// Keys not yet linked to a SafeContents (for example, freshly generated ones) are
			// skipped here. They are encrypted with the current password when they are linked
			// during save.
			if ( (null == sc) || (null == bag) )
				continue;
			
			// encryptionAlgId is taken either from structures used in the past, or the new one is created if there is none
			if (null != bag && bag instanceof PKCS8ShroudedKeyBag) {
				encryptionAlgId = ((PKCS8ShroudedKeyBag)bag).encryptedPrivateKey.getEncryptionAlgorithm();
			} else {
				encryptionAlgId = generatePBESAlgId();
			}
			ArrayList<Attribute> attributes = new ArrayList<>(bag.getAttributes());
			// The localKeyId attribute is added when it is missing, so the key can still be
			// matched to its certificate after the next load.
			if (PKCS12Utils.getLocalKeyId(attributes) == null) {
				DERSet values=new DERSet(new DEROctetString(priKeyWithLocation.getPrivateKey().getKeyId().getBytes()));
				Attribute attr=new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, values);
				attributes.add(attr);
			}
			EncryptedPrivateKeyInfo encryptedPrivateKey = PKCS12Utils.encryptPrivateKey(priKeyWithLocation.getPrivateKey().getPrivateKeyInfo(), encryptionAlgId, newPasswordChars);
			PKCS8ShroudedKeyBag newKeyBag = new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
			priKeyWithLocation.setLocation(sc, newKeyBag);
		}
	}
	protected SafeBag createPrivateKeyBag(PrivateKeyWithId privateKey, boolean encrypt) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		ArrayList<Attribute> attributes = new ArrayList<>();
		DERSet values = new DERSet(new DEROctetString(privateKey.getKeyId().getBytes()));
		Attribute attr = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, values);
		attributes.add(attr);

		SafeBag newKeyBag;
		if (encrypt) {
			AlgorithmIdentifier encryptionAlgId = generatePBESAlgId();
			EncryptedPrivateKeyInfo encryptedPrivateKey = PKCS12Utils.encryptPrivateKey(privateKey.getPrivateKeyInfo(), encryptionAlgId, this.passwordChars);
			newKeyBag = new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
		} else {
			newKeyBag = new PrivateKeyBag(privateKey.getPrivateKeyInfo(), attributes);
		}
		return newKeyBag;		
	}
	
	/**
	 * Returns the first SafeContents with a matching encryption flag, so repeated saves reuse the
	 * same one instead of adding more. A new one is appended to safes and is serialized on save.
	 */
	protected SafeContentsInfo findSuitableSafeContentsOrCreate(boolean encrypted) {
		SafeContentsInfo safeContents = null;
		
		// try to find a suitable SafeContents based on encryption flag
		for (SafeContentsInfo sci : this.safes) {
			if (sci.shouldBeEncrypted() == encrypted) {
				safeContents = sci;
				break;
			}
		}
		
		// nothing found, create a new SafeContents and add to the list of all SafeContents
		if (null == safeContents) {
			safeContents = new SafeContentsInfo(new SafeContents(), encrypted);
			this.safes.add(safeContents);
		}
		
		return safeContents;
	}
	/**
	 * New private keys always go into the SafeContents not marked for encryption. When encryption
	 * is on, each key is protected on its own as a PKCS8ShroudedKeyBag, not by an outer
	 * EncryptedData.
	 */
	protected void linkageLinkPrivateKeys(boolean encryptPrivateKeys) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		SafeContentsInfo unencryptedSafeContents = findSuitableSafeContentsOrCreate(false);
		for (PrivateKeyWithLocation key : this.privateKeys.values()) {
			if (null == key.getOwningSafeContents()) {
				SafeContents sc = unencryptedSafeContents.getSafeContents();
				SafeBag newBag = createPrivateKeyBag(key.getPrivateKey(), encryptPrivateKeys);
				key.setLocation(sc, newBag);
			}
		}
		// A SafeContents that was created here but received no bags is removed again, so no empty
		// entry is serialized.
		if (unencryptedSafeContents.getSafeContents().getBagList().isEmpty())
			safes.remove(unencryptedSafeContents);
	}
	/**
	 * Certificates without a location go into the first SafeContents whose encryption flag matches
	 * the save mode, or into a new one.
	 */
	protected void linkageLinkCertificates(boolean encrypt) {
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		for (CertificateWithLocation cert : this.certificates.values()) {
			if (null == cert.getOwningSafeContents()) {
				CertBag newBag = new CertBag(new DEROctetString(cert.getCertificate().getDEREncoded()));
				cert.setLocation(encryptedSafeContents.getSafeContents(), newBag);
			}
		}
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty())
			safes.remove(encryptedSafeContents);
	}
	protected void linkageLinkCertificateRequests(boolean encrypt) {
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		for (CertificateRequestContainerWithLocation certRequest : this.certificateRequests.values()) {
			if (null == certRequest.getOwningSafeContents()) {
				SecretBag newBag = new SecretBag(DSTUObjectIdentifiers.SECRET_BAG_CERT_REQUEST_CONTAINER, certRequest.getRequestContainer());
				certRequest.setLocation(encryptedSafeContents.getSafeContents(), newBag);
			}
		}
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty())
			safes.remove(encryptedSafeContents);
	}
	/**
	 * The early return keeps an empty secret list from creating and then discarding a
	 * SafeContents.
	 */
	protected void linkageLinkSecretBags(boolean encrypt) {
		if (secretBags.isEmpty())
			return;
		
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		for (Map.Entry<PfxObjectLocation, SecretBag> entry : this.secretBags) {
			PfxObjectLocation location = entry.getKey();
			if (null == location.getOwningSafeContents()) {
				location.setLocation(encryptedSafeContents.getSafeContents(), entry.getValue());
			}
		}
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty())
			safes.remove(encryptedSafeContents);
	}

	protected void linkagePurgeSafeContents(SafeContents sc) {
		
	}
	/**
	 * linkagePurgeSafeContents does nothing for now, so this pass only drops SafeContents whose
	 * bag list is empty.
	 */
	protected void linkagePurgeSafes() {
		for (SafeContentsInfo sci : safes)
			linkagePurgeSafeContents(sci.getSafeContents());

		for (Iterator<SafeContentsInfo> it = safes.iterator(); it.hasNext();) {
			SafeContentsInfo sci = it.next();
			if (sci.getSafeContents().getBagList().isEmpty())
				it.remove();
		}
	}
	
	/**
	 * Saving first links every in-memory object without a location (keys, certificates, requests,
	 * secrets) into a SafeContents, then drops empty SafeContents, then serializes. It also locks
	 * the PRF choice (canSetPrf = false), so later key generation cannot change the MAC digest of
	 * a container already written.
	 */
	protected void doSaveContainer(OutputStream os, boolean encrypt) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException, IOException {
		rwLock.writeLock().lock();
		try {
			canSetPrf = false;
	
			linkageLinkPrivateKeys(encrypt);
			linkageLinkCertificates(encrypt);
			linkageLinkCertificateRequests(encrypt);
			linkageLinkSecretBags(encrypt);
			linkagePurgeSafes();
			
			ArrayList<ContentInfo> contentInfoList = new ArrayList<>();
			for (SafeContentsInfo sci : safes) {
				SafeContents sc = sci.getSafeContents();
				if (sc.getBagList().isEmpty())
					continue;
				
				// A SafeContents is encrypted only when both the save asks for encryption and the
				// SafeContents was marked as one to encrypt. An unencrypted save writes every
				// SafeContents as plain data.
				if (encrypt && sci.shouldBeEncrypted()) {
					byte[] plainData = sc.getDERObject().getDEREncoded();
					// A fresh PBES algorithm identifier is generated for each encrypted
					// SafeContents. Its PRF follows the MAC digest, so the MAC and the bag
					// encryption always use the same digest family.
					AlgorithmIdentifier encryptionAlgId = generatePBESAlgId();
					byte[] cipherText = PBEEncryption.encryptPBES(encryptionAlgId, plainData, this.passwordChars);
					EncryptedData encryptedData = new EncryptedData(PKCSObjectIdentifiers.data, encryptionAlgId, new DEROctetString(cipherText));
					ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.encryptedData, encryptedData);
					contentInfoList.add(ci);
				} else {
					ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(sc));
					contentInfoList.add(ci);
				}
			}
			AuthenticatedSafe authSafe = new AuthenticatedSafe(contentInfoList.toArray(new ContentInfo[contentInfoList.size()]));
			
			// A MAC is written only for an encrypted save. An unencrypted container is written
			// with no MacData.
			MacData macData = null;
			if (encrypt) {
				AlgorithmIdentifier prfAlgId = getMacPrfAlgId();
				macData = PKCS12Utils.createMacData(prfAlgId, authSafe, this.passwordChars);
			}
			
			Pfx pfx = new Pfx(authSafe, macData);

			os.write(pfx.getDEREncoded());
			// The stream is closed here, so a caller's OutputStream can't be reused after saveAs
			// or flush.
			os.close();
	
			// A successful write clears the modification count, so isModified() is false and a
			// non-forced flush does nothing until the next change.
			modificationCount = 0;
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	public boolean addPrivateKey(PrivateKeyWithId privateKeyWithId) {
		rwLock.writeLock().lock();
		try {
			if (this.privateKeys.containsKey(privateKeyWithId.getKeyId()))
				return false;
			this.privateKeys.put(privateKeyWithId.getKeyId(), new PrivateKeyWithLocation(null, null, privateKeyWithId));
			this.modificationCount++;
			return true;
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	public Collection<PrivateKeyWithId> getPrivateKeys() {
		rwLock.readLock().lock();
		try {
			ArrayList<PrivateKeyWithId> list = new ArrayList<>();
			for (Iterator<PrivateKeyWithLocation> it = this.privateKeys.values().iterator(); it.hasNext();) {
				list.add(it.next().getPrivateKey());
			}
			return list;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
		LinkedHashSet<KeyIdentifier> keyIds = new LinkedHashSet<>();
		keyIds.addAll(this.privateKeys.keySet());
		return keyIds;
	}

	@Override
	protected boolean saveCertificateToMedia(
			CCX509Certificate cert)
			throws CCX509KeyContainerException {
		return this.addCertificate(cert, true);
	}

	@Override
	public CCX509Certificate getMediaCertificate(KeyIdentifier keyId) {
		rwLock.readLock().lock();
		try {
			CertificateWithLocation certWithLocation = this.certificates.get(keyId);
			if (null == certWithLocation)
				return null;
			else
				return certWithLocation.getCertificate();
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public void removeCertificateFromMedia(KeyIdentifier keyId)
			throws CCX509KeyContainerException {
		rwLock.writeLock().lock();
		try {
			CertificateWithLocation certWithLocation = this.certificates.get(keyId);
			if (null != certWithLocation) {
				if (certWithLocation.removeFromPfx()) {
					this.certificates.remove(keyId);
					this.modificationCount++;
				}
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public Collection<? extends CCX509Certificate> getMediaCertificateList() {
		LinkedHashSet<CCX509Certificate> mediaCertList = new LinkedHashSet<CCX509Certificate>();
		for (CertificateWithLocation certWithLoc : this.certificates.values()) {
			mediaCertList.add(certWithLoc.getCertificate());
		}
		return mediaCertList;
	}
}
