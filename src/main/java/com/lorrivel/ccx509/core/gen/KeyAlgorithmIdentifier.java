/*
 * Wraps an ASN.1 algorithm identifier as a key-generation algorithm. The constructor checks the
 * OID, then works out a readable description and a key length, and looks up the identification-key
 * algorithm through the given CryptoConfig. All of these values are computed once and kept in
 * final fields. Later getters only read them, except getAlgName, which looks up its descriptor on
 * every call.
 */
package com.lorrivel.ccx509.core.gen;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.jce.CipherJCEProvider;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class KeyAlgorithmIdentifier extends AlgorithmIdentifier implements KeyGenAlgorithm {
	/**
	 * Описание алгоритма.
	 */
	private final String description;

	/**
	 * Размер ключа.
	 */
	private final int keyLength;

	/**
	 * Алгоритм, используемый для генерации ключа идентификации.
	 */
	private final AlgorithmIdentifier keyIdAlgId;

	// хеш код объекта
	private final int hashValue;

	static {
		// Runs once when the class is loaded, so it happens before any constructor.
		CipherJCEProvider.init();
	}

	/**
	 * Конструктор, инициализирующий объект по предоставленному идентификатору алгоритма.
	 * Конструктор выполняет идентификацию предоставленного параметра и вычисляет идентификатор
	 * алгоритма ключа идентификации с помощью реализации <code>CryptoConfig</code>.
	 * @param cryptoConfig Объект реализации <code>CryptoConfig</code> для определения идентификатора ключа.
	 * @param algId Идентификатор.
	 */
	public KeyAlgorithmIdentifier(CryptoConfig cryptoConfig, AlgorithmIdentifier algId) {
		super(algId.getAlgorithm(), algId.getParameters());
		ASN1ObjectIdentifier algOid = algId.getAlgorithm();

		try {
			// The checked lookup failure is rethrown as an unchecked IllegalArgumentException,
			// with the original exception kept as its cause.
			this.keyIdAlgId = cryptoConfig.getKeyIdAlgIdFromAlgId(algId);
		} catch (CCX509UnsupportedAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}

		// The OID is first tried as a signature algorithm. A signature algorithm is accepted only
		// when its key algorithm is DSTU4145 or DSTU4145BE; any other signature algorithm is
		// rejected as a signature given in place of a key algorithm.
		CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(algOid);
		if(null != sigAlgDesc) {
			CryptoAlgsConfig.SigKeyAlgDescriptor sigKeyAlgDesc = sigAlgDesc.getSigKeyAlgDesc();
			String sigKeyAlgName = sigKeyAlgDesc.getAlgName();
			if(sigKeyAlgName.equalsIgnoreCase("DSTU4145") || sigKeyAlgName.equalsIgnoreCase("DSTU4145BE")) {
				// This parses the object itself, which already holds algId's OID and parameters.
				// The field degree m serves as both key length and description number; for
				// example, m = 257 gives keyLength 257.
				DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(this);
				int fieldDegree = dstuAlgId.get_parameters().getField().getM();

				this.description = String.format("ДСТУ 4145-2002 %d біт + %s.",
						fieldDegree, sigAlgDesc.getDigestAlgDesc().getJCEAlgName());
				this.keyLength = fieldDegree;
			} else {
				throw new IllegalArgumentException(String.format(
						"Замість алгоритму ключа вказано алгоритм цифрового підпису: %s.", sigAlgDesc.getSigAlgName()));
			}
		} else if(algOid.equals(CryptoOids.id_dstu4145_pb_le) || algOid.equals(CryptoOids.id_dstu4145_pb_be)) {
			DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);
			int fieldDegree = dstuAlgId.get_parameters().getField().getM();
			// These key-only OIDs carry no digest descriptor, so the description names the hash
			// directly.
			this.description = String.format("ДСТУ 4145-2002 %d біт + ГОСТ 34.311.", fieldDegree);
			this.keyLength = fieldDegree;
		} else if(algOid.equals(CryptoOids.id_rsaEncryption)) {
			DEREncodable derParams = algId.getParameters();
			// If the parameters are absent or not an integer, the key length stays 0 and the
			// description is just "RSA".
			if(null == derParams || !(derParams instanceof DERInteger)) {
				this.description = "RSA";
				this.keyLength = 0;
			} else {
				// The integer parameter is taken as the bit length; for example, 2048 gives
				// keyLength 2048 and "RSA 2048 біт.".
				this.keyLength = ((DERInteger)derParams).getPositiveValue().intValue();
				this.description = String.format("RSA %d біт.", this.keyLength);
			}
		} else if (algOid.equals(CryptoOids.id_ecPublicKey)) {
			// JCEHelper computes the field size, which is used for both the description and the
			// key length.
			int fieldSize = JCEHelper.getECFieldSize(algId);					
			this.description = String.format("ECDSA %d біт.", fieldSize);
			this.keyLength = fieldSize;
		} else
			throw new IllegalArgumentException("Непідтримуваний алгоритм генерації ключа: " + algOid.getId());

		// The source identifier's hash is stored once; hashCode returns this stored value.
		this.hashValue = algId.hashCode();
	}

	/**
	 * Стандартное описание алгоритма.
	 * @return Описание.
	 */
	@Override
    public String getDescription() {
		return description;
	}
    
	@Override
	public AlgorithmIdentifier getAlgId() {
		// The object is itself the AlgorithmIdentifier, so it returns this.
		return this;
	}

	//---- Implementing KeyGenAlgorithm ----
	@Override
	public String getAlgName() {
		// The name is resolved in order: the signature algorithm name, then the key algorithm
		// name, and finally "UNKNOWN" if neither descriptor exists.
		CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(this.getAlgorithmOid());
		String algName;
		if(null != sigAlgDesc)
			algName = sigAlgDesc.getSigAlgName();
		else {
			CryptoAlgsConfig.SigKeyAlgDescriptor sigKeyAlgDesc = CryptoAlgsConfig.getSigKeyDescriptorUnsafe(this.getAlgorithmOid());
			if(null != sigKeyAlgDesc)
				algName = sigKeyAlgDesc.getAlgName();
			else
				algName = "UNKNOWN";
		}
		return algName;
	}

	@Override
	public ASN1ObjectIdentifier getAlgorithmOid() {
		return super.getAlgorithm();
	}

	@Override
	public String getAlgorithmOidStr() {
		return super.getAlgorithm().getId();
	}

	@Override
	public int getKeyLength() {
		return this.keyLength;
	}
	//---- Implementing KeyGenAlgorithm ----

    /**
     * Возвращает алгоритм стандартной генерации ключа идентификации.
     * @return Идентификатор алгоритма, определяющий алгоритм генерации ключа.
     */
	@Override
	public AlgorithmIdentifier getKeyIdAlgId() {
		return keyIdAlgId;
	}

	@Override
	public int hashCode() {
		return this.hashValue;
	}

	@Override
	public String toString() {
		// Produces the OID string followed by the description, for example "<oid>: RSA 2048 біт.".
		return String.format("%s: %s", getAlgorithmOidStr(), getDescription());
	}
}
