/*
 * Caches password-derived keys in an access-ordered LinkedHashMap, so a repeated derivation with
 * the same algorithm identifier, password and key length reuses the earlier KeyParameter. Both
 * lookup methods build a PBEKeyCacheKey and read the map under the write lock. On a miss they
 * derive the key without holding the lock, then store it with putIfAbsent under the write lock.
 * The static cacheEnabled flag is shared by every instance, and while it is false the map is
 * neither read nor written.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.crypto.kdf.PBKDF2Factory;
import com.lorrivel.ccx509.core.crypto.kdf.PBKDF2Parameters;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.PBEParametersGenerator;
import ply.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import ply.bouncycastle.crypto.params.KeyParameter;

public class PBEKeyCache extends LinkedHashMap<PBEKeyCache.PBEKeyCacheKey, KeyParameter> {
	private static final long serialVersionUID = 1192929687507999587L;

	/**
	 * Read only in the constructor, so changing it affects caches created afterwards, not existing
	 * ones.
	 */
	public static int defaultMaxCapacity = 64; 

	public static volatile boolean cacheEnabled = true;

	/**
	 * With the default of 64, inserting a 65th entry makes size 65 > 64, so the least recently
	 * accessed entry is removed.
	 */
	private int maxSize;
	
	protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	public class PBEKeyCacheKey {
		private final AlgorithmIdentifier algId;
		private final char[] password;
		private final int keyLength;
		/**
		 * Computed once from the password contents, so callers must not change the password array
		 * after building the key, or lookups stop matching.
		 */
		private final int hashValue;
		
		public PBEKeyCacheKey(AlgorithmIdentifier algId, char[] password, int keyLength) {
			this.algId = Objects.requireNonNull(algId);
			this.password = Objects.requireNonNull(password);
			this.keyLength = keyLength;
			
			int hash = algId.hashCode();
			hash = 31 * hash + Arrays.hashCode(password);
			hash = 31 * hash + keyLength;
			hashValue = hash;
		}
		
		@Override
		public int hashCode() {
			return hashValue;
		}
		
		@Override
		public boolean equals(Object obj) {
			if ((null == obj) || !(obj instanceof PBEKeyCacheKey)) {
				return false;
			}
			
			PBEKeyCacheKey right = (PBEKeyCacheKey)obj;
			// Comparing the stored hashes first rejects most non-matching keys before the
			// identifier and array comparisons.
			if (this.hashCode() != right.hashCode()) {
				return false;
			} else if (!this.algId.equals(right.algId)) {
				return false;
			} else if (!Arrays.equals(this.password, right.password)) {
				return false;
			} else if (this.keyLength != right.keyLength) {
				return false;
			}
			return true;
		}

		public AlgorithmIdentifier getAlgId() {
			return algId;
		}

		public char[] getPassword() {
			return password;
		}

		public int getKeyLength() {
			return keyLength;
		}
	}
	
	public PBEKeyCache() {
		// The true flag orders entries by access, so get moves an entry to the end and the eldest
		// entry is the least recently used one.
		super(32, 0.75f, /*access order*/true);
		
		maxSize = defaultMaxCapacity;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<PBEKeyCacheKey,KeyParameter> eldest) {
		int size = size();
		return (size > maxSize);
	}
	
	/**
	 * Retrieves the derived key parameter if it has already been generated with 
	 * the supplied algorithm parameters, otherwise creates a generator for them,
	 * derives a new key parameter and caches it for further use.  
	 * 
	 * @param algId PBE algorithm id
	 * @param password PBE password
	 * @param keyLength length of generated key
	 * @return key parameter
	 * @throws CCX509UnsupportedAlgorithmException
	 */
	public KeyParameter getPBES2Key(AlgorithmIdentifier algId, char[] password, int keyLength) throws CCX509UnsupportedAlgorithmException {
		PBEKeyCacheKey cacheKey = new PBEKeyCacheKey(algId, password, keyLength);
		
		KeyParameter keyParam = null;
		if (cacheEnabled) {
			// get() reorders entries in an access-ordered map, so it needs the write lock
			try {
				rwLock.writeLock().lock();
				keyParam = get(cacheKey);
			} finally {
				rwLock.writeLock().unlock();
			}
		}
		
		// Derivation runs outside the lock, so two threads missing on the same key may both derive
		// it. putIfAbsent keeps the first stored value, while each thread returns its own result.
		if (null == keyParam) {
			PBEParametersGenerator keyGen = PBKDF2Factory.getInstance().getGenerator(algId, password);
			// The generator takes the key size in bits, and keyLength is passed as given.
			keyParam = (KeyParameter)keyGen.generateDerivedParameters(keyLength);
			if (cacheEnabled) {
				try {
					rwLock.writeLock().lock();
					putIfAbsent(cacheKey, keyParam);
				} finally {
					rwLock.writeLock().unlock();
				}
			}
		}
		
		return keyParam;
	}
	
	public KeyParameter getPBMacKey(AlgorithmIdentifier digestAlgId, byte[] salt, int iterations, 
			char[] password, int keyLength) throws CCX509UnsupportedAlgorithmException {
		PBKDF2Parameters pbkdf2Params = new PBKDF2Parameters(salt, iterations, digestAlgId);
		// This PBKDF2 identifier only forms the cache key, so MAC keys share the map with PBES2
		// keys. The derivation below uses the PKCS#12 generator instead.
		AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, pbkdf2Params);
		PBEKeyCacheKey cacheKey = new PBEKeyCacheKey(algId, password, keyLength);
		
		KeyParameter keyParam = null;
		if (cacheEnabled) {
			// get() reorders entries in an access-ordered map, so it needs the write lock
			try {
				rwLock.writeLock().lock();
				keyParam = get(cacheKey);
			} finally {
				rwLock.writeLock().unlock();
			}
		}
		
		if (null == keyParam) {
			Hash underlyingDigest = DigestFactory.getInstance(digestAlgId);
			PKCS12ParametersGenerator keyGen = new PKCS12ParametersGenerator(underlyingDigest);
			// Encodes the password as big-endian UTF-16 followed by two zero bytes, as the PKCS#12
			// key derivation expects.
			byte[] passwordBytes = PBEParametersGenerator.PKCS12PasswordToBytes(password);
			keyGen.init(passwordBytes, salt, iterations);
			
			// The MAC key is as long as the digest output, so a 32-byte digest gives 256 bits.
			// keyLength only distinguishes cache entries here.
			int macKeyBitLength = underlyingDigest.getDigestSize() * 8;
			keyParam = (KeyParameter)keyGen.generateDerivedMacParameters(macKeyBitLength);
			if (cacheEnabled) {
				try {
					rwLock.writeLock().lock();
					putIfAbsent(cacheKey, keyParam);
				} finally {
					rwLock.writeLock().unlock();
				}
			}
		}
		
		return keyParam;
	}
}
