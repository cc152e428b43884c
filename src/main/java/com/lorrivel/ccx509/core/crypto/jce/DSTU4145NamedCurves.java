/*
 * Maps the DSTU 4145 named-curve OIDs to curve indices 0 to 9 and back, in two OID families: the
 * little-endian arc under dstu4145_pb_le and the big-endian arc under dstu4145_pb_dstu. The static
 * initializer builds every OID first and then fills four Hashtables from them, so the tables and
 * the constants always share the same OID objects. getByOID turns an OID into DSTUSignParams, and
 * the table that matched decides the byte order. get_named_curve_oid does the reverse for an index
 * and a byte order. convert_to_named_curve_index recovers an index by comparing given parameters
 * against each named instance.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.ixrodor.security.G28147Sblock;

import java.util.Hashtable;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DSTU4145NamedCurves {
	/**
	 * The two OID-to-index tables and the two index-to-OID tables are exact inverses; a curve
	 * added to one table must be added to its partner or lookups become one-way.
	 */
	final static Hashtable<ASN1ObjectIdentifier, Integer>	oid_to_be_curve = new Hashtable<ASN1ObjectIdentifier, Integer>();
	final static Hashtable<ASN1ObjectIdentifier, Integer> 	oid_to_le_curve = new Hashtable<ASN1ObjectIdentifier, Integer>();
	final static Hashtable<Integer, ASN1ObjectIdentifier>	be_curve_to_oid = new Hashtable<Integer, ASN1ObjectIdentifier>();
	final static Hashtable<Integer, ASN1ObjectIdentifier>	le_curve_to_oid = new Hashtable<Integer, ASN1ObjectIdentifier>();

	public final static ASN1ObjectIdentifier dstu4145;

	public final static ASN1ObjectIdentifier dstu4145_pb;
	/**
	 * Dotted prefix from which every OID in this class is built by string concatenation.
	 */
	public final static String DSTU_id = "1.2.804.2.1";
	public final static ASN1ObjectIdentifier dstu4145_pb_le;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_gc;  // ASN1 Parameters Special value <generator's compress>
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_base;  // base of the named curve OIDs: dstu4145_pb_le_nc_base.<Curve Index>
	/**
	 * The number in the name is the curve label; the final arc and the table index both run 0 to 9
	 * in this order, e.g. nc_233 is ".2.5" and index 5.
	 */
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_163;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_167;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_173;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_179;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_191;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_233;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_257;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_307;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_367;
	public final static ASN1ObjectIdentifier dstu4145_pb_le_nc_431;

	public final static ASN1ObjectIdentifier dstu4145_pb_dstu;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_gc; // ASN1 Parameters Special value <generator's compress>
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_163;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_167;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_173;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_179;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_191;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_233;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_257;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_307;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_367;
	public final static ASN1ObjectIdentifier dstu4145_pb_dstu_nc_431;

	static {
		// A malformed OID string makes the constructor throw; it is rethrown as a
		// RuntimeException, so class initialization fails instead of leaving null constants.
		try {
			dstu4145 = new ASN1ObjectIdentifier(DSTU_id + ".3.1" );

			dstu4145_pb = new ASN1ObjectIdentifier( DSTU_id + ".3.1.1");
			dstu4145_pb_le = new ASN1ObjectIdentifier( DSTU_id + ".1.1.1.1.3.1.1" );
			// Concatenation relies on the OID's string form being its dotted identifier, so
			// dstu4145_pb_le_gc becomes DSTU_id + ".1.1.1.1.3.1.1.1".
			dstu4145_pb_le_gc = new ASN1ObjectIdentifier( dstu4145_pb_le + ".1");
			dstu4145_pb_le_nc_base    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2");
			dstu4145_pb_le_nc_163    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.0");
			dstu4145_pb_le_nc_167    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.1");
			dstu4145_pb_le_nc_173    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.2");
			dstu4145_pb_le_nc_179    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.3");
			dstu4145_pb_le_nc_191    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.4");
			dstu4145_pb_le_nc_233    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.5");
			dstu4145_pb_le_nc_257    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.6");
			dstu4145_pb_le_nc_307    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.7");
			dstu4145_pb_le_nc_367    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.8");
			dstu4145_pb_le_nc_431    = new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.9");

			// This arc equals dstu4145_pb_le + ".1.1", which sits under dstu4145_pb_le_gc; lookups
			// match whole OIDs, so the two families never collide.
			dstu4145_pb_dstu      = new ASN1ObjectIdentifier(DSTU_id + ".1.1.1.1.3.1.1.1.1");
			dstu4145_pb_dstu_gc   = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".1");
			dstu4145_pb_dstu_nc_163    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.0");
			dstu4145_pb_dstu_nc_167    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.1");
			dstu4145_pb_dstu_nc_173    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.2");
			dstu4145_pb_dstu_nc_179    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.3");
			dstu4145_pb_dstu_nc_191    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.4");
			dstu4145_pb_dstu_nc_233    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.5");
			dstu4145_pb_dstu_nc_257    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.6");
			dstu4145_pb_dstu_nc_307    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.7");
			dstu4145_pb_dstu_nc_367    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.8");
			dstu4145_pb_dstu_nc_431    = new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.9");

			// Little-endian family: only the ten nc_ OIDs are keys, so the base and gc OIDs
			// resolve to no curve.
			oid_to_le_curve.put(dstu4145_pb_le_nc_163, 0);
			oid_to_le_curve.put(dstu4145_pb_le_nc_167, 1);
			oid_to_le_curve.put(dstu4145_pb_le_nc_173, 2);
			oid_to_le_curve.put(dstu4145_pb_le_nc_179, 3);
			oid_to_le_curve.put(dstu4145_pb_le_nc_191, 4);
			oid_to_le_curve.put(dstu4145_pb_le_nc_233, 5);
			oid_to_le_curve.put(dstu4145_pb_le_nc_257, 6);
			oid_to_le_curve.put(dstu4145_pb_le_nc_307, 7);
			oid_to_le_curve.put(dstu4145_pb_le_nc_367, 8);
			oid_to_le_curve.put(dstu4145_pb_le_nc_431, 9);

			oid_to_be_curve.put(dstu4145_pb_dstu_nc_163, 0);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_167, 1);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_173, 2);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_179, 3);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_191, 4);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_233, 5);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_257, 6);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_307, 7);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_367, 8);
			oid_to_be_curve.put(dstu4145_pb_dstu_nc_431, 9);

			// Reverse tables used by get_named_curve_oid, keyed by autoboxed Integer indices.
			le_curve_to_oid.put(0, dstu4145_pb_le_nc_163);
			le_curve_to_oid.put(1, dstu4145_pb_le_nc_167);
			le_curve_to_oid.put(2, dstu4145_pb_le_nc_173);
			le_curve_to_oid.put(3, dstu4145_pb_le_nc_179);
			le_curve_to_oid.put(4, dstu4145_pb_le_nc_191);
			le_curve_to_oid.put(5, dstu4145_pb_le_nc_233);
			le_curve_to_oid.put(6, dstu4145_pb_le_nc_257);
			le_curve_to_oid.put(7, dstu4145_pb_le_nc_307);
			le_curve_to_oid.put(8, dstu4145_pb_le_nc_367);
			le_curve_to_oid.put(9, dstu4145_pb_le_nc_431);

			be_curve_to_oid.put(0, dstu4145_pb_dstu_nc_163);
			be_curve_to_oid.put(1, dstu4145_pb_dstu_nc_167);
			be_curve_to_oid.put(2, dstu4145_pb_dstu_nc_173);
			be_curve_to_oid.put(3, dstu4145_pb_dstu_nc_179);
			be_curve_to_oid.put(4, dstu4145_pb_dstu_nc_191);
			be_curve_to_oid.put(5, dstu4145_pb_dstu_nc_233);
			be_curve_to_oid.put(6, dstu4145_pb_dstu_nc_257);
			be_curve_to_oid.put(7, dstu4145_pb_dstu_nc_307);
			be_curve_to_oid.put(8, dstu4145_pb_dstu_nc_367);
			be_curve_to_oid.put(9, dstu4145_pb_dstu_nc_431);
		}
		catch( Exception e ) {
			throw new RuntimeException( "Ошибка создания таблицы OID: "+e, e );
		}
	}

	/**
	 * The little-endian table is checked first, then the big-endian one. Example:
	 * dstu4145_pb_dstu_nc_257 misses the first table, hits index 6 in the second, and returns
	 * curve 6 with big-endian set. Any other OID returns null.
	 */
	public static DSTUSignParams getByOID(ASN1ObjectIdentifier oid, G28147Sblock sbox) {
		DSTUSignParams params;
		Integer curve_id;

		curve_id = oid_to_le_curve.get(oid);
		if (null != curve_id) {
			params = DSTUSignParams.getNamedInstance(curve_id, sbox);
			params.set_big_endian(false);
			return params;
		}
		curve_id = oid_to_be_curve.get(oid);
		if (null != curve_id) {
			params = DSTUSignParams.getNamedInstance(curve_id, sbox);
			params.set_big_endian(true);
			return params;
		}
		return null;
	}

	/**
	 * An index outside 0 to 9 finds no key and returns null.
	 */
	public static ASN1ObjectIdentifier get_named_curve_oid( int curve_index, boolean big_endian ) {
		ASN1ObjectIdentifier oid;
		if( big_endian ) 
			oid = be_curve_to_oid.get( curve_index );
		else
			oid = le_curve_to_oid.get( curve_index );
		
		return oid;
	}
	
	/**
	 * Named curves match on field, base point and base point order only; the byte-order flag and
	 * the S-box are not compared.
	 */
	private static boolean equals_domain_params( DSTUDomainParams left, DSTUDomainParams right ) {
		if( ! left.getField().equals( right.getField() ) ) return false;
		
		// Exactly one base point being null means the parameters cannot match.
		if( null == left.getBasePointEC() && null != right.getBasePointEC() ||
		    null != left.getBasePointEC() && null == right.getBasePointEC()    )
		    return false;
		
		// Both base points null also gives false, so parameters without a base point never match a
		// named curve.
		if( null == left.getBasePointEC() || ! left.getBasePointEC().equals( right.getBasePointEC() ) ) return false;
		
		// The orders are compared with compareTo and count as equal only when it returns 0.
		if( left.getBasePointOrder().compareTo( right.getBasePointOrder() ) != 0 )   return false;
		
		return true;
	}
	
	/**
	 * Indices are tried from 0 to 9, the first match wins, and -1 means no named curve matched.
	 * Byte order is ignored, so the same index comes back for either family; pass the result and
	 * the byte order to get_named_curve_oid to obtain the OID.
	 */
	public static int convert_to_named_curve_index( DSTUSignParams params ) {
		DSTUSignParams named_params;
		
		for( int i=0; i<=9; i++ ) {
			named_params = DSTUSignParams.getNamedInstance( i );
			
			if( equals_domain_params( params, named_params ) )
				return i;
		}
		return -1;
		
	}

}
