package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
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
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.PKIAttributes;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmMediaType;

public class JKSKeyProvider extends KeyMediaProviderBase implements KeyMediaProviderInfo {
	private static final String className = "JKSKeyProvider";
	public static final ASN1ObjectIdentifier id_sign_skid = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.1");
	public static final ASN1ObjectIdentifier id_dh_params = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.2");
	public static final ASN1ObjectIdentifier id_dh_pri_key = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.3");
	public static final ASN1ObjectIdentifier id_dh_skid = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.5");
	// kept in memory only, filled in the constructor
    protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates;
    protected HashMap<KeyIdentifier, PrivateKeyWithId> privateKeys;
    protected HashMap<KeyIdentifier, PrivateKeyWithId> dhPrivateKeys;
    
	/**
	 * The only feature advertised is read-only; key generation, password change and request
	 * storage below all throw or do nothing.
	 */
	private static final Set<? extends KeyMediaProviderFeature> features;
	static {
		Set<KeyMediaProviderFeature> fh = new HashSet<KeyMediaProviderFeature>();
		fh.add(KeyMediaProviderFeature.READ_ONLY);
		features = fh;
	}

	/**
	 * For debugging.
	 * @param methodName имя метода.
	 * @param cert сертификат.
	 */
	private static final void dumpCertInfo(String methodName, CCX509Certificate cert) {
		if (DebugHelper.debugging()) {
			DebugHelper.println(methodName + cert.toString());
			byte[] cert_encoded = cert.getDEREncoded();
			DebugHelper.println(methodName + DSTUUtils.toHex(cert_encoded));
		}
	}

