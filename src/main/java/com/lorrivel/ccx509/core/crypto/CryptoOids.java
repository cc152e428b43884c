/*
 * Holds object identifiers for the algorithms the crypto code refers to, as public static final
 * constants with no methods. The first groups alias identifiers already defined by the imported
 * library classes, so callers reach RSA, ECDSA, SHA, GOST and DSTU 4145 identifiers through one
 * class. The rest are built from a single root arc by successive branch calls, each constant
 * extending one declared above it, which forms a tree of symmetric, hash, signature and
 * key-agreement identifiers. Because each derived field reads an earlier one in its initializer,
 * the declaration order matters: moving a child above its parent is an illegal forward reference.
 */
package com.lorrivel.ccx509.core.crypto;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import ply.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class CryptoOids {

	// general rsa & ec public key
	public static final ASN1ObjectIdentifier id_ecPublicKey = X9ObjectIdentifiers.id_ecPublicKey;
	public static final ASN1ObjectIdentifier id_rsaEncryption = PKCSObjectIdentifiers.rsaEncryption;

	// dstu4145 public key algorithms
	public static final ASN1ObjectIdentifier id_dstu4145_pb_be = DSTUObjectIdentifiers.dstu4145_pb_dstu;
	public static final ASN1ObjectIdentifier id_dstu4145_pb_le = DSTUObjectIdentifiers.dstu4145_pb_le;
	
	// dstu4145 key agreement protocols
	public static final ASN1ObjectIdentifier id_dhSinglePass_stdDH_gost34311kdf_scheme = DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme;
	public static final ASN1ObjectIdentifier id_dhSinglePass_cofactorDH_gost34311kdf_scheme = DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme;

	// elliptic curve digital signature algorithms	
	public static final ASN1ObjectIdentifier id_sha1WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA1;	
	public static final ASN1ObjectIdentifier id_sha2WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA2;	
	public static final ASN1ObjectIdentifier id_sha224WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA224;
	public static final ASN1ObjectIdentifier id_sha256WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA256;
	public static final ASN1ObjectIdentifier id_sha384WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA384;
	public static final ASN1ObjectIdentifier id_sha512WithECDSA = X9ObjectIdentifiers.ecdsa_with_SHA512;
	
	// rsa digital signature algorithms
	public static final ASN1ObjectIdentifier id_sha1withRSAEncryption = PKCSObjectIdentifiers.sha1WithRSAEncryption;
	public static final ASN1ObjectIdentifier id_sha224withRSAEncryption = PKCSObjectIdentifiers.sha224WithRSAEncryption;
	public static final ASN1ObjectIdentifier id_sha256withRSAEncryption = PKCSObjectIdentifiers.sha256WithRSAEncryption;
	public static final ASN1ObjectIdentifier id_sha384withRSAEncryption = PKCSObjectIdentifiers.sha384WithRSAEncryption;
	public static final ASN1ObjectIdentifier id_sha512withRSAEncryption = PKCSObjectIdentifiers.sha512WithRSAEncryption;
	
	// hash and gost28147 algorithms
	public static final ASN1ObjectIdentifier id_gost34311 = DSTUObjectIdentifiers.gost34311hash;	
	public static final ASN1ObjectIdentifier id_sha1 = X509ObjectIdentifiers.id_SHA1;	
	public static final ASN1ObjectIdentifier id_sha224 = NISTObjectIdentifiers.id_sha224;	
	public static final ASN1ObjectIdentifier id_sha256 = NISTObjectIdentifiers.id_sha256;	
	public static final ASN1ObjectIdentifier id_sha384 = NISTObjectIdentifiers.id_sha384;	
	public static final ASN1ObjectIdentifier id_sha512 = NISTObjectIdentifiers.id_sha512;
	public static final ASN1ObjectIdentifier id_gost28147 = DSTUObjectIdentifiers.gost28147;		
	public static final ASN1ObjectIdentifier id_gost28147_ecb = DSTUObjectIdentifiers.gost28147_ecb;
	public static final ASN1ObjectIdentifier id_gost28147_ofb = DSTUObjectIdentifiers.gost28147_ofb;
	public static final ASN1ObjectIdentifier id_gost28147_cfb = DSTUObjectIdentifiers.gost28147_cfb;
	public static final ASN1ObjectIdentifier id_gost28147_imit = DSTUObjectIdentifiers.gost28147_imit;
	public static final ASN1ObjectIdentifier id_gost28147_wrap = DSTUObjectIdentifiers.gost28147_wrap;
	

	/**
	 * Root of the locally built arc, parsed from its dotted string when the class initializes;
	 * every identifier from here to the end of the class descends from it.
	 */
	public static final ASN1ObjectIdentifier id_ua_alg = new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1");
	
	/**
	 * branch appends the given arcs to its parent, so the symmetric root is 1.2.804.2.1.1.1.1.1
	 * and the asymmetric root below is 1.2.804.2.1.1.1.1.3.
	 */
	public static final ASN1ObjectIdentifier id_ua_alg_sym = id_ua_alg.branch("1");
	public static final ASN1ObjectIdentifier id_ua_alg_asym = id_ua_alg.branch("3");

	// Kupyna
	public static final ASN1ObjectIdentifier id_dstu7564_base = id_ua_alg.branch("2.2");
	public static final ASN1ObjectIdentifier id_Kupyna256 = id_dstu7564_base.branch("1");	
	public static final ASN1ObjectIdentifier id_Kupyna384 = id_dstu7564_base.branch("2");	
	public static final ASN1ObjectIdentifier id_Kupyna512 = id_dstu7564_base.branch("3");	

	// dstu4145 + kupyna
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna = id_ua_alg_asym.branch("6");	
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256 = id_Dstu4145PBWithKupyna.branch("1");	
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384 = id_Dstu4145PBWithKupyna.branch("2");	
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512 = id_Dstu4145PBWithKupyna.branch("3");	

	/**
	 * Each digest size repeats one layout: the PB arc is child 1, and under it child 1 holds
	 * special curves and child 2 named curves. For the 256 block that yields
	 * 1.2.804.2.1.1.1.1.3.6.1.1.1 and 1.2.804.2.1.1.1.1.3.6.1.1.2.
	 */
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256PB = id_Dstu4145PBWithKupyna256.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256SpecialCurves = id_Dstu4145PBWithKupyna256PB.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NamedCurves = id_Dstu4145PBWithKupyna256PB.branch("2");

	/**
	 * Named curves take the last arc 0 to 9 in the order of the field sizes in their names, so
	 * m163 here is 1.2.804.2.1.1.1.1.3.6.1.1.2.0 and m431 ends in .9. The 384 and 512 blocks reuse
	 * the same numbers under their own parents.
	 */
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m163 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("0");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m167 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m173 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("2");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m179 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("3");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m191 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("4");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m233 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("5");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m257 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("6");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m307 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("7");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m367 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("8");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256NC_m431 = 	id_Dstu4145PBWithKupyna256NamedCurves.branch("9");	

	/**
	 * Same layout as the 256 block under parent 1.2.804.2.1.1.1.1.3.6.2, so its named curves sit
	 * at 1.2.804.2.1.1.1.1.3.6.2.1.2.
	 */
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384PB = id_Dstu4145PBWithKupyna384.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384SpecialCurves = id_Dstu4145PBWithKupyna384PB.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NamedCurves = id_Dstu4145PBWithKupyna384PB.branch("2");

	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m163 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("0");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m167 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m173 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("2");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m179 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("3");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m191 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("4");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m233 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("5");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m257 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("6");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m307 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("7");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m367 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("8");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384NC_m431 = 	id_Dstu4145PBWithKupyna384NamedCurves.branch("9");	

	/**
	 * Same layout again under 1.2.804.2.1.1.1.1.3.6.3; for example, m257 below resolves to
	 * 1.2.804.2.1.1.1.1.3.6.3.1.2.6.
	 */
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512PB = id_Dstu4145PBWithKupyna512.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512SpecialCurves = id_Dstu4145PBWithKupyna512PB.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NamedCurves = id_Dstu4145PBWithKupyna512PB.branch("2");

	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m163 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("0");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m167 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("1");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m173 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("2");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m179 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("3");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m191 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("4");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m233 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("5");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m257 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("6");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m307 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("7");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m367 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("8");
	public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512NC_m431 = 	id_Dstu4145PBWithKupyna512NamedCurves.branch("9");	

	// dstu4145 + dstu7564 key agreement protocols
	public static final ASN1ObjectIdentifier id_dhSinglePass_cofactorDH_Dstu7564kdf = id_ua_alg_asym.branch("7");	
	public static final ASN1ObjectIdentifier id_dhSinglePass_stdDH_Dstu7564kdf = id_ua_alg_asym.branch("8");	
	
	
	/**
	 * Block cipher root 1.2.804.2.1.1.1.1.1.3. Modes take arcs 1 to 10 in the order ecb, ctr, cfb,
	 * cmac, cbc, ofb, gmac, ccm, xts, kw. Under each mode, children 1, 2 and 3 are the 128, 256
	 * and 512 variants named by the fields.
	 */
	public static final ASN1ObjectIdentifier id_dstu7624 = id_ua_alg_sym.branch("3");

	public static final ASN1ObjectIdentifier id_dstu7624ecb = id_dstu7624.branch("1");

	/**
	 * For example, id_dstu7624ecb256 resolves to 1.2.804.2.1.1.1.1.1.3.1.2.
	 */
	public static final ASN1ObjectIdentifier id_dstu7624ecb128 = id_dstu7624ecb.branch("1");
	public static final ASN1ObjectIdentifier id_dstu7624ecb256 = id_dstu7624ecb.branch("2");
	public static final ASN1ObjectIdentifier id_dstu7624ecb512 = id_dstu7624ecb.branch("3");

	public static final ASN1ObjectIdentifier id_dstu7624ctr = id_dstu7624.branch("2");

	public static final ASN1ObjectIdentifier id_dstu7624ctr128 = id_dstu7624ctr.branch("1");
	public static final ASN1ObjectIdentifier id_dstu7624ctr256 = id_dstu7624ctr.branch("2");
	public static final ASN1ObjectIdentifier id_dstu7624ctr512 = id_dstu7624ctr.branch("3");

	/**
	 * cfb is arc 3 under the cipher root, giving 1.2.804.2.1.1.1.1.1.3.3; the cipher root is
	 * itself arc 3 under the symmetric root, so the digit repeats while the nodes stay distinct.
	 */
	public static final ASN1ObjectIdentifier id_dstu7624cfb = id_dstu7624.branch("3");

	public static final ASN1ObjectIdentifier id_dstu7624cfb128 = id_dstu7624cfb.branch("1");
	public static final ASN1ObjectIdentifier id_dstu7624cfb256 = id_dstu7624cfb.branch("2");
	public static final ASN1ObjectIdentifier id_dstu7624cfb512 = id_dstu7624cfb.branch("3");

	public static final ASN1ObjectIdentifier id_dstu7624cmac = id_dstu7624.branch("4");

	public static final ASN1ObjectIdentifier id_dstu7624cmac128 = id_dstu7624cmac.branch("1");
	public static final ASN1ObjectIdentifier id_dstu7624cmac256 = id_dstu7624cmac.branch("2");
	public static final ASN1ObjectIdentifier id_dstu7624cmac512 = id_dstu7624cmac.branch("3");

	public static final ASN1ObjectIdentifier id_dstu7624cbc = id_dstu7624.branch("5");

	public static final ASN1ObjectIdentifier id_dstu7624cbc128 = id_dstu7624cbc.branch("1");
	public static final ASN1ObjectIdentifier id_dstu7624cbc256 = id_dstu7624cbc.branch("2");
	public static final ASN1ObjectIdentifier id_dstu7624cbc512 = id_dstu7624cbc.branch("3");

	public static final ASN1ObjectIdentifier id_dstu7624ofb = id_dstu7624.branch("6");

	public static final ASN1ObjectIdentifier id_dstu7624ofb128 = id_dstu7624ofb.branch("1");	
	public static final ASN1ObjectIdentifier id_dstu7624ofb256 = id_dstu7624ofb.branch("2");	
	public static final ASN1ObjectIdentifier id_dstu7624ofb512 = id_dstu7624ofb.branch("3");

	public static final ASN1ObjectIdentifier id_dstu7624gmac = id_dstu7624.branch("7");

	public static final ASN1ObjectIdentifier id_dstu7624gmac128 = id_dstu7624gmac.branch("1");	
	public static final ASN1ObjectIdentifier id_dstu7624gmac256 = id_dstu7624gmac.branch("2");	
	public static final ASN1ObjectIdentifier id_dstu7624gmac512 = id_dstu7624gmac.branch("3");

	public static final ASN1ObjectIdentifier id_dstu7624ccm = id_dstu7624.branch("8");

	public static final ASN1ObjectIdentifier id_dstu7624ccm128 = id_dstu7624ccm.branch("1");	
	public static final ASN1ObjectIdentifier id_dstu7624ccm256 = id_dstu7624ccm.branch("2");	
	public static final ASN1ObjectIdentifier id_dstu7624ccm512 = id_dstu7624ccm.branch("3");


	public static final ASN1ObjectIdentifier id_dstu7624xts = id_dstu7624.branch("9");

	public static final ASN1ObjectIdentifier id_dstu7624xts128 = id_dstu7624xts.branch("1");
	public static final ASN1ObjectIdentifier id_dstu7624xts256 = id_dstu7624xts.branch("2");
	public static final ASN1ObjectIdentifier id_dstu7624xts512 = id_dstu7624xts.branch("3");

	/**
	 * kw uses the two-digit arc 10, so kw512 resolves to 1.2.804.2.1.1.1.1.1.3.10.3.
	 */
	public static final ASN1ObjectIdentifier id_dstu7624kw = id_dstu7624.branch("10");

	public static final ASN1ObjectIdentifier id_dstu7624kw128 = id_dstu7624kw.branch("1");
	public static final ASN1ObjectIdentifier id_dstu7624kw256 = id_dstu7624kw.branch("2");
	public static final ASN1ObjectIdentifier id_dstu7624kw512 = id_dstu7624kw.branch("3");
	
	
	/**
	 * Arc 11 stands alone with no size children, unlike the ten mode arcs above it.
	 */
	public static final ASN1ObjectIdentifier id_dstu7624_wrap = id_dstu7624.branch("11");

	
}
