/*
 * Builds an X.509 extension that also carries its object identifier, so one object holds the OID,
 * the critical flag and the octet-string-wrapped value. Equality and hashing combine the OID with
 * the base class's own comparison.
 */
package com.lorrivel.ccx509.core.certs;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * Розширення сертифіката, доповнене OID'ом.
 */

public class X509ExtensionEx extends X509Extension
{
	protected final ASN1ObjectIdentifier oid;

	public X509ExtensionEx(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value)
	{
		// The value is DER-encoded first, and those bytes become the contents of the octet string.
		super(critical, new DEROctetString(value.getDEREncoded()));
		this.oid = oid;
	}

	public X509ExtensionEx(ASN1ObjectIdentifier oid, boolean critical, byte[] value)
	{
		super(critical, new DEROctetString(value));
		this.oid = oid;
	}

	public X509ExtensionEx(ASN1ObjectIdentifier oid, X509Extension extension)
	{
		super(extension.isCritical(), extension.getValue());
		this.oid = oid;
	}

	public ASN1ObjectIdentifier getId()
	{
		return oid;
	}

	public X509Extension getExtension()
	{
		return this;
	}

	public int hashCode()
	{
		return oid.hashCode() + super.hashCode();
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (!(o instanceof X509ExtensionEx))
			return false;

		X509ExtensionEx right = (X509ExtensionEx) o;

		// Equal values under different OIDs are unequal, which matches hashCode mixing in the OID.
		return (getId().equals(right.getId())) && (super.equals(right));
	}
}
