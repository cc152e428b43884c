package ply.bouncycastle.asn1.dstu;

import com.ixrodor.security.G28147Sblock;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Identifier of the GOST 34.311 hash. A table other than the default is carried in the parameters
 * as a compressed OCTET STRING (DSTUSblockObject); the default table is written without
 * parameters.
 */
public class G34311AlgorithmIdentifier extends AlgorithmIdentifier
{
	/**
	 * Null when the parameters are absent or NULL, meaning the default table.
	 */
	protected final G28147Sblock sblock;

	public static G34311AlgorithmIdentifier getInstance(Object o)
	{
		if (o == null || o instanceof G34311AlgorithmIdentifier)
		{
			return (G34311AlgorithmIdentifier)o;
		}
		if (o instanceof G28147Sblock)
		{
			return new G34311AlgorithmIdentifier((G28147Sblock)o);
		}
		if (o instanceof AlgorithmIdentifier)
		{
			// Rebuilt from the DER encoding so that the parameters are decoded into sblock.
			return new G34311AlgorithmIdentifier(ASN1Sequence.getInstance(((AlgorithmIdentifier)o).getDERObject()));
		}
		throw new IllegalArgumentException("Неизвестный объект в фабрике: " + o.getClass().getName());
	}

	public G34311AlgorithmIdentifier()
	{
		super(DSTUObjectIdentifiers.gost34311hash);
		sblock = null;
	}

	public G34311AlgorithmIdentifier(G28147Sblock sbox)
	{
		this(new DSTUSblockObject(sbox));
	}

	public G34311AlgorithmIdentifier(DSTUSblockObject sbox)
	{
		this(encode(sbox));
	}

	public G34311AlgorithmIdentifier(ASN1Sequence seq)
	{
		super(seq);
		DEREncodable params = getParameters();
		// Absent and NULL parameters both mean the default table.
		if (params != null && !(params instanceof DERNull))
		{
			sblock = DSTUSblockObject.getInstance(ASN1OctetString.getInstance(params)).getSblock();
		}
		else
		{
			sblock = null;
		}
	}

	private static ASN1Sequence encode(DSTUSblockObject sbox)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(DSTUObjectIdentifiers.gost34311hash);
		// The default table is left out of the encoding. A G34311AlgorithmIdentifier built from it
		// therefore has sblock null and sbox_defined false.
		if (!sbox.getSblock().is_default())
		{
			v.add(sbox.toASN1Object());
		}
		return new DERSequence(v);
	}

	/**
	 * @return true if the parameters carry a table
	 */
	public boolean sbox_defined()
	{
		// Also false when the default table was passed in, since encode drops it.
		return sblock != null;
	}

	/**
	 * @return the table of the parameters, or the default one
	 */
	public G28147Sblock getSblock()
	{
		return sblock != null ? sblock : DSTUSblockObject.defaultSbox;
	}
}
