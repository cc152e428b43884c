/*
 * Holds object identifiers as static constants, plus a lookup table from many of them to readable
 * names; nothing here encrypts or parses. Most identifiers are built by appending dotted arcs to
 * the string form of a base constant, so each child depends on its parent being set above it. Java
 * runs field initializers and static blocks in textual order. Two static blocks fill the shared
 * table during class initialization, and each can only register constants declared above it.
 */
package ply.bouncycastle.asn1.dstu;

import java.util.Hashtable;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Every member is static; the class keeps no instance state.
 */
public class DSTUObjectIdentifiers {

	/**
	 * Only the two static blocks below write to this table. ASN1ObjectIdentifier equality compares
	 * the dotted identifier, so an identifier read from encoded data finds the same entry as the
	 * matching constant. Hashtable.get returns null for an identifier that was never registered
	 * and throws NullPointerException for a null key. The field is public and the table is
	 * mutable, so callers may add or replace entries at runtime.
	 */
	static public final Hashtable<ASN1ObjectIdentifier, String> oid_to_name_map = new Hashtable<ASN1ObjectIdentifier, String>();

	/**
	 * A plain string prefix rather than an identifier object. Constants below concatenate it with
	 * more arcs; for example DSTU_id + ".1.1.1.2.1" gives "1.2.804.2.1.1.1.1.2.1" for
	 * gost34311hash.
	 */
	public static final String DSTU_id = "1.2.804.2.1";

	public static final ASN1ObjectIdentifier	gost34311hash	= new ASN1ObjectIdentifier(DSTU_id + ".1.1.1.2.1");
	/**
	 * Sibling of gost28147 below, differing only in the last number (.2 versus .1); neither has an
	 * entry in the name table.
	 */
	public static final ASN1ObjectIdentifier	id_hmacGost34311	= new ASN1ObjectIdentifier(DSTU_id + ".1.1.1.1.2");

	public static final ASN1ObjectIdentifier	gost28147	= new ASN1ObjectIdentifier(DSTU_id + ".1.1.1.1.1");
	/**
	 * Concatenating an ASN1ObjectIdentifier with a string uses its dotted toString form, so
	 * gost28147 + ".1" yields "1.2.804.2.1.1.1.1.1.1". Only the five mode children are registered;
	 * looking up the parent gost28147 returns null.
	 */
	public static final ASN1ObjectIdentifier	gost28147_ecb	= new ASN1ObjectIdentifier(gost28147 + ".1");
	public static final ASN1ObjectIdentifier	gost28147_ofb	= new ASN1ObjectIdentifier(gost28147 + ".2");
	public static final ASN1ObjectIdentifier	gost28147_cfb	= new ASN1ObjectIdentifier(gost28147 + ".3");
	public static final ASN1ObjectIdentifier	gost28147_imit	= new ASN1ObjectIdentifier(gost28147 + ".4");
	public static final ASN1ObjectIdentifier	gost28147_wrap = new ASN1ObjectIdentifier(gost28147 + ".5");

	/**
	 * Parent arc for the asymmetric identifiers below: both DSTU 4145 trees, the key agreement
	 * schemes at .4, .5, .7 and .8, and the dstu_dh_pb tree.
	 */
	public static final ASN1ObjectIdentifier	ua_pki_alg_asym	= new ASN1ObjectIdentifier(DSTU_id + ".1.1.1.3");
	/**
	 * Resolves to "1.2.804.2.1.1.1.1.3.1.1". The gc child adds ".1", and each numbered nc child
	 * adds ".2." plus an index from 0 to 9, in the same order as the numbers in the field names,
	 * 163 up to 431.
	 */
	public static final ASN1ObjectIdentifier	dstu4145_pb_le			= new ASN1ObjectIdentifier(ua_pki_alg_asym + ".1.1");

