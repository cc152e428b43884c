/*
 * Keeps ten named curves in three hashtables filled once by the static block: OID to parameters,
 * name to OID and OID to name. The parameter lookups return a new DSTUDHDomainParams built from
 * the stored entry, or null when the key is unknown. getOID(int), the static block and
 * convert_to_named_curve_index all use the same index order, 0 to 9, from the 163 curve up to the
 * 431 curve. convert_to_named_curve_index finds a named curve by comparing the field, the base
 * point and the base point order.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDomainParams;

import java.util.Enumeration;
import java.util.Hashtable;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObjectIdentifier;

/** класс хранит ссылки на именованные параметры всех кривых  в паре <OID - domain_param>
 * а так же <OID - name>
 **/
public class DSTUDHNamedCurves
{
	/**
	 * Keys are the exact names used by getByName and getOID(String); getNames enumerates them in
	 * Hashtable order, which is unspecified.
	 */
	static final Hashtable<String,ASN1ObjectIdentifier> objIds = new Hashtable<String,ASN1ObjectIdentifier>();
	/**
	 * Each OID is paired with getNamedInstance at the index that getOID(int) maps to the same OID.
	 */
	static final Hashtable<ASN1ObjectIdentifier,DSTUDHDomainParams> params = new Hashtable<ASN1ObjectIdentifier,DSTUDHDomainParams>();
	/**
	 * The inverse of objIds, used by getName.
	 */
	static final Hashtable<ASN1ObjectIdentifier,String> names = new Hashtable<ASN1ObjectIdentifier,String>();

	static
	{
		/** создаем магазин параметров по OID-у и поместим в него все параметры именованых кривых**/
		DSTUDHDomainParams dhPars;

		// Changing an index or an OID here without changing getOID(int) breaks the round trip
		// between index, OID and parameters.
		dhPars = DSTUDHDomainParams.getNamedInstance(0);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_163,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(1);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_167,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(2);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_173,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(3);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_179,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(4);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_191,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(5);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_233,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(6);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_257,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(7);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_307,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(8);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_367,dhPars);

