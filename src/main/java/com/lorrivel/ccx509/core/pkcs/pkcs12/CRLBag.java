package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.io.IOException;
import java.util.Collection;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CRLBag extends SafeBag
{
	protected DSTUCrl crl;

	/// <summary>
	/// Extract from ANS.1 object sequence a <see cref="CRLBag"/> object.
	/// </summary>
	/// <param name="obj">An instance of object, which must be in the ASN.1 format <see cref="CRLBag"/>.</param>
	/// <param name="attributes">Optional collection of attributes. This collection can be null.</param>
	/// <returns>The resulting instance.</returns>
	public static CRLBag getInstance( DERObject obj, Collection<? extends Attribute> attributes )
	{
		if ( obj instanceof ASN1Sequence )
		{
			ASN1Sequence seq = (ASN1Sequence) obj;

			// The bag value must hold exactly a type OID and a tagged value; any other length is
			// rejected.
			if ( seq.size() != 2 ) throw new IllegalArgumentException( "CRLBag: неприпустимий формат - довжина SEQUENCE " + seq.size() );

			try
			{
				DERObjectIdentifier crlType = ASN1ObjectIdentifier.getInstance( seq.getObjectAt( 0 ) );
				ASN1TaggedObject tagged = DERTaggedObject.getInstance( seq.getObjectAt( 1 ) );
				// Only context tag 0 is accepted, matching the explicit tag 0 written by
				// getValueObject.
				if ( tagged.getTagNo() != 0 ) throw new IllegalArgumentException( "CRLBag: помилка у форматі. tag=" + tagged.getTagNo() );

				// Only the x509Crl type is parsed; any other CRL type OID is rejected.
				if ( crlType.equals( PKCSObjectIdentifiers.x509Crl ) )
				{
					Object inner = tagged.getObject();
					DSTUCrl crl = DSTUCrl.getInstance( inner instanceof ASN1OctetString ? ASN1Object.fromByteArray( ( (ASN1OctetString) inner ).getOctets() ) : inner );
					return new CRLBag( crl, attributes );
				}

				throw new IllegalArgumentException( "CRLBag: непідтримуваний тип СОС: " + crlType.getId() );
			}
			catch ( IOException e )
			{
				throw new IllegalArgumentException( "CRLBag: помилка у форматі.", e );
			}
			catch ( IllegalArgumentException e )
			{
				// Parse failures, including those thrown just above, are rewrapped so callers
				// always see one message with the cause attached.
				throw new IllegalArgumentException( "CRLBag: помилка у форматі.", e );
			}
		}

		throw new IllegalArgumentException( "CRLBag: непідтримуваний тип об'єкту: " + obj.getClass().getName() );
	}

	/**
	 * Конструктор копіювання.
	 * @param right CRLBag, що копіюється.
	 */
	public CRLBag( CRLBag right )
	{
		super( right );
		// The CRL object is shared with the source bag, not duplicated.
		crl = right.crl;
	}
	/**
	 * Create new CRL bag.
	 * @param crl DSTUCrl, that be stored in bag.
	 * @param attributes Collection of attributes. This parameter can be null.
	 */
	public CRLBag( DSTUCrl crl, Collection<? extends Attribute> attributes )
	{
		super( attributes );
		this.crl = crl;
	}
	/**
	 * Create new CRL bag.
	 * @param crl DSTUCrl, that be stored in bag.
	 * @param attributes Container of attributes. This parameter can be null.
	 */
	public CRLBag( DSTUCrl crl, DERSet attributes )
	{
		super( attributes );
		this.crl = crl;
	}
	/**
	 * Get bag tag id.
	 * @return Tag id.
	 */
	@Override
	public ASN1ObjectIdentifier getBagId()
	{
		return PKCSObjectIdentifiers.crlBag;
	}
	/**
	 * Get bag object.
	 * @return ASN.1 bag object, constructed from tag id and bag object.
	 */
	@Override
	public DERObject getValueObject()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add( PKCSObjectIdentifiers.x509Crl );
		// Explicit tag 0 wraps the CRL, a form that getInstance also reads back.
		v.add( new DERTaggedObject( true, 0, crl ) );
		return new DERSequence( v );
	}
	/**
	 * Get stored CRL.
	 * @return CRL object.
	 */
	public DSTUCrl getCrl()
	{
		return crl;
	}
}
