package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;

import java.security.PublicKey;
import java.util.Arrays;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Public key identifier computed as a digest of the key.
 */
public class KeyIdentifier implements Comparable<KeyIdentifier> {
  private final byte[] id;
	private final int hash_code;

  /**
   * Create an instance of KeyIdentifier from SubjectPublicKeyInfo & AlgorithmIdentifier.
   * @param spki Subject's PublicKeyInfo.
   * @param keyIdAlgId Key identifier digest algorithm.
   * @return KeyIdentifier of public key.
   */
  public static KeyIdentifier getInstance(SubjectPublicKeyInfo spki, AlgorithmIdentifier keyIdAlgId)
  {
    KeyIdentifier kki;
    try {
      Hash md = DigestFactory.getInstance(keyIdAlgId);
      byte[] derKey = spki.getPublicKeyData().getBytes();
      md.update(derKey);
      byte[] digestValue = md.doFinal();
      kki = new KeyIdentifier(digestValue);
    } catch (CCX509UnsupportedAlgorithmException e) {
      throw new IllegalArgumentException("Помилка обчислення ідентифікатора ключа: " + e.getLocalizedMessage(), e);
    }
    return kki;
  }

  /**
   * Create an instance of KeyIdentifier from SubjectPublicKeyInfo
   * @param cryptoConfig Crypto configuration.
   * @param spki Subject's PublicKeyInfo.
   * @return KeyIdentifier of public key.
   */
  public static KeyIdentifier getInstance(CryptoConfig cryptoConfig, SubjectPublicKeyInfo spki)
  {
    AlgorithmIdentifier algId = spki.getAlgorithmId();
    AlgorithmIdentifier digestAlgId = cryptoConfig.getDefaultKeyIdAlgId(algId);
    return getInstance(spki, digestAlgId);
  }

  /**
   * Create an instance of KeyIdentifier from user's public key.
   * @param cryptoConfig Crypto configuration.
   * @param pub_key Public key.
   * @return KeyIdentifier of public key.
   */
  public static KeyIdentifier getInstance(CryptoConfig cryptoConfig, PublicKey pub_key)
  {
    byte[] derSubjectPubKeyInfo = pub_key.getEncoded();
    SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(derSubjectPubKeyInfo);
    return getInstance(cryptoConfig, spki);
  }

  /**
   * Create an instance of KeyIdentifier from user's public key.
   * @param pub_key Public key.
   * @param keyIdAlgId Key identifier digest algorithm.
   * @return KeyIdentifier of public key.
   */
  public static KeyIdentifier getInstance(PublicKey pub_key, AlgorithmIdentifier keyIdAlgId)
  {
    byte[] derSubjectPubKeyInfo = pub_key.getEncoded();
    SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(derSubjectPubKeyInfo);
    return getInstance(spki, keyIdAlgId);
  }

  /**
   * Create an instance of KeyIdentifier from key identifier bytes.
   *
   * @param id Key identifier.
   */
  public KeyIdentifier(byte[] id)
  {
    // Copies the input so later changes to the caller's array cannot alter the identifier or
    // invalidate the cached hash.
    this.id = Arrays.copyOf(id, id.length);

    int hash = 0;
		for (byte b : id) {
			// Same formula as Arrays.hashCode with a zero start (Arrays.hashCode starts at 1), so
			// equal byte contents always hash equally.
			hash = 31 * hash + b;
		}
		this.hash_code = hash;
  }

  /**
   * Get key identifier bytes.
   *
   * @return key identifier bytes.
   */
  public byte[] getBytes()
  {
    // Returns the internal array; modifying it breaks equals and hashCode consistency.
    return id;
  }

  @Override
  public int hashCode()
  {
  	return hash_code;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (null == obj) return false;
    if (!(obj instanceof KeyIdentifier)) return false;
    if (this == obj) return true;

    return Arrays.equals(id, ((KeyIdentifier)obj).id);
  }

  @Override
  public String toString()
  {
    return DSTUUtils.toHex(id, 0, id.length);
  }

  @Override
  public int compareTo(KeyIdentifier right)
  {
		if (id.length != right.id.length) {
			// Shorter identifiers sort first regardless of content, e.g. a 20-byte id precedes a
			// 32-byte one.
			return id.length - right.id.length;
		}

		for (int i = 0; i < id.length; ++i) {
			if (id[i] != right.id[i]) {
				// Bytes are compared unsigned: 0x80 (128) sorts after 0x7F (127), unlike signed
				// byte comparison.
				return (id[i] & 0xff) - (right.id[i] & 0xff);
			}
		}

		return 0;
  }
}
