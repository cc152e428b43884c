/*
 * Converts between DSTU 4145 key objects and key specifications for the JCE key factory. Private
 * keys come from DSTU4145PrivateKeySpec or PKCS#8 bytes, public keys from DSTU4145PublicKeySpec or
 * X.509 bytes, and the reverse direction yields either the encoded spec or the key's own spec.
 * Keys of other types are translated by re-parsing their encoded form. Unsupported inputs throw,
 * naming the received class.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class DSTU4145KeyFactory extends KeyFactorySpi {

	public DSTU4145KeyFactory() {
		super();
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec key_spec)
			throws InvalidKeySpecException {
		if(key_spec instanceof DSTU4145PrivateKeySpec)
			return new DSTU4145PrivateKey((DSTU4145PrivateKeySpec)key_spec);
		else
		if(key_spec instanceof PKCS8EncodedKeySpec){
			// PKCS#8 bytes are parsed into the native spec before the key is built.
			DSTU4145PrivateKeySpec spec = DSTU4145PrivateKeySpec.getInstance((PKCS8EncodedKeySpec)key_spec);
			return new DSTU4145PrivateKey(spec);
		}
		else throw new InvalidKeySpecException("Неподдерживаемый тип спецификации личного ключа: "+key_spec.getClass().getName());
	}

	@Override
	  protected  PublicKey engineGeneratePublic(KeySpec key_spec)
	          throws InvalidKeySpecException {
	      if (key_spec instanceof DSTU4145PublicKeySpec) {
	          return new DSTU4145PublicKey((DSTU4145PublicKeySpec) key_spec);
	      }
	      if (key_spec instanceof X509EncodedKeySpec) {
	          byte[] bytes = ((X509EncodedKeySpec) key_spec).getEncoded();
	          try {
	             // Parse failures arrive as IOException and are wrapped into the exception type
	             // the KeyFactory methods declare.
	             return DSTU4145PublicKey.getInstance(bytes);
	         } catch (IOException e) {
	             throw new InvalidKeySpecException(e);
	        }
	    }
	    throw new InvalidKeySpecException(
	            "Неподдерживаемый тип спецификации открытого ключа: "
	            + key_spec.getClass().getName());
	  }
	

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> req_spec)
	          throws InvalidKeySpecException {
	    	 if (key instanceof DSTU4145PublicKey) {
	          // Only X509EncodedKeySpec triggers encoding; any other requested class receives the
	          // key's own DSTU4145PublicKeySpec, cast unchecked to T.
	          if(req_spec .equals(X509EncodedKeySpec.class))
	        	  return (T) new X509EncodedKeySpec(((DSTU4145PublicKey)key).getSpec().getEncoded());	          
		      else return (T)((DSTU4145PublicKey) key).getSpec();
	      }
	      if (key instanceof DSTU4145PrivateKey) {
	          // Same rule for private keys: PKCS8EncodedKeySpec gets the encoded bytes, anything
	          // else gets the key's own spec, and encoding errors become InvalidKeySpecException.
	          if(req_spec .equals(PKCS8EncodedKeySpec.class)){
		          try {
		        	byte[] key_bytes = ((DSTU4145PrivateKey) key).getSpec().getEncoded();
		            return (T) new PKCS8EncodedKeySpec(key_bytes);
		        } catch (IOException e) {
		            throw new InvalidKeySpecException(e);
		        }
	          }
	          else return (T)((DSTU4145PrivateKey) key).getSpec();
	      }
	      throw new InvalidKeySpecException(
	              "Неподдерживаемый тип ключа: "
	                      + key.getClass().getName());
	  }

	 @Override
	  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
	      // Keys already of this provider's types are returned as the same object.
	      if (key instanceof DSTU4145PublicKey) {
	          return key;
	      }
	      if (key instanceof DSTU4145PrivateKey) {
	          return key;
	      }
	      // Other keys are rebuilt from their getEncoded() bytes, so they must carry an encoding
	      // that DSTU4145PublicKey.getInstance or DSTU4145PrivateKey.getInstance can parse.
	      if (key instanceof PublicKey) {
	          try {
		          byte[] bytes = ((PublicKey) key).getEncoded();
		          DSTU4145PublicKey pub_key = DSTU4145PublicKey.getInstance(bytes);
		          return pub_key;
	        } catch (IOException e) {
	            throw new InvalidKeyException(e);
	        }
	      }
	      if (key instanceof PrivateKey) {
	          try {
		          byte[] bytes = ((PrivateKey) key).getEncoded();
		          DSTU4145PrivateKey pri_key = DSTU4145PrivateKey.getInstance(bytes);
		          return pri_key;
	        } catch (IOException e) {
	            throw new InvalidKeyException(e);
	        }
	      }
	      throw new InvalidKeyException(
	              "Неподдерживаемый тип ключа: " + key.getClass().getName());
	  }
}
