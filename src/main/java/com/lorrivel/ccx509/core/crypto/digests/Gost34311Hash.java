/*
 * Computes GOST 34.311 digests by passing all data to a G3411Hash engine built around a
 * substitution block (S-box). The static getInstance methods choose the S-box from the algorithm
 * identifier's parameters according to its OID, and fall back to one taken from the key. They then
 * build an instance whose own identifier records that S-box. The nested instantiator forwards to
 * these factories. Both doFinal variants restart the engine through Begin after reading the hash,
 * so one instance can hash message after message.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.DSTU4145Core.DSTUKey;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

import java.security.Key;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.DSTUSblockObject;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Реалізація алгоритму гешування ГОСТ 34.311
 */
public class Gost34311Hash
	implements  com.lorrivel.ccx509.core.crypto.digests.Hash
{
	/**
	 * Розмір блока
	 */
	public static final int BLOCK_LENGTH = 32;

	/**
	 * Розмір результату гешування
	 */
	public static final int HASH_LENGTH = 32;

	/**
	 * Блок підстановок за замовчуванням
	 */
	public static final G28147Sblock defaultSbox = new G28147Sblock();

	/**
	 * Обчислювач гешу
	 */
	protected G3411Hash hasher;

	/**
	 * Lets a factory create this hash through HashInstantiator; the one-argument form passes a
	 * null key, so without S-box parameters in algId a default-constructed S-box is used.
	 */
	public static class Gost3411HashInstantiator
		implements  HashInstantiator
	{
		public Hash getInstance(AlgorithmIdentifier algId, Key key)
		{
			return Gost34311Hash.getInstance(algId, key);
		}

		public Hash getInstance(ASN1ObjectIdentifier oid, Key key)
		{
			return Gost34311Hash.getInstance(oid, key);
		}

		public Hash getInstance(AlgorithmIdentifier algId)
		{
			return Gost34311Hash.getInstance(algId, null);
		}
	}

	public String getAlgorithmName()
	{
		return "GOST34311";
	}

	public int getDigestSize()
	{
		return HASH_LENGTH;
	}

	/**
	 * A null key gives a fresh default-constructed S-box, a DSTUKey gives its parameters' S-box or
	 * defaultSbox when that is null, and any other key type gives defaultSbox after an optional
	 * debug message; the result is never null.
	 */
	protected static G28147Sblock get_sbox_from_key(Key key)
	{
		if (null == key)
		{
			return new G28147Sblock();
		}

		if (key instanceof com.lorrivel.DSTU4145Core.DSTUKey)
		{
			G28147Sblock sbox  = ((DSTUKey)key).getParams().getSblock();
			if (null == sbox)
			{
				return defaultSbox;
			}
			else
			{
				return sbox;
			}
		}
		if (com.lorrivel.ccx509.core.utils.DebugHelper.debugging())
		{
			com.lorrivel.ccx509.core.utils.DebugHelper.println("Gost34311Hash: непідтримуваний тип ключа: " + key.getClass().getName());
		}

		return defaultSbox;
	}

	/**
	 * Визначення об'єкта, що обчислює хеш, згідно з заданим алгоритмом
	 * @param algId  алгоритм
	 * @param key открытый ключ для возможного использования с DSTU4145
	 * @return об'єкт, що обчислює хеш
	 */
	public static Gost34311Hash getInstance(AlgorithmIdentifier algId, Key key)
	{
		// sbox stays null unless the branch for the OID finds explicit parameters; null means the
		// key decides.
		G28147Sblock sbox = null;
		ASN1ObjectIdentifier oid = algId.getAlgorithm();
        G34311AlgorithmIdentifier hashAlgId = null;

		// For the two DH schemes with a GOST 34.311 KDF, the parameters are parsed as a GOST 28147
		// identifier, and its S-box is used only when parameters are defined.
		if (true == oid.equals(DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme) ||
			true == oid.equals(DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme))
		{
			Gost28147AlgorithmIdentifier gost28147AlgId = Gost28147AlgorithmIdentifier.getInstance(algId.getParameters());
			if (null != gost28147AlgId && gost28147AlgId.parameters_defined())
			{
				sbox = gost28147AlgId.get_spec().get_sbox();
			}
		}
		else if (oid.equals(DSTUObjectIdentifiers.gost34311hash))
		{
			// Here the whole identifier is parsed, not just its parameters; its S-box is taken
			// only when one is defined.
			G34311AlgorithmIdentifier g34311AlgId = G34311AlgorithmIdentifier.getInstance(algId);
			if (g34311AlgId.sbox_defined())
			{
				sbox = g34311AlgId.getSblock();
			}

            hashAlgId = g34311AlgId;
		}
		else if (oid.equals(DSTUObjectIdentifiers.dstu4145_pb_dstu) || oid.equals(DSTUObjectIdentifiers.dstu4145_pb_le))
		{
			// For the DSTU 4145 OIDs the S-box from the curve parameters is used only when the
			// identifier forces it.
			DSTU4145AlgorithmIdentifier dstu4145AlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);
			if (dstu4145AlgId.is_sbox_forced())
			{
				sbox = dstu4145AlgId.get_parameters().getSblock();
			}
		}

		// Any other OID, or a branch that found no S-box, takes it from the key; since
		// get_sbox_from_key never returns null, sbox is non-null from here on.
		if (null == sbox)
		{
			sbox = get_sbox_from_key(key);
		}

        if (hashAlgId == null) {
            if (null == sbox)
            {
                hashAlgId = new G34311AlgorithmIdentifier();
            }
            else
            {
                hashAlgId  = new G34311AlgorithmIdentifier(new DSTUSblockObject(sbox));
            }
        }

        // The constructor derives its own algorithm identifier from sbox, so getAlgId reflects the
        // chosen S-box.
        return new Gost34311Hash(sbox);
	}

	public static Gost34311Hash getInstance(ASN1ObjectIdentifier oid, Key key)
	{
		AlgorithmIdentifier algId = new AlgorithmIdentifier(oid);
		return getInstance(algId, key);
	}

	public Gost34311Hash()
	{
		hasher = new G3411Hash();
		algId = new G34311AlgorithmIdentifier();
	}

	/**
	 * A null sbox gives a default engine and a parameterless identifier; otherwise both the engine
	 * and the identifier carry the given S-box.
	 */
	public Gost34311Hash(G28147Sblock sbox)
	{
		if (null == sbox)
		{
			hasher = new G3411Hash();
			algId = new G34311AlgorithmIdentifier();
		}
		else
		{
			hasher = new G3411Hash(sbox);
			algId = new G34311AlgorithmIdentifier(new DSTUSblockObject(sbox));
		}
	}

	/**
	 * Keeps the given identifier as it is and sets up the engine from its S-box when defined, else
	 * with the default.
	 */
	public Gost34311Hash(G34311AlgorithmIdentifier algId)
	{
		this.algId = algId;

		if (algId.sbox_defined())
		{
			G28147Sblock sbox = algId.getSblock();
			hasher = new G3411Hash(sbox);
		}
		else
		{
			hasher = new G3411Hash();
		}
	}

	public void reset()
	{
		hasher.Begin();
	}

	public void update(byte in)
	{
		hasher.Update(in);
	}

	public void update(byte[] data)
	{
		hasher.Update(data, 0, data.length);
	}

	public void update(byte[] data, int offset, int length)
	{
		hasher.Update(data, offset, length);
	}

	/**
	 * Copies the whole hash into out starting at out_offset, so out needs hash.length bytes from
	 * there or arraycopy throws; then the engine is restarted.
	 */
	public int doFinal(byte[] out, int out_offset)
	{
		hasher.Final();

		byte[] hash = hasher.GetHash();

		System.arraycopy(hash, 0, out, out_offset, hash.length);

		reset();

		return hash.length;
	}

	public byte[] doFinal()
	{
		hasher.Final();

		byte[] hash = hasher.GetHash();
		reset();
		return hash;
	}

	public int getByteLength()
	{
		return 32;
	}

	public int getBlockLength()
	{
		return  BLOCK_LENGTH;
	}

	public AlgorithmIdentifier getAlgId()
	{
		return algId;
	}

	private  final  G34311AlgorithmIdentifier algId;

    /**
     * Возвращает блок подстановок, используемый для расчета хеш-значения.
     * @return блок подстановок
     */
    public G28147Sblock getSbox()
    {
        // The S-box is read from the stored identifier, so it matches what getAlgId reports;
        // defaultSbox stands in when none is defined.
        if (algId.sbox_defined())
        {
            return algId.getSblock();
        }
        else
        {
            return defaultSbox;
        }
    }
}
