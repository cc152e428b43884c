package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CertBag extends SafeBag implements Cloneable
{
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Shallow clone: the certificate fields are shared between the copies.
		return super.clone();
	}

	protected ASN1OctetString x509Certificate;

	protected DERObject sdsiCertificate;

	protected boolean certIsX509;

	/// <summary>
	/// Extract from ANS.1 object sequence a <see cref="CertBag"/> object.
	/// </summary>
	/// <param name="obj">An instance of a ASN.1 object is <see cref="CertBag"/>.</param>
	/// <param name="attributes">Optional collection of attributes. This collection may be null.</param>
	/// <returns>The resulting instance.</returns>
	public static CertBag getInstance( DERObject obj, Collection<? extends Attribute> attributes )
	{
		if ( obj instanceof ASN1Sequence )
		{
			ASN1Sequence seq = (ASN1Sequence) obj;

			if ( seq.size() != 2 ) throw new IllegalArgumentException( "CertBag: неприпустимий формат - довжина SEQUENCE " + seq.size() );

			try
			{
				DERObjectIdentifier certType = ASN1ObjectIdentifier.getInstance( seq.getObjectAt( 0 ) );
				ASN1TaggedObject tagged = DERTaggedObject.getInstance( seq.getObjectAt( 1 ) );

				// Only context tag 0 is accepted, matching the explicit tag 0 written by
				// getValueObject.
				if ( tagged.getTagNo() != 0 ) throw new IllegalArgumentException( "CertBag: помилка у форматі. tag=" + tagged.getTagNo() );

				if ( certType.equals( PKCSObjectIdentifiers.x509Certificate ) )
				{// Виведеня октетного рядка, що є сертифікатом, як контекст-спеціфічну константу номер нуль.

					ASN1OctetString ostr = ASN1OctetString.getInstance( tagged.getObject() );
					return new CertBag( ostr, attributes );
				}

				// SDSI certificates are recognised only to report them with their own message; no
				// bag is built for them.
				if(certType.equals(PKCSObjectIdentifiers.sdsiCertificate))
					throw new IllegalArgumentException("Сертифікати атрибутів не підтримуються.");

				throw new IllegalArgumentException( "CertBag: непідтримуваний тип сертифіката: " + certType.getId() );
			}
			catch ( IllegalArgumentException e )
			{
				// Every IllegalArgumentException from parsing, including the ones thrown above, is
				// rewrapped with a common prefix.
				throw new IllegalArgumentException( "CertBag: помилка у форматі.", e );
			}
		}

		throw new IllegalArgumentException( "CertBag: непідтримуваний тип об'єкту: " + obj.getClass().getName() );
	}


	/**
	 * Конструктор копіювання.
	 * @param right CertBag, що копіюється.
	 */
	public CertBag(CertBag right)
	{
		super(right);
		certIsX509 = right.certIsX509;
		// Only the field matching the stored format is copied and the other is cleared, keeping
		// exactly one of them set.
		if(certIsX509)
		{
			x509Certificate = right.x509Certificate;
			sdsiCertificate = null;
		}
		else
		{
			x509Certificate = null;
			sdsiCertificate = right.sdsiCertificate;
		}
	}


	/// <summary>
	/// Create new bag certificate.
	/// </summary>
	/// <param name="cert">Encoded certificate, which will be stored in a bag.</param>
	public CertBag( ASN1OctetString cert )
	{
		// No attributes are passed to the base class here, unlike the other constructors.
		x509Certificate = cert;
		certIsX509 = true;
	}

	/// <summary>
	/// Create new bag certificate.
	/// </summary>
	/// <param name="cert">Encoded certificate, which will be stored in a bag.</param>
	/// <param name="attributes">Collection of attributes. The parameter may be null.</param>
	public CertBag( ASN1OctetString cert, Collection<? extends Attribute> attributes )
	{
		super( attributes );
		x509Certificate = cert;
		certIsX509 = true;
	}
	/// <summary>
	/// Create new bag certificate.
	/// </summary>
	/// <param name="cert">Encoded certificate, which will be stored in a bag.</param>
	/// <param name="attributes">Container of attributes. The parameter may be null.</param>
	public CertBag( ASN1OctetString cert, DERSet attributes )
	{
		super( attributes );
		x509Certificate = cert;
		certIsX509 = true;
	}
	/**
	 * Get tag id.
	 * @return PKCS#12 Tag id.
	 */
	@Override
	public ASN1ObjectIdentifier getBagId()
	{
		return PKCSObjectIdentifiers.certBag;
	}


	/**
	 * Get certificate bag object.
	 * @return ASN.1 bag object, constructed from tag id and certificate.
	 */
	@Override
	public DERObject getValueObject()
	{
		// Вивід октетного рядка, що є сертифікатом, як контекст-спеціфічну константу номер нуль.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(PKCSObjectIdentifiers.x509Certificate);
		// Always encodes as an X.509 certificate under explicit tag 0; sdsiCertificate is never
		// written.
		v.add(new DERTaggedObject(true, 0, x509Certificate));
		return new DERSequence( v ).toASN1Object();
	}

	/// <summary>
	/// Get stored certificate as encoded octet string.
	/// </summary>
	public ASN1OctetString getX509CertificateOctets()
	{
		return x509Certificate;
	}

	/// <summary>
	/// Get <code>true</code>, if stored certificate format is X.509.
	/// </summary>
	public boolean isX509Certificate()
	{
		return certIsX509;
	}
}
