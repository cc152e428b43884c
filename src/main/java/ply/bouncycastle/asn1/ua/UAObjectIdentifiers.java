/*
 * Only holds object identifiers as constants. The three MAC ones are derived by branching the DSTU
 * 7564 base arc of CryptoOids, and the Kalyna mode ones are aliases of CryptoOids constants, so
 * code using either name gets the same object.
 */
package ply.bouncycastle.asn1.ua;

import com.lorrivel.ccx509.core.crypto.CryptoOids;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the Ukrainian arc 1.2.804.2.1.1.1 for DSTU 7624:2014 (Kalyna) modes and
 * DSTU 7564:2014 (Kupyna) MACs.
 */
public interface UAObjectIdentifiers
{
	/** DSTU 7564 MAC, 256 bits: 1.2.804.2.1.1.1.1.2.2.4 */
	ASN1ObjectIdentifier dstu7564mac_256 = CryptoOids.id_dstu7564_base.branch("4");
	/** DSTU 7564 MAC, 384 bits: 1.2.804.2.1.1.1.1.2.2.5 */
	ASN1ObjectIdentifier dstu7564mac_384 = CryptoOids.id_dstu7564_base.branch("5");
	/** DSTU 7564 MAC, 512 bits: 1.2.804.2.1.1.1.1.2.2.6 */
	ASN1ObjectIdentifier dstu7564mac_512 = CryptoOids.id_dstu7564_base.branch("6");

	/**
	 * Each constant from here on is the very CryptoOids object, so a change of value belongs in
	 * CryptoOids, and these names follow it.
	 */
	ASN1ObjectIdentifier dstu7624ecb_128 = CryptoOids.id_dstu7624ecb128;
	ASN1ObjectIdentifier dstu7624ecb_256 = CryptoOids.id_dstu7624ecb256;
	ASN1ObjectIdentifier dstu7624ecb_512 = CryptoOids.id_dstu7624ecb512;

	ASN1ObjectIdentifier dstu7624cfb_128 = CryptoOids.id_dstu7624cfb128;
	ASN1ObjectIdentifier dstu7624cfb_256 = CryptoOids.id_dstu7624cfb256;
	ASN1ObjectIdentifier dstu7624cfb_512 = CryptoOids.id_dstu7624cfb512;

	ASN1ObjectIdentifier dstu7624cbc_128 = CryptoOids.id_dstu7624cbc128;
	ASN1ObjectIdentifier dstu7624cbc_256 = CryptoOids.id_dstu7624cbc256;
	ASN1ObjectIdentifier dstu7624cbc_512 = CryptoOids.id_dstu7624cbc512;

	ASN1ObjectIdentifier dstu7624ofb_128 = CryptoOids.id_dstu7624ofb128;
	ASN1ObjectIdentifier dstu7624ofb_256 = CryptoOids.id_dstu7624ofb256;
	ASN1ObjectIdentifier dstu7624ofb_512 = CryptoOids.id_dstu7624ofb512;
}