	public static final ASN1ObjectIdentifier	dstu4145_pb_le_gc					= new ASN1ObjectIdentifier(dstu4145_pb_le + ".1");
	/**
	 * The only nc constant without a final index. It is not registered, so a lookup of the bare
	 * ".2" arc yields null while its ten children have names.
	 */
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_base		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_163		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.0");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_167		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.1");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_173		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.2");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_179		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.3");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_191		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.4");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_233		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.5");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_257		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.6");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_307		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.7");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_367		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.8");
	public static final ASN1ObjectIdentifier	dstu4145_pb_le_nc_431		= new ASN1ObjectIdentifier(dstu4145_pb_le + ".2.9");

	/**
	 * ua_pki_alg_asym + ".1.1.1.1" places this directly under dstu4145_pb_le_gc, giving
	 * "1.2.804.2.1.1.1.1.3.1.1.1.1". Its children reuse the ".1" and ".2.0" to ".2.9" suffixes of
	 * the little-endian tree.
	 */
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu					= new ASN1ObjectIdentifier(ua_pki_alg_asym+ ".1.1.1.1");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_gc 			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".1");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_163			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.0");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_167			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.1");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_173			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.2");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_179			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.3");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_191			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.4");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_233			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.5");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_257			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.6");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_307			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.7");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_367			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.8");
	public static final ASN1ObjectIdentifier	dstu4145_pb_dstu_nc_431			= new ASN1ObjectIdentifier(dstu4145_pb_dstu + ".2.9");


	/**
	 * The four key agreement scheme constants are siblings under ua_pki_alg_asym, and none has a
	 * name table entry.
	 */
	public static final ASN1ObjectIdentifier	id_dhSinglePass_cofactorDH_gost34311kdf_scheme = new ASN1ObjectIdentifier(ua_pki_alg_asym+ ".4");
	public static final ASN1ObjectIdentifier	id_dhSinglePass_stdDH_gost34311kdf_scheme = new ASN1ObjectIdentifier(ua_pki_alg_asym+ ".5");

	public static final ASN1ObjectIdentifier	id_dhSinglePass_cofactorDH_Dstu7564kdf_scheme = new ASN1ObjectIdentifier(ua_pki_alg_asym+ ".7");
	public static final ASN1ObjectIdentifier	id_dhSinglePass_stdDH_Dstu7564kdf_scheme = new ASN1ObjectIdentifier(ua_pki_alg_asym+ ".8");


	/**
	 * Full literals under "1.2.804.2.2" and "1.2.804.2.3", outside the DSTU_id prefix; neither is
	 * registered.
	 */
	public static final ASN1ObjectIdentifier	UACertPoliciesIntsCert = new ASN1ObjectIdentifier("1.2.804.2.2.1");

	public static final ASN1ObjectIdentifier	UAExtKeyUsage_RA_N = new ASN1ObjectIdentifier("1.2.804.2.3.10");

	/**
	 * The literals that follow sit under "1.3.6.1.4.1.7845.2.1", the same arc that dstu_dh_ext
	 * later builds by concatenation. As a result privilegedUser, secAdmin and tempCertificate
	 * equal dstu_dh_ext_privileged_user, dstu_dh_ext_secAdmin and dstu_dh_ext_tempCert.
	 */
	public static final ASN1ObjectIdentifier	privilegedUser = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.4" );

	public static final ASN1ObjectIdentifier	secAdmin = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.5" );

	public static final ASN1ObjectIdentifier	tempCertificate = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.6" );

	public static final ASN1ObjectIdentifier	extUserID = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.7" );

	public static final ASN1ObjectIdentifier	id_eku_public_certificate = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.8" );

	public static final ASN1ObjectIdentifier	id_kp_issuerStartCertificates = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.9" );

	/**
	 * Same string as privilegedUser, so both constants are one key in oid_to_name_map.
	 * Hashtable.put replaces an existing value, and the put for this constant runs after the one
	 * for privilegedUser, so a lookup with either returns this constant's name.
	 */
	public static final ASN1ObjectIdentifier	id_kp_certifyRevocationRequests = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.4" );

	public static final ASN1ObjectIdentifier	id_cipher_UID = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.16" );

	/**
	 * UAExtKeyUsage_Stamp and id_kp_RA are derived from DSTU_id and are siblings ending in .3.9
	 * and .3.10.
	 */
	public static final ASN1ObjectIdentifier	UAExtKeyUsage_Stamp =	new ASN1ObjectIdentifier(DSTU_id + ".1.1.3.9");

	public static final ASN1ObjectIdentifier	id_kp_RA = new ASN1ObjectIdentifier(DSTU_id + ".1.1.3.10");

	/**
	 * EDRPOU_Code and DRFOU_Code differ only in the arc before their last number (.4.2.1 versus
	 * .4.1.1). id_ce_EDDRUN extends the same .11.1.4 arc with .11.1 and is not registered.
	 */
	public static final ASN1ObjectIdentifier	EDRPOU_Code = new ASN1ObjectIdentifier(DSTU_id + ".1.1.11.1.4.2.1");

	public static final ASN1ObjectIdentifier	DRFOU_Code = new ASN1ObjectIdentifier(DSTU_id + ".1.1.11.1.4.1.1");

	public static final ASN1ObjectIdentifier	passport = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.13" );

	public static final ASN1ObjectIdentifier	id_ce_EDDRUN = new ASN1ObjectIdentifier(DSTU_id + ".1.1.11.1.4.11.1");

	public static final ASN1ObjectIdentifier	ext_secure_media_info =	new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.15");

	public static final ASN1ObjectIdentifier	reinforced_cert_policy_oid =	new ASN1ObjectIdentifier(DSTU_id + ".1.1.2.2");

	public static final ASN1ObjectIdentifier	id_ua_diglow_qcs_QcCompliance =	new ASN1ObjectIdentifier(DSTU_id + ".1.1.2.1");

	/**
	 * A standard X.500 attribute type under 2.5.4, registered in the first block even though it
	 * lies outside both local arcs.
	 */
	public static final ASN1ObjectIdentifier	id_at_telephoneNumber = new ASN1ObjectIdentifier("2.5.4.20" );

	static {
		// Runs once at class initialization, after every field above has been assigned. Each put
		// here may only name a constant declared earlier: reading a later static field by simple
		// name in this block is an illegal forward reference and does not compile.
		oid_to_name_map.put(gost34311hash, "Хеш-функция ДСТУ 34.311-95");

		oid_to_name_map.put(gost28147_ecb, "ГОСТ 28147-89, шифрование простой заменой");
		oid_to_name_map.put(gost28147_ofb, "ГОСТ 28147-89, шифрование гаммированием");
		oid_to_name_map.put(gost28147_cfb, "ГОСТ 28147-89, шифрование гаммированием с обратной связью");
		oid_to_name_map.put(gost28147_imit, "ГОСТ 28147-89, имитовставка");
		oid_to_name_map.put(gost28147_wrap, "ГОСТ 28147-89, захист ключів");

		// The bare little-endian parent is registered here; dstu4145_pb_le_nc_base is not.
		oid_to_name_map.put(dstu4145_pb_le, "ДСТУ 4145-2002, ПБ, little-endian");
		oid_to_name_map.put(dstu4145_pb_le_gc, "ДСТУ 4145-2002, ПБ, little-endian, явные параметры");
		oid_to_name_map.put(dstu4145_pb_le_nc_163, "ДСТУ 4145-2002, ПБ, little-endian, 163");
		oid_to_name_map.put(dstu4145_pb_le_nc_167, "ДСТУ 4145-2002, ПБ, little-endian, 167");
		oid_to_name_map.put(dstu4145_pb_le_nc_173, "ДСТУ 4145-2002, ПБ, little-endian, 173");
		oid_to_name_map.put(dstu4145_pb_le_nc_179, "ДСТУ 4145-2002, ПБ, little-endian, 179");
		oid_to_name_map.put(dstu4145_pb_le_nc_191, "ДСТУ 4145-2002, ПБ, little-endian, 191");
		oid_to_name_map.put(dstu4145_pb_le_nc_233, "ДСТУ 4145-2002, ПБ, little-endian, 233");
		oid_to_name_map.put(dstu4145_pb_le_nc_257, "ДСТУ 4145-2002, ПБ, little-endian, 257");
		oid_to_name_map.put(dstu4145_pb_le_nc_307, "ДСТУ 4145-2002, ПБ, little-endian, 307");
		oid_to_name_map.put(dstu4145_pb_le_nc_367, "ДСТУ 4145-2002, ПБ, little-endian, 367");
		oid_to_name_map.put(dstu4145_pb_le_nc_431, "ДСТУ 4145-2002, ПБ, little-endian, 431");

		// Registers the parent, gc and all ten indexed children of the second tree, using the same
		// suffixes as the little-endian block.
		oid_to_name_map.put(dstu4145_pb_dstu, "ДСТУ 4145-2002, ПБ");
		oid_to_name_map.put(dstu4145_pb_dstu_gc, "ДСТУ 4145-2002, ПБ, явные параметры");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_163, "ДСТУ 4145-2002, ПБ, 163");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_167, "ДСТУ 4145-2002, ПБ, 167");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_173, "ДСТУ 4145-2002, ПБ, 173");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_179, "ДСТУ 4145-2002, ПБ, 179");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_191, "ДСТУ 4145-2002, ПБ, 191");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_233, "ДСТУ 4145-2002, ПБ, 233");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_257, "ДСТУ 4145-2002, ПБ, 257");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_307, "ДСТУ 4145-2002, ПБ, 307");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_367, "ДСТУ 4145-2002, ПБ, 367");
		oid_to_name_map.put(dstu4145_pb_dstu_nc_431, "ДСТУ 4145-2002, ПБ, 431");

	    // Each entry is an independent put, so order matters only where two constants share an
	    // identifier.
	    oid_to_name_map.put(UAExtKeyUsage_Stamp, "цифрова печатка");
	    oid_to_name_map.put(privilegedUser, "привилегированный пользователь");
	    oid_to_name_map.put(secAdmin, "адміністратор безпеки");
	    oid_to_name_map.put(tempCertificate, "стартовый сертифікат");
	    oid_to_name_map.put(extUserID, "зовнішний идентифікатор");
	    oid_to_name_map.put(id_kp_issuerStartCertificates, "выдача стартовых сертификатов");
		oid_to_name_map.put(EDRPOU_Code, "номер ЕДРПОУ");
		oid_to_name_map.put(DRFOU_Code, "номер ДРФОУ");
		oid_to_name_map.put(passport, "Паспортні дані власника");
		oid_to_name_map.put(id_eku_public_certificate, "публічний сертифікат");
		oid_to_name_map.put(id_cipher_UID, "Ідентифікатор власника сертифіката");
		oid_to_name_map.put(id_kp_RA, "реєстрація заяв");
	    // Overwrites the value stored for privilegedUser, since the two keys are equal.
	    oid_to_name_map.put(id_kp_certifyRevocationRequests, "удостоверение запросов на отмену");
	    oid_to_name_map.put(id_at_telephoneNumber, "номер телефону");
	    oid_to_name_map.put(id_ua_diglow_qcs_QcCompliance, "кваліфікований сертифікат");

	}


	/**
	 * Parameter set identifiers under DSTU_id ".30" and ".35". They are declared after the first
	 * block, and the second block does not register them.
	 */
	public static final ASN1ObjectIdentifier gost34311_ParamSet = new ASN1ObjectIdentifier(DSTU_id + ".30.1");
	public static final ASN1ObjectIdentifier dstu4145_A = new ASN1ObjectIdentifier(DSTU_id + ".35.1");
	public static final ASN1ObjectIdentifier dstu4145_B = new ASN1ObjectIdentifier(DSTU_id + ".35.2");

	/**
	 * Adding ".1" to this arc gives dstu_dh_ext, which spells the same arc that the literal key
	 * usages above write out in full.
	 */
	public static final ASN1ObjectIdentifier	dstu_dh_x509				= new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2");


	public static final ASN1ObjectIdentifier dstu_dh_ext = new ASN1ObjectIdentifier(dstu_dh_x509 + ".1");
	public static final ASN1ObjectIdentifier dstu_dh_ext_issueDate = new ASN1ObjectIdentifier(dstu_dh_ext + ".2");
	/**
	 * Evaluates to "1.3.6.1.4.1.7845.2.1.4", equal to privilegedUser and
	 * id_kp_certifyRevocationRequests, so a lookup returns the value last stored under that key.
	 * secAdmin and tempCert below likewise equal the literals with the same final numbers and find
	 * those constants' names.
	 */
	public static final ASN1ObjectIdentifier dstu_dh_ext_privileged_user = new ASN1ObjectIdentifier(dstu_dh_ext + ".4");
	public static final ASN1ObjectIdentifier dstu_dh_ext_secAdmin = new ASN1ObjectIdentifier(dstu_dh_ext + ".5");
	public static final ASN1ObjectIdentifier dstu_dh_ext_tempCert = new ASN1ObjectIdentifier(dstu_dh_ext + ".6");
	/**
	 * pubKey ends in ".10" and issueDate in ".2"; the second block registers both.
	 */
	public static final ASN1ObjectIdentifier dstu_dh_ext_pubKey = new ASN1ObjectIdentifier(dstu_dh_ext + ".10");


	/**
	 * DSTU_id + ".1.1.1.3.1.7845.1.1" equals ua_pki_alg_asym + ".1.7845.1.1", so this tree sits
	 * under the same asymmetric arc. Unlike the DSTU 4145 trees, it has its own nc field, and each
	 * indexed child is derived from it.
	 */
	public static final ASN1ObjectIdentifier	dstu_dh_pb				= new ASN1ObjectIdentifier(DSTU_id + ".1.1.1.3.1.7845.1.1");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_gc			= new ASN1ObjectIdentifier(dstu_dh_pb + ".1");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc			= new ASN1ObjectIdentifier(dstu_dh_pb + ".2");
	/**
	 * dstu_dh_pb_nc + ".0" gives the same ".2.0" suffix as dstu4145_pb_le_nc_163, and the indices
	 * continue to ".9" for 431.
	 */
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_163		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".0");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_167		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".1");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_173		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".2");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_179		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".3");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_191		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".4");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_233		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".5");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_257		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".6");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_307		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".7");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_367		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".8");
	public static final ASN1ObjectIdentifier	dstu_dh_pb_nc_431		= new ASN1ObjectIdentifier(dstu_dh_pb_nc + ".9");

	/**
	 * A literal enterprise arc. dstu_dh_x509 and the key usage literals lie under its ".2" child
	 * but are not derived from this constant.
	 */
	public static final ASN1ObjectIdentifier	cipherBaseOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845");

	public static final ASN1ObjectIdentifier ext_cipher_profile	= new ASN1ObjectIdentifier(cipherBaseOid + ".2.1.3");
	/**
	 * Only the ".4" child, profile_organization, is registered along with ext_cipher_profile;
	 * profile_id_base itself has no name.
	 */
	public static final ASN1ObjectIdentifier profile_id_base= new ASN1ObjectIdentifier(cipherBaseOid + ".2.1.12");

	public static final ASN1ObjectIdentifier	profile_organization	= new ASN1ObjectIdentifier(profile_id_base + ".4");

	/**
	 * The ".12" and ".7" subarcs feed SECRET_BAG_CERT_REQUEST_CONTAINER (".5.1") and
	 * pkcs7_ccx509_version (".1.1"); none of these constants is registered.
	 */
	public static final ASN1ObjectIdentifier	PLY_BASE_OID			= new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.123");
	public static final ASN1ObjectIdentifier	PLY_BASE_PKCS12			= new ASN1ObjectIdentifier(PLY_BASE_OID + ".12");
	public static final ASN1ObjectIdentifier	PLY_BASE_PKCS7			= new ASN1ObjectIdentifier(PLY_BASE_OID + ".7");

	public static final ASN1ObjectIdentifier	pkcs7_ccx509_version	= new ASN1ObjectIdentifier(PLY_BASE_PKCS7 + ".1.1");

	public static final ASN1ObjectIdentifier	SECRET_BAG_CERT_REQUEST_CONTAINER = new ASN1ObjectIdentifier(PLY_BASE_PKCS12 + ".5.1");

	/**
	 * Final number 14 on the same "7845.2.1" arc as the literal key usages; not registered.
	 */
	public static final ASN1ObjectIdentifier ocsp_ext_check_time = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.14");

	/**
	 * Child ".1" of ua_PKI_TSP_policy, which is declared further down. This compiles because the
	 * child is built from DSTU_id rather than from that later field.
	 */
	public static final ASN1ObjectIdentifier	ua_PKI_TSP_policy_DSTU_PB	= new ASN1ObjectIdentifier(DSTU_id + ".1.1.1.2.3.1");

	static {
		// The second registration pass runs after the first block and after every field between
		// the two blocks. It registers the parent, gc, nc and all ten indexed children of the
		// dstu_dh_pb tree.
		oid_to_name_map.put(dstu_dh_pb, "ДСТУ ISO/IEC 15946-3:2006, ПБ");
		oid_to_name_map.put(dstu_dh_pb_gc, "ДСТУ ISO/IEC 15946-3:2006, ПБ, явные параметры");
		oid_to_name_map.put(dstu_dh_pb_nc, "ДСТУ ISO/IEC 15946-3:2006, ПБ, именованные параметры");
		oid_to_name_map.put(dstu_dh_pb_nc_163, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 163");
		oid_to_name_map.put(dstu_dh_pb_nc_167, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 167");
		oid_to_name_map.put(dstu_dh_pb_nc_173, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 173");
		oid_to_name_map.put(dstu_dh_pb_nc_179, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 179");
		oid_to_name_map.put(dstu_dh_pb_nc_191, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 191");
		oid_to_name_map.put(dstu_dh_pb_nc_233, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 233");
		oid_to_name_map.put(dstu_dh_pb_nc_257, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 257");
		oid_to_name_map.put(dstu_dh_pb_nc_307, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 307");
		oid_to_name_map.put(dstu_dh_pb_nc_367, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 367");
		oid_to_name_map.put(dstu_dh_pb_nc_431, "ДСТУ ISO/IEC 15946-3:2006, ПБ, 431");

		oid_to_name_map.put(ext_cipher_profile, "профили сертификата");
		oid_to_name_map.put(profile_organization, "организация");

		// Of the dstu_dh_ext constants, only these two are registered directly; the other three
		// find names because they equal registered literals.
		oid_to_name_map.put(dstu_dh_ext_issueDate, "дата выдачи");
		oid_to_name_map.put(dstu_dh_ext_pubKey, "открытый ключ связи");
	}


	/**
	 * Parent of ua_PKI_TSP_policy_DSTU_PB above. Deriving that child from this field by simple
	 * name would be a forward reference and would not compile.
	 */
	public static final ASN1ObjectIdentifier	ua_PKI_TSP_policy			= new ASN1ObjectIdentifier(DSTU_id + ".1.1.1.2.3");

	public static final ASN1ObjectIdentifier id_kp_cipher_generateDHKeys_obsolete = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.19" );
	/**
	 * Every constant from here to the end is declared after both static blocks, so none is in
	 * oid_to_name_map and lookups with them return null. The two generateDHKeys values differ only
	 * in the final number, 19 versus 20.
	 */
	public static final ASN1ObjectIdentifier id_kp_cipher_generateDHKeys = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.20" );

	/**
	 * Same string as id_kp_cipher_generateDHKeys, so the two constants compare equal and act as
	 * the same map key.
	 */
	public static final ASN1ObjectIdentifier	id_ext_cipher_DHParameters = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.20" );

	/**
	 * Literals from public standard arcs: the PKIX access method arc 1.3.6.1.5.5.7.48 and the
	 * X.500 attribute arc 2.5.4.
	 */
	public static final ASN1ObjectIdentifier	id_ad_tsa					= new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.3");
	public static final ASN1ObjectIdentifier	id_at_userCertificate= new ASN1ObjectIdentifier("2.5.4.36");
	public static final ASN1ObjectIdentifier	id_at_cACertificate	= new ASN1ObjectIdentifier("2.5.4.37");


	/**
	 * id-aa-ets-archiveTimestampV3 OBJECT IDENTIFIER ::= {itu-t(0) identified-organization(4) etsi(0) electronic-signature-standard(1733) 2 4}
	 */
	public static final ASN1ObjectIdentifier	id_aa_ets_archiveTimestampV3		= new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	/**
	 * Lies under the same "0.4.0" arc as the Javadoc'd constant above, but on subarc 19122 rather
	 * than 1733.
	 */
	public static final ASN1ObjectIdentifier	id_aa_ATSHashIndexV3					= new ASN1ObjectIdentifier("0.4.0.19122.1.5");

}
