/*
 * Holds DSTU 4145 algorithm parameters together with a core DSTUPrivateKey. It can be built from
 * raw key bytes plus parameters, from an existing core key, or by parsing DER PrivateKeyInfo
 * bytes. getEncoded writes the key back as a PrivateKeyInfo using the parameters' algorithm
 * identifier.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.ccx509.core.pkcs.DSTU4145PrivateKeyInfo;
import com.ixrodor.util.PLYUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DERObject;

public final class DSTU4145PrivateKeySpec implements KeySpec {
	protected DSTU4145AlgorithmParameterSpec params;
	protected DSTUPrivateKey pri_key;
	// when set, private key bytes are always read as little-endian
	private static boolean     pkcs8PrivateKeyBytesLEencoding = true;

	public static DSTU4145PrivateKeySpec getInstance(PKCS8EncodedKeySpec spec) throws InvalidKeySpecException {
		try {
			byte[] bytes = spec.getEncoded();
			return getInstance(bytes);
		}
		catch (IOException e) {
			throw new InvalidKeySpecException( e );
		}
	}

	/**
	 * With the flag set, the bytes always go through PLYUtils.bytesToBigInteger. Otherwise that
	 * helper is used only when the parameters are little-endian. Big-endian bytes use signum 1, so
	 * {0x80} decodes to 128, not -128.
	 */
	public DSTU4145PrivateKeySpec( DSTU4145AlgorithmParameterSpec params, byte[] prikey_bytes ) throws InvalidKeyException { 	
		this.params = params;
		BigInteger prikey;
		if( pkcs8PrivateKeyBytesLEencoding )
			prikey = PLYUtils.bytesToBigInteger(prikey_bytes, 0, prikey_bytes.length);
		else {
			if( ! params.get_params().is_big_endian() )
				prikey = PLYUtils.bytesToBigInteger(prikey_bytes, 0, prikey_bytes.length);
				else
					prikey = new BigInteger(1,prikey_bytes);
			}
		
		this.pri_key = new DSTUPrivateKey( params.get_params(), prikey );
	}

	public DSTU4145PrivateKeySpec( DSTUPrivateKey pri_key ) {
		// The parameter spec is derived from the key's own parameters, so the two cannot disagree.
		this.params = new DSTU4145AlgorithmParameterSpec( pri_key.getParams() );
		this.pri_key = pri_key;
	}

	/**
	 * Only the first DER object in the bytes is read. A read failure and a null result both become
	 * IOException, with a message distinct from the one for later structure errors.
	 */
	public static DSTU4145PrivateKeySpec getInstance( byte[] bytes ) throws IOException {
		DERObject derObj=null;
		ByteArrayInputStream bis=new ByteArrayInputStream( bytes );
		try (ASN1InputStream ais = new ASN1InputStream( bis ); ) {
			try {
				derObj = ais.readObject();
			} 
			catch( Exception e ) {
				throw new IOException("Помилка у форматі особистого ключа ДСТУ-4145: "+e.getLocalizedMessage(), e );
			}
		}
		if( null == derObj )
			throw new IOException("Помилка у форматі особистого ключа ДСТУ-4145: отримано null.");
		try {
			// Any failure while interpreting the PrivateKeyInfo or extracting the key is wrapped
			// as IOException.
			DSTU4145PrivateKeyInfo privateKeyInfo = DSTU4145PrivateKeyInfo.getInstance(derObj);
			return new DSTU4145PrivateKeySpec(privateKeyInfo.getPrivateKey());
		}
		catch( Exception e ){
			throw new IOException("Помилка у форматі структури PrivateKeyInfo особистого ключа ДСТУ-4145: "+e.getLocalizedMessage(), e );
		}	
	}

	public DSTUPrivateKey get_prikey() {
		return pri_key;
	}

	public byte[] getEncoded() throws IOException {
		// The algorithm identifier comes from params, which the raw-bytes constructor takes from
		// its caller and the core-key constructor derives from the key.
		DSTU4145PrivateKeyInfo privateKeyInfo = new DSTU4145PrivateKeyInfo( params.getAlgId(), pri_key, null );
		return privateKeyInfo.getEncoded();
	}

}
