package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.security.Key;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Factory for Hash objects; key is an optional public key that may supply DSTU 4145 parameters
 * such as the S-box.
 */
public interface HashInstantiator
{
	/**
	 * Визначення об'єкта, що обчислює хеш, згідно з заданим алгоритмом
	 * @param algId  алгоритм
	 * @return об'єкт, що обчислює хеш
	 */
	Hash getInstance(AlgorithmIdentifier algId, Key key) throws CCX509UnsupportedAlgorithmException;
	Hash getInstance(ASN1ObjectIdentifier oid, Key key) throws CCX509UnsupportedAlgorithmException;
	/**
	 * Same as the two-argument form, without a key.
	 */
	Hash getInstance(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException;
}
