package com.lorrivel.ccx509.core.pkcs.pkcs12;

import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Type of PKCS#12 bag.
 */
public enum BagType
{
	keyBag, // private key
	pkcs8ShroudedKeyBag, // private key #8 structure
	certBag, // certificate
	crlBag, // CRL
	secretBag, // secret object
	safeContentsBag; // one or more bags

	/**
	 * Create bag type by tag id.
	 * @param bagId Bag id.
	 * @return One type of BagType.
	 */
	public static BagType getInstance( DERObjectIdentifier bagId )
	{
		// Accepts only OIDs under the PKCS#12 bagtypes arc; anything else fails before the last
		// number is examined.
		if ( !bagId.getId().startsWith( PKCSObjectIdentifiers.bagtypes.getId() ) )
			throw new IllegalArgumentException( "OID не є ідентифікатором SafeBag: " + bagId.getId() );

		// Only the final arc selects the type, mapping 1 to 6 onto the constants in declaration
		// order.
		final int type = PKCS12Utils.getOidLastNumber( bagId );

		switch ( type )
		{
			default: throw new IllegalArgumentException( "Непідтримуваний тип SafeBag: " + bagId );
			case 1: return keyBag;
			case 2: return pkcs8ShroudedKeyBag;
			case 3: return certBag;
			case 4: return crlBag;
			case 5: return secretBag;				
			case 6: return safeContentsBag;
		}
	}
}
