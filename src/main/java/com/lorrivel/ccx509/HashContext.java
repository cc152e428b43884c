/*
 * Wraps a G3411Hash engine whose S-box comes from the library default, from caller bytes, or from
 * the parameters of a certificate's DSTU4145 public key. Callers reset, feed bytes through update,
 * then call produce_hash, which runs Final on the engine and returns get_hash_be's result.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PublicKey;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

import java.security.InvalidKeyException;
import java.security.cert.CertificateParsingException;

import ply.bouncycastle.asn1.dstu.DSTUCertificate;

public class HashContext {

	protected G3411Hash hash_engine;
	
	public HashContext() {
		hash_engine = new G3411Hash(new G28147Sblock());
	}
	
	public HashContext(byte[] sbox_bytes) throws InvalidKeyException {
		G28147Sblock sbox = new G28147Sblock(sbox_bytes);
		hash_engine = new G3411Hash(sbox);
	}
	
	public HashContext(CCX509CertificateInfo cert_info, boolean for_encryption) throws CertificateParsingException {

		// Throws ClassCastException when cert_info is not a CCX509Certificate.
		DSTUCertificate cert = ((CCX509Certificate) cert_info).getCertificate();
		G28147Sblock sbox = null;

		DSTU4145PublicKey pub_key = cert.getDSTUPublicKey();
		if( null == pub_key )
			throw new CertificateParsingException( "У сертифікаті відсутній відкритий ключ цифрового підпису." );
		sbox = pub_key.getDSTUPiblicKey().getParams().getSblock();

		// If the key parameters carry no S-box, the hash falls back to the same default S-box the
		// no-argument constructor uses.
		if( null == sbox )
			sbox = new G28147Sblock();

		hash_engine = new G3411Hash( sbox );
	}
	
	public void reset() {
		hash_engine.Begin();
	}
	
	public void reset(byte[] iv) {
		hash_engine.Begin();
		hash_engine.SetHash(iv);
	}
	public void update(byte data) {
		hash_engine.Update(data);
	}
	public void update(byte[] data) {
		hash_engine.Update(data, 0, data.length);
	}
	public void update(byte[] data, int offset, int size) {
		hash_engine.Update(data, offset, size);
	}
	public byte[] produce_hash() {
		hash_engine.Final();
		return hash_engine.get_hash_be();
	}
}