		dhPars = DSTUDHDomainParams.getNamedInstance(9);
		params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_431,dhPars);

		/** создадим магазин <NAME - OID>  **/
		objIds.put("dstu_dh_pb_nc_163", DSTUObjectIdentifiers.dstu_dh_pb_nc_163);
		objIds.put("dstu_dh_pb_nc_167", DSTUObjectIdentifiers.dstu_dh_pb_nc_167);
		objIds.put("dstu_dh_pb_nc_173", DSTUObjectIdentifiers.dstu_dh_pb_nc_173);
		objIds.put("dstu_dh_pb_nc_179", DSTUObjectIdentifiers.dstu_dh_pb_nc_179);
		objIds.put("dstu_dh_pb_nc_191", DSTUObjectIdentifiers.dstu_dh_pb_nc_191);
		objIds.put("dstu_dh_pb_nc_233", DSTUObjectIdentifiers.dstu_dh_pb_nc_233);
		objIds.put("dstu_dh_pb_nc_257", DSTUObjectIdentifiers.dstu_dh_pb_nc_257);
		objIds.put("dstu_dh_pb_nc_307", DSTUObjectIdentifiers.dstu_dh_pb_nc_307);
		objIds.put("dstu_dh_pb_nc_367", DSTUObjectIdentifiers.dstu_dh_pb_nc_367);
		objIds.put("dstu_dh_pb_nc_431", DSTUObjectIdentifiers.dstu_dh_pb_nc_431);

		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_163, "dstu_dh_pb_nc_163");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_167, "dstu_dh_pb_nc_167");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_173, "dstu_dh_pb_nc_173");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_179, "dstu_dh_pb_nc_179");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_191, "dstu_dh_pb_nc_191");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_233, "dstu_dh_pb_nc_233");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_257, "dstu_dh_pb_nc_257");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_307, "dstu_dh_pb_nc_307");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_367, "dstu_dh_pb_nc_367");
		names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_431, "dstu_dh_pb_nc_431");

	}

	/**по ОИД-у возвращает именованный набор данных**/
	public static DSTUDHDomainParams getByOID( DERObjectIdentifier oid )
	{
		// An unknown OID gives null, and a null OID makes Hashtable.get throw
		// NullPointerException.
		DSTUDHDomainParams alg_params = params.get( oid );
		if( null != alg_params )
		{
			// Each call builds a new object from the stored entry.
			return new DSTUDHDomainParams( alg_params );
		}
		return null;
	}

	/** Возвращает имена всех кривых**/
	public static Enumeration getNames()
	{
		// The Enumeration is raw; its elements are the String names.
		return objIds.keys();
	}

	/**Возвращает кривую по имени**/
	public static DSTUDHDomainParams getByName( String name )
	{
		// The match is exact and case-sensitive, so "DSTU_DH_PB_NC_163" finds nothing and the
		// method returns null.
		DERObjectIdentifier oid = objIds.get( name );
		if( oid != null )
		{
			// params.get cannot return null here because every OID in objIds is also a key in
			// params.
			return new DSTUDHDomainParams( params.get( oid ) );
		}
		return null;
	}

	/** Возвращает имя кривой по ОИД-у **/
	public static String getName( DERObjectIdentifier oid )
	{
		return names.get( oid );
	}

	/** Возвращяет ОИД по имени**/
	/*
	dstu_dh_pb_nc_163 ID(0)
	dstu_dh_pb_nc_167 ID(1)
	dstu_dh_pb_nc_173 ID(2)
	dstu_dh_pb_nc_179 ID(3)
	dstu_dh_pb_nc_191 ID(4)
	dstu_dh_pb_nc_233 ID(5)
	dstu_dh_pb_nc_257 ID(6)
	dstu_dh_pb_nc_307 ID(7)
	dstu_dh_pb_nc_367 ID(8)
	dstu_dh_pb_nc_431 ID(9)*/
	public static DERObjectIdentifier getOID( String name )
	{
		return objIds.get( name );
	}

	public static DERObjectIdentifier getOID( int named_curve_index )
	{
		// For example 5 returns the 233 curve OID; anything outside 0 to 9 throws.
		switch( named_curve_index )
		{
			case 0:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_163;
			}
			case 1:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_167;
			}
			case 2:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_173;
			}
			case 3:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_179;
			}
			case 4:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_191;
			}
			case 5:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_233;
			}
			case 6:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_257;
			}
			case 7:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_307;
			}
			case 8:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_367;
			}
			case 9:
			{
				return DSTUObjectIdentifiers.dstu_dh_pb_nc_431;
			}
			default:
			{
				throw new IllegalArgumentException( "Неприпустимий номер іменованої кривої: " + named_curve_index );
			}
		}
	}

	/** Находит индекс именованной кривой**/
	public static int convert_to_named_curve_index( DSTUDHDomainParams params )
	{
		// A fresh named instance is built for each index, and the first match wins; for example,
		// parameters whose field, base point and order equal those of index 3 return 3. No match
		// returns -1.
		for( int index = 0; index <= 9; ++index )
		{

			DSTUDHDomainParams named_params = DSTUDHDomainParams.getNamedInstance( index );
			if( equals_domain_params( params, named_params ) )
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Only the field, the base point and the base point order are compared; a and b are not.
	 */
	private static boolean equals_domain_params( DSTUDomainParams left, DSTUDomainParams right )
	{
		if( ! left.getField().equals( right.getField() ) )
		{
			return false;
		}

		// Exactly one missing base point gives false.
		if( ( null == left.getBasePointEC() && null != right.getBasePointEC() )
			||
			( null != left.getBasePointEC() && null == right.getBasePointEC() ) )
		{
			return false;
		}

		// When both base points are null, or when they differ, control reaches the else branch and
		// returns false. A parameter set without a base point therefore never matches.
		if( null != left.getBasePointEC() && left.getBasePointEC().equals( right.getBasePointEC() ) )
		{
			if( left.getBasePointOrder().compareTo( right.getBasePointOrder() ) != 0 )
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}
}
