/*
 * Holds the chosen alternative in id: an IssuerAndSerialNumber as is, or a subject key identifier
 * or originator key wrapped in an implicit tag [0] or [1]. getInstance maps objects or parsed
 * ASN.1 to the matching constructor. The getters test the stored form and give null for the other
 * alternatives, and toASN1Object writes id back out.
 */
package ply.bouncycastle.asn1.cms;

import ply.bouncycastle.asn1.ASN1Choice;
import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Takes the place of the Bouncy Castle 1.46 class of this name, with the same members. Its
 * getInstance also reads the untagged issuerAndSerialNumber choice (a SEQUENCE), as
 * KeyAgreeRecipientInfo hands it over when it parses an originator given by certificate.
 *
 * <pre>
 * OriginatorIdentifierOrKey ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier [0] SubjectKeyIdentifier,
 *     originatorKey [1] OriginatorPublicKey }
 * </pre>
 */
public class OriginatorIdentifierOrKey extends ASN1Encodable implements ASN1Choice
{
	private DEREncodable id;

	public OriginatorIdentifierOrKey(IssuerAndSerialNumber id)
	{
		this.id = id;
	}

	public OriginatorIdentifierOrKey(ASN1OctetString id)
	{
		this(new SubjectKeyIdentifier(id));
	}

	public OriginatorIdentifierOrKey(SubjectKeyIdentifier id)
	{
		this.id = new DERTaggedObject(false, 0, id);
	}

	public OriginatorIdentifierOrKey(OriginatorPublicKey id)
	{
		this.id = new DERTaggedObject(false, 1, id);
	}

	/**
	 * Stores any DERObject unchecked; getInstance passes received tagged objects here, and the
	 * getters decode them only when asked.
	 */
	public OriginatorIdentifierOrKey(DERObject id)
	{
		this.id = id;
	}

	public static OriginatorIdentifierOrKey getInstance(ASN1TaggedObject o, boolean explicit)
	{
		// A CHOICE has no tag of its own that an implicit tag could replace, so only explicit
		// tagging is accepted.
		if (!explicit)
		{
			throw new IllegalArgumentException("Can't implicitly tag OriginatorIdentifierOrKey");
		}
		return getInstance(o.getObject());
	}

	public static OriginatorIdentifierOrKey getInstance(Object o)
	{
		if (o == null || o instanceof OriginatorIdentifierOrKey)
		{
			return (OriginatorIdentifierOrKey)o;
		}
		if (o instanceof IssuerAndSerialNumber)
		{
			return new OriginatorIdentifierOrKey((IssuerAndSerialNumber)o);
		}
		// An untagged SEQUENCE can only be issuerAndSerialNumber, the one untagged alternative.
		if (o instanceof ASN1Sequence)
		{
			return new OriginatorIdentifierOrKey(IssuerAndSerialNumber.getInstance(o));
		}
		if (o instanceof SubjectKeyIdentifier)
		{
			return new OriginatorIdentifierOrKey((SubjectKeyIdentifier)o);
		}
		if (o instanceof OriginatorPublicKey)
		{
			return new OriginatorIdentifierOrKey((OriginatorPublicKey)o);
		}
		if (o instanceof ASN1TaggedObject)
		{
			return new OriginatorIdentifierOrKey((ASN1TaggedObject)o);
		}
		// Null never reaches here; any other type is rejected, but any tag number was accepted
		// above.
		throw new IllegalArgumentException("Invalid OriginatorIdentifierOrKey: " + o.getClass().getName());
	}

	public DEREncodable getId()
	{
		return id;
	}

	/**
	 * A raw SEQUENCE stored through the DERObject constructor is not an IssuerAndSerialNumber
	 * instance and gives null here.
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber()
	{
		if (id instanceof IssuerAndSerialNumber)
		{
			return (IssuerAndSerialNumber)id;
		}
		return null;
	}

	public SubjectKeyIdentifier getSubjectKeyIdentifier()
	{
		// Tag [0] is decoded implicitly into a SubjectKeyIdentifier; tag [1] is left to
		// getOriginatorKey.
		if (id instanceof ASN1TaggedObject && ((ASN1TaggedObject)id).getTagNo() == 0)
		{
			return SubjectKeyIdentifier.getInstance((ASN1TaggedObject)id, false);
		}
		return null;
	}

	public OriginatorPublicKey getOriginatorKey()
	{
		if (id instanceof ASN1TaggedObject && ((ASN1TaggedObject)id).getTagNo() == 1)
		{
			return OriginatorPublicKey.getInstance((ASN1TaggedObject)id, false);
		}
		return null;
	}

	public DERObject toASN1Object()
	{
		return id.getDERObject();
	}
}