	/**
	 * Конструктор
	 * @param cryptoConfig конфигурация.
	 * @param keyContainerIO ввод/вывод.
	 * @param password пароль.
	 * @throws CCX509InvalidPasswordException пароль не правильный.
	 * @throws CCX509KeyContainerException ошибка ключевого контейнера.
	 * @throws CCX509InvalidKeyContainerException недействительный ключевой контейнер.
	 * @throws IOException ошибка ввод/вывод.
	 */
	public JKSKeyProvider(CryptoConfig cryptoConfig, CCX509KeyContainerIO keyContainerIO, char[] password)
			throws CCX509InvalidPasswordException, CCX509KeyContainerException, CCX509InvalidKeyContainerException,
			IOException {
		super(cryptoConfig);
		String methodName = className + ".ctr: ";
	    this.transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
	    this.privateKeys = new HashMap<KeyIdentifier, PrivateKeyWithId>();
	    this.dhPrivateKeys = new HashMap<KeyIdentifier, PrivateKeyWithId>();
	    // Trusted certificates are loaded before the key entries. A certificate in a key's chain
	    // with the same subject key id therefore replaces the trusted one, because the chain is
	    // put into the map later.
	    JKSKeyStore jks = JKSKeyStore.getInstance(keyContainerIO.get_input_stream(), password);

		Map<String, JKSKeyStore.ProtectedEntry> keyEntries = jks.getKeys();
		Map<String, JKSKeyStore.CertificateEntry> trustedCertificates = jks.getTrustedCertificates();
		
		CCX509Certificate cert;
	    
		DebugHelper.println(methodName + "trusted certificates:");
		for (String alias : trustedCertificates.keySet()) {
			JKSKeyStore.CertificateEntry trustedCertificate = trustedCertificates.get(alias);
			// Entries of any other type are skipped, and a malformed X509 entry is skipped with a
			// log line. Neither makes construction fail.
			if (trustedCertificate.getCertType().equalsIgnoreCase("X509")) {
				try {
					cert = trustedCertificate.getCert();
					transientCertificates.put(cert.getSubjectKeyId(), cert);
					if (DebugHelper.debugging()) {
						dumpCertInfo(methodName, cert);
					}
				}
				catch(IllegalArgumentException e) {
					DebugHelper.println(methodName + "invalid trusted certificate entry with alias=" + alias);
				}
			}
			else {
				DebugHelper.println(methodName + "unsupported certificate type=" + trustedCertificate.getCertType());
			}
		}

		DebugHelper.println(methodName + "private keys:");
		for (String alias : keyEntries.keySet()) {
			JKSKeyStore.ProtectedEntry pentry = keyEntries.get(alias);
			try {
				// Every key entry is decrypted with the store password. One entry that fails to
				// decrypt makes the whole constructor throw, so no partly loaded provider is ever
				// returned.
				byte[] keyBytes = pentry.recover(password);
				try {
					PrivateKeyInfo priKeyInfo = PrivateKeyInfo.getInstance(keyBytes);
					List<? extends CCX509Certificate> certificates = pentry.getCertChain();
					parsePrivateKeyInfo(priKeyInfo, certificates);
				}
				catch(IllegalArgumentException e) {
					throw new CCX509InvalidKeyContainerException("Помилка у форматі особистого ключа: " + e.getMessage(), e);
				}
			} catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
				DebugHelper.println(methodName + "error decrypting key alias=" + alias);
				DebugHelper.println(e);
				throw new CCX509InvalidPasswordException("Помилка розшифрування особистого ключа з alias="+alias+": "+e.getLocalizedMessage(), e);
			}
		}
		// Runs only after all three maps are filled, so it sees every loaded key and certificate.
		onPostInit();
	}

	/**
	 * Получить идентификатор алгоритма DH из атрибутов ключа.
	 * @param attributes атрибуты ключа.
	 * @return идентификатор алгоритма DH или null, если параметры DH отсутствуют.
	 */
	public static AlgorithmIdentifier get_dh_alg_id_from_attributes(PKIAttributes attributes) {
		if (null == attributes)
			return null;
        DEREncodable der_enc = attributes.getFirstValue(id_dh_params);
        if (null != der_enc) {
        	ASN1Sequence seq_all_params = ASN1Sequence.getInstance(der_enc);
			// Only a sequence with more than two elements is rebuilt. The result keeps just
			// element 0 (possibly normalised) and element 1, and drops every later element. A
			// sequence of two or fewer elements is passed on unchanged.
			if (seq_all_params.size() > 2) {
				ASN1EncodableVector v = new ASN1EncodableVector();
				ASN1Sequence seq_params = ASN1Sequence.getInstance(seq_all_params.getObjectAt(0));
				// Only a five-element parameter sequence has its field element normalised. Any
				// other size is copied through untouched.
				if (seq_params.size() == 5) {
					ASN1EncodableVector v_params = new ASN1EncodableVector();
					{ // need to fix reduced mode - brings it to reduced ascending order.
						ASN1EncodableVector v_field = new ASN1EncodableVector();
						ASN1Sequence seq_field = ASN1Sequence.getInstance(seq_params.getObjectAt(0));
						DERInteger m = DERInteger.getInstance(seq_field.getObjectAt(0));
						v_field.add(m);
						// A single integer after the degree is a trinomial exponent, so it is
						// copied without reordering.
						if (seq_field.getObjectAt(1) instanceof DERInteger)
							v_field.add(seq_field.getObjectAt(1));
						else {
							ASN1EncodableVector v_ljk = new ASN1EncodableVector();
							ASN1Sequence seq_ljk = ASN1Sequence.getInstance(seq_field.getObjectAt(1));
							DERInteger l = DERInteger.getInstance(seq_ljk.getObjectAt(0));
							DERInteger j = DERInteger.getInstance(seq_ljk.getObjectAt(1));
							DERInteger k = DERInteger.getInstance(seq_ljk.getObjectAt(2));
							if (l.getPositiveValue().compareTo(k.getPositiveValue()) > 0) {
								v_ljk.add(k);
								v_ljk.add(j);
								v_ljk.add(l);
							}
							else {
								v_ljk.add(l);
								v_ljk.add(j);
								v_ljk.add(k);
							}
							seq_ljk = new DERSequence(v_ljk);
							v_field.add(seq_ljk);
						}
						v_params.add(new DERSequence(v_field));
					}
					// Elements 1..4 are copied in their original order after the rebuilt field
					// element.
					for (int i = 1; i < 5; i++) {
						v_params.add(seq_params.getObjectAt(i));
					}
					seq_params = new DERSequence(v_params);
				}
				v.add(seq_params);
				v.add(seq_all_params.getObjectAt(1));
				seq_all_params = new DERSequence(v);
			}
			// Both the rebuilt and the untouched parameters are wrapped under the same algorithm
			// OID.
			DSTU4145AlgorithmIdentifier alg_id = new DSTU4145AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_dstu, seq_all_params);
            return alg_id;
        }
        return null;
	}

	/**
	 * Извлекает информацию DH из набора атрибутов.
	 *
	 * @param attributes атрибуты ключа.
	 *
	 * @return информация об ключах DH. null если ключи алгоритма DH не найдены. 
	 */
	public static PrivateKeyInfo getDHPrivateKeyInfoFromAttributes(PKIAttributes attributes) {
		if (null == attributes)
			return null;
		try {
			AlgorithmIdentifier dh_alg_id = get_dh_alg_id_from_attributes(attributes); // obtain and fix DH algorithm identifier.
			if (null == dh_alg_id) {
				return null;
			}
			DEREncodable der_enc;
			der_enc = attributes.getFirstValue(id_dh_pri_key);
			if (null == der_enc)
				return null;
			DERBitString pri_key_bits = DERBitString.getInstance(der_enc);
			byte[] pri_key_bits_value = pri_key_bits.getBytes();
			// Empty bits and, below, a value of zero both yield null rather than an exception, so
			// the caller treats them like an absent DH key.
			if (pri_key_bits_value.length < 1)
				return null;
			// The stored bits are turned around within each byte before being read as a number.
			// The reversed bytes, not the raw attribute value, go into the returned key info.
			byte[] priKeyBytes = IITPrivateKeyFile.reverseByteBitOrder(pri_key_bits_value);
			BigInteger d = new BigInteger(1, priKeyBytes);
			if (d.equals(BigInteger.ZERO))
				return null; // нулевой ключ не поддерживается.
			PrivateKeyInfo priKeyInfo = new PrivateKeyInfo(dh_alg_id, priKeyBytes, (X509AttributeSet) null);
			return priKeyInfo;
		} catch (IllegalArgumentException e) {
			DebugHelper.println(e);
			DebugHelper.print("JKSKeyProvider: invalid DH private key: " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Parse key file
	 * @param priKeyInfo метаданные для ключа.
	 * @param certChain цепь сертификатов.
	 */
	private void parsePrivateKeyInfo(PrivateKeyInfo priKeyInfo, Collection<? extends CCX509Certificate> certChain) {
		String methodName = className + ".parsePrivateKeyInfo: ";
		// The chain is copied so that removing the DH certificate below never changes the list
		// owned by the key store entry.
		ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>(certChain);
        PKIAttributes attrSet = PKIAttributes.getInstance(priKeyInfo.getAttributes().toASN1Set());
        KeyIdentifier keyId = null;
        KeyIdentifier dhKeyId = null;
        if (null != attrSet) {
        	keyId = IITPrivateKeyFile.getKeyIdentifier(attrSet, id_sign_skid);
        	dhKeyId = IITPrivateKeyFile.getKeyIdentifier(attrSet, id_dh_skid);
        }
        // The signature key id is taken from the first of these sources that gives one: the
        // attribute, then the public key info, then the first non-CA certificate in the chain.
        if (null == keyId) {
        	DebugHelper.println(methodName + "відсутній ідентифікатор ключа ЦП у особистого ключа.");
			SubjectPublicKeyInfo spki = priKeyInfo.getSubjectPublicKeyInfo();
			if (null != spki)
				keyId = KeyIdentifier.getInstance(cryptoConfig, spki);
			if (null == keyId) {
				for (CCX509Certificate cert : certChain) {
					if (cert.isCA())
						continue;
					keyId = cert.getSubjectKeyId();
					DebugHelper.warn(methodName + "ідентифікатор ключа отриман з сертифікату.");
					break;
				}
			}
			// With no id from any source the key is dropped without error, and its chain
			// certificates are not stored either.
			if (null == keyId)
				return;
        }

		PrivateKeyWithId priKeyWithId = new PrivateKeyWithId(priKeyInfo, keyId);
		this.privateKeys.put(keyId, priKeyWithId);
		// the DH key is stored in the attributes of the signature key
        if (null != dhKeyId) {
            PrivateKeyInfo dhPriKeyInfo = getDHPrivateKeyInfoFromAttributes(attrSet);
            if (null == dhPriKeyInfo) {
				if (DebugHelper.debugging()) {
            		DebugHelper.print(methodName + "ignoring DH private key and it's certificate because it has invalid format. keyId= " + dhKeyId);
				}
				// When the DH key cannot be built, only the first chain certificate with the DH
				// key id is removed, so no certificate is kept without its private key.
				for (Iterator<CCX509Certificate> it = certificates.iterator(); it.hasNext(); ) {
					CCX509Certificate cert = it.next();
					if (cert.getSubjectKeyId().equals(dhKeyId)) {
						it.remove(); // remove invalid certificate
						break;
					}
				}
			}
			else {
            	PrivateKeyWithId dhPriKeyWithId = new PrivateKeyWithId(dhPriKeyInfo, dhKeyId);
            	dhPrivateKeys.put(dhKeyId, dhPriKeyWithId);
			}
        }
        
		if (DebugHelper.debugging()) {
			DebugHelper.println(methodName + "sig private keyId:\t" + keyId);
			DebugHelper.println(methodName + "dh private keyId:\t" + (dhKeyId == null ? "n/a" : dhKeyId));
		}
		
		DebugHelper.println(methodName + "certificate chain:");
		// Chain certificates are keyed by subject key id. A later certificate with the same id
		// replaces an earlier one.
		for (CCX509Certificate cert : certificates) {
			transientCertificates.put(cert.getSubjectKeyId(), cert);
			dumpCertInfo(methodName, cert);
		}
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException {
        // Synchronises on the map object itself, the same lock used by the other certificate
        // accessors.
        synchronized (transientCertificates) {
        	return selector.getMatches(transientCertificates.values());
        }
	}

	@Override
	public void close() {
		this.privateKeys.clear();
		this.dhPrivateKeys.clear();
		// The maps are cleared before the base class closes, and the cleared provider is not
		// refilled afterwards.
		this.transientCertificates.clear();
        super.close();
	}

	@Override
	public ScmMediaType get_media_type() {
		return null;
	}

	@Override
	public String get_manufacturer() {
		return "JKS";
	}

	@Override
	public String get_serial() {
		return "n/a";
	}

	@Override
	public long getFreePublicMemory() {
		return 0;
	}

	@Override
	public String getModel() {
		return "JKS key container";
	}
	
	/**
	 * См. {@link KeyMediaProvider#getFeatures}
	 */
	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
		return features;
	}


	/**
	 * Returns this
	 */
	@Override
	public KeyMediaProviderInfo get_info() {
		return this;
	}

	/**
	 * Initialize message signing.
	 * @param sigAlgOid to be turned to cryptography provider's internal form, if applicable. 
	 * No verification happens.
	 * @param privateKeyId private key identifier
	 * @return signature provider object.
	 * @throws CCX509NoActiveKeyException no private key with the given keyId.
	 * @throws CCX509UnsupportedAlgorithmException unsupported algorithm.
	 */
	@Override
	public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier privateKeyId)
			throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException {
		PrivateKeyWithId priKeyWithId = this.privateKeys.get(privateKeyId);
		
		if (null == priKeyWithId)
			throw new CCX509NoActiveKeyException("Відсутній вказаний особистий ключ цифрового підпису.");
		
		PrivateKey privateKey = priKeyWithId.getPrivateKey();
		SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, privateKey, privateKeyId);
		return provider;
	}

	/**
	 * Initialize message signing.
	 * @param sigAlgOid to be turned to cryptography provider's internal form, if applicable. 
	 * No verification happens.
	 * @return signature provider object.
	 * @throws CCX509NoActiveKeyException no active signature key.
	 * @throws CCX509UnsupportedAlgorithmException unsupported algorithm.
	 */
	@Override
	public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlgOid)
			throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException {
		KeyIdentifier keyId = getActiveKeyId(KeyType.SIGNATURE);
		
		if (null == keyId)
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
		
		return initSign(sigAlgOid, keyId);
	}

	/**
	 * Initialize message signing.
	 * @param sigAlgOid to be turned to cryptography provider's internal form, if applicable. 
	 * No verification happens.
	 * @return SPI interface for this operation.
	 * @throws CCX509NoActiveKeyException next keys not supported.
	 */
	@Override
	public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlgOid)
			throws CCX509NoActiveKeyException {
		// This container never holds next keys, so this always throws.
		throw new CCX509NoActiveKeyException("Ключовий контейнер не містить наступних ключей.");
	}

	/**
	 * Initialize message signature verification.
	 * @param sigAlgOid to be turned to cryptography provider's internal form, if applicable. 
	 * No verification happens.
	 * @return SPI interface for this operation.
	 * @throws CCX509UnsupportedAlgorithmException unsupported algorithm.
	 */
	@Override
	public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, PublicKey pub_key,
			KeyIdentifier key_id) throws CCX509UnsupportedAlgorithmException {
		SoftSignatureProvider provider = new SoftSignatureProvider(cryptoConfig, sigAlgOid, pub_key, key_id);
		return provider;
	}

	/**
	 * Initialize message signature verification.
	 * @param sigAlgOid to be turned to cryptography provider's internal form, if applicable. 
	 * No verification happens.
	 * @return SPI interface for this operation.
	 * @throws CCX509UnsupportedAlgorithmException unsupported algorithm.
	 */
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
	 * Key generation is not supported by this media.
	 *
	 * @param keyGenParams key generation parameters
	 * @return never returns
	 * @throws CCX509KeyGenerationException always
	 */
	@Override
	public PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters keyGenParams)
			throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException, CCX509KeyGenerationException {
		throw new CCX509KeyGenerationException("Вироблення ключів не підтримується цим носієм.");
	}

	/**
	 * Get certificate by it's subject's key identifier
	 *
	 * @param subject_pubkey_id Subject key identifier
	 * @return CCX509Certificate or null, in case id wrong
	 */
	@Override
	public CCX509Certificate getCertificate(KeyIdentifier subject_pubkey_id) {
        synchronized(this.transientCertificates){
        	return transientCertificates.get(subject_pubkey_id);
        }
	}

	/**
	 * Read list of certificates, stored in inner storage. This can differ from certificates, stored inside private key
	 * @return Stored certificates, or empty list, never null
	 */
	@Override
	public Collection<CCX509Certificate> getCertificateList() {
        synchronized(this.transientCertificates){
        	// Returns a read-only view backed by the live map, not a copy. Later additions or
        	// removals show through it, and iterating it happens outside the lock.
        	return Collections.unmodifiableCollection(transientCertificates.values());
        }
	}

	/**
	 * Add certificate for this container
	 * @param cert certificate.
	 * @param nonVolatile ignored, certificates are kept in memory only.
	 * @return boolean Did add this certificate into stored certificates, or not.
	 */
	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) {
        synchronized(this.transientCertificates){
        	KeyIdentifier keyId = cert.getSubjectKeyId();
        	// An existing certificate with the same subject key id is never replaced; false is
        	// returned instead.
        	if (this.transientCertificates.containsKey(keyId))
        		return false;
	        transientCertificates.put(keyId, cert);
        }
        return true;
	}

	/**
	 * Remove certificate by it's identifier.
	 * @param keyId identifier of removing certificate.
	 */
	@Override
	public void removeCertificate(KeyIdentifier keyId) throws CCX509KeyContainerException{
        synchronized(this.transientCertificates){
        	if (this.transientCertificates.containsKey(keyId)) {
	        	this.transientCertificates.remove(keyId);
        	}
        }
	}

	/**
	 * Remove private key by it's key identifier.
	 * @param keyId identifier of removing key.
	 * @throws CCX509KeyContainerException exception.
	 */
	@Override
	public void removePrivateKey(KeyIdentifier keyId) throws CCX509KeyContainerException{
		// The same id is removed from both the signature and DH key maps, each under its own lock.
		synchronized (this.privateKeys) {
			this.privateKeys.remove(keyId);
		}
		synchronized (this.dhPrivateKeys) {
			this.dhPrivateKeys.remove(keyId);
		}
	}

	/**
	 * Get certificate request.
	 * @param keyType тип ключа.
	 * @return always null, requests are not supported.
	 */
	@Override
	public CertificateRequestContainer getCertificationRequest(KeyType keyType) {
		return null;
	}

	/**
	 * Get list of certificate requests.
	 * @return empty list.
	 */
	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		return Collections.emptyList();
	}

	/**
	 * Remove certificate request. Requests are not supported, does nothing.
	 * @param requestKeyId keyId.
	 * @param deletePrivateKey whether to delete request's private key.
	 * @throws CCX509KeyContainerException never thrown here.
	 */
	@Override
	public void removeCertificationRequest(KeyIdentifier requestKeyId, boolean deletePrivateKey)
			throws CCX509KeyContainerException {
	}

	/**
	 * Store certificate request. Not supported.
	 *
	 * @param request container.
	 * @throws CCX509KeyContainerException always.
	 */
	@Override
	public void addCertificationRequest(CertificateRequestContainer request) throws CCX509KeyContainerException {
		throw new CCX509KeyContainerException("Непідтримувана операція.");
	}

	/**
	 * Store the certificate of a key held by this container, if it isn't stored yet.
	 * @param cert certificate.
	 * @return true if the certificate was added.
	 */
	@Override
	public boolean activateKey(CCX509Certificate cert) {
		KeyIdentifier keyId = cert.getSubjectKeyId();
		// A certificate is accepted only for a key this container holds, and it never replaces a
		// certificate already stored under that id.
		if (!this.privateKeys.containsKey(keyId) && !this.dhPrivateKeys.containsKey(keyId))
			return false;
        synchronized(this.transientCertificates){
        	if (!this.transientCertificates.containsKey(keyId)) {
        		this.transientCertificates.put(keyId, cert);
        		return true;
        	}
        	return false;
        }
	}

	/**
	 * Save certificate, related to private key in key storage
	 * @return always false, saving is not supported.
	 */
	@Override
	protected boolean saveCertificateToMedia(CCX509Certificate cert) throws CCX509KeyContainerException{
		return false;
	}

	/**
	 * Get certificate related to private key
	 * @return always null.
	 */
	@Override
	public CCX509Certificate getMediaCertificate(KeyIdentifier keyId) {
		return null;
	}

	/**
	 * Removes certificate from key media. Does nothing.
	 * @param keyId identifier of removing certificate.
	 */
	@Override
	public void removeCertificateFromMedia(KeyIdentifier keyId) throws CCX509KeyContainerException {
	}

	/**
	 * Читает список сертификатов, хранимых на носителе ключей.
	 *
	 * @return empty collection
	 */
	@Override
	public Collection<? extends CCX509Certificate> getMediaCertificateList() {
		return Collections.emptyList();
	}

	/**
	 * Получить идентификаторы ожидающих ключей.
	 * Ключ ожидает, пока для него нет сертификата.
	 *
	 * @return список идентификаторов ключей.
	 */
	@Override
	public Collection<KeyIdentifier> getPendingKeyIds() {
		ArrayList<KeyIdentifier> pludingKeys = new ArrayList<>();
		CCX509Certificate cert;
		// Signature keys are listed first, then DH keys. An id present in both maps and without a
		// certificate appears twice.
		for( KeyIdentifier keyId : this.privateKeys.keySet() ){
			cert = getCertificate(keyId);
			if( null == cert )
				pludingKeys.add(keyId);
		}		
		for( KeyIdentifier keyId : this.dhPrivateKeys.keySet() ){
			cert = getCertificate(keyId);
			if( null == cert )
				pludingKeys.add(keyId);
		}		
		return pludingKeys;
	}

	/**
	 * Get private key identifiers.
	 * 
	 * @return set of private key identifiers.
	 */
	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
		Set<KeyIdentifier> result_set = new HashSet<KeyIdentifier>(this.privateKeys.keySet());
		result_set.addAll(this.dhPrivateKeys.keySet());
		return result_set;
	}

	/**
	 * Get private key from this key provider.
	 * @param keyId key identifier.
	 * @return private key with meta info.
	 */
	@Override
	public PrivateKeyWithId getPrivateKey(KeyIdentifier keyId) {
		// The signature key wins when the same id is present in both maps.
		PrivateKeyWithId priKeyWithId = this.privateKeys.get(keyId);
		if (null == priKeyWithId)
			priKeyWithId = this.dhPrivateKeys.get(keyId);
		return priKeyWithId;
	}

	/**
	 * Get public key from this key provider, identified by key identifier
	 * @param key_id id of public key
	 * @return key or null
	 */
	@Override
	public PublicKey getPublicKey(KeyIdentifier key_id) {
		// The public key comes only from a stored certificate, so a pending key without a
		// certificate yields null.
		CCX509Certificate cert = getCertificate(key_id);
		if (null == cert)
			return null;
		PublicKey pubKey = cert.getPublicKey();
		return pubKey;
	}

	/**
	 * Flush changes of certificates and requests. Does nothing.
	 * @param activate ignored.
	 * @throws CCX509KeyContainerException exception
	 */
	@Override
	public void flush(boolean activate) throws CCX509KeyContainerException {
	}

	/**
	 * Get set of trust anchor certificates.
	 * @return trust anchor set.
	 */
	@Override
	public Set<TrustAnchor> getTrustAnchors() {
        HashSet<TrustAnchor> anchor_set = new HashSet<TrustAnchor>();
        synchronized (this.transientCertificates) {
        	for (Iterator<CCX509Certificate> it = transientCertificates.values().iterator(); it.hasNext(); ) {
        		CCX509Certificate cert = it.next();
        		// Only certificates reporting themselves as root become anchors, each with no name
        		// constraints.
        		if (cert.isRoot()) {
        			anchor_set.add(new TrustAnchor(cert, null));
        		}
        	}
        }
        return anchor_set;
	}

}
