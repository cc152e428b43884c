/*
 * Adapts a java.security.Signature to the SignatureProvider interface, either to verify with a
 * public key or to sign with a private key. The factory methods pick the constructor. The
 * constructor resolves the algorithm OID, fetches the engine by its dotted string and calls reset,
 * which picks initVerify or initSign by the runtime type of the stored key. Callers then feed data
 * through the update overloads and finish with sign or verify, and JCE exceptions are rethrown as
 * CCX509SignatureException.
 */
package com.lorrivel.ccx509.core.crypto.sig;

import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/** Формирование и проверка цифровой подписи средствами JCE.
 */

public class JCESigProvider implements SignatureProvider
{
	/**
	 * Holds either a PublicKey or a PrivateKey, and reset relies on this to choose verify or sign
	 * mode.
	 */
	private Key key;
	private KeyIdentifier keyId;
	private ASN1ObjectIdentifier sigAlgOid;
	private Signature sigEngine;
	
	public static JCESigProvider getInstance(ASN1ObjectIdentifier sigAlgOid, PublicKey pubKey, KeyIdentifier keyId) throws CCX509SignatureException, CCX509UnsupportedAlgorithmException
	{
		return new JCESigProvider(sigAlgOid, pubKey, keyId);
	}
	
	public static JCESigProvider getInstance(ASN1ObjectIdentifier sigAlgOid, PublicKey pubKey) throws CCX509SignatureException, CCX509UnsupportedAlgorithmException
	{
		// Leaves the key identifier null, so getKeyId returns null for this provider.
		return new JCESigProvider(sigAlgOid, pubKey, null);
	}
	
	public static JCESigProvider getInstance(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert) throws CCX509SignatureException, CCX509UnsupportedAlgorithmException
	{
		// Takes both the public key and the subject key identifier from the certificate.
		return new JCESigProvider(sigAlgOid, cert.getPublicKey(), cert.getSubjectKeyId());
	}
	
	public static JCESigProvider getInstance(CryptoConfig cryptoConfig, PrivateKey priKey, KeyIdentifier keyId) throws CCX509SignatureException, CCX509UnsupportedAlgorithmException
	{
		return new JCESigProvider(cryptoConfig, priKey, keyId);
	}
	
	protected JCESigProvider(ASN1ObjectIdentifier sigAlgOid, PublicKey pubKey, KeyIdentifier keyId) throws CCX509SignatureException, CCX509UnsupportedAlgorithmException
	{
		key = pubKey;
		this.keyId = keyId;
		this.sigAlgOid = sigAlgOid;
		
		try 
		{
			// The engine is looked up by the OID's dotted string, so an installed provider must
			// know that name or alias, otherwise the NoSuchAlgorithmException below is raised.
			sigEngine = Signature.getInstance(sigAlgOid.getId());
			reset();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм цифрового підпису: " + sigAlgOid.getId(), e);
		}
	}
	
	protected JCESigProvider(CryptoConfig cryptoConfig, PrivateKey priKey, KeyIdentifier keyId) throws CCX509SignatureException, CCX509UnsupportedAlgorithmException
	{
		key = priKey;
		this.keyId = keyId;
		// With a private key the algorithm is not passed in but derived from the key by the
		// configuration.
		sigAlgOid = cryptoConfig.getSigAlgOidFromKey(priKey);
		
		try 
		{
			sigEngine = Signature.getInstance(sigAlgOid.getId());
			reset();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм цифрового підпису: " + sigAlgOid.getId(), e);
		}
	}
	
	@Override
	public KeyIdentifier getKeyId() 
	{
		return keyId;
	}

	@Override
	public void update(byte[] data, int offset, int size) throws CCX509SignatureException 
	{
		try 
		{
			sigEngine.update(data, offset, size);
		} 
		catch (SignatureException e) 
		{
			throw new CCX509SignatureException(e);
		}
	}

	@Override
	public void update(byte data) throws CCX509SignatureException 
	{
		try 
		{
			sigEngine.update(data);
		} 
		catch (SignatureException e) 
		{
			throw new CCX509SignatureException(e);
		}
	}

	@Override
	public void update(byte[] data) throws CCX509SignatureException 
	{
		try 
		{
			sigEngine.update(data);
		} 
		catch (SignatureException e) 
		{
			throw new CCX509SignatureException(e);
		}
	}

	@Override
	public void update(ASN1Encodable obj) throws CCX509SignatureException 
	{
		// The object is DER-encoded first, so the signature covers its DER bytes.
		byte[] data = obj.getDERObject().getDEREncoded();
		update(data);
	}

	@Override
	public byte[] sign() throws CCX509SignatureException 
	{
		try
		{
			// In JCA, sign and verify return the engine to its state after the last init, so one
			// instance can handle several messages in turn.
			byte[] signature = sigEngine.sign();
			return signature;
		}
		catch (SignatureException e)
		{
			throw new CCX509SignatureException(e);
		}
	}

	@Override
	public boolean verify(byte[] signature) throws CCX509SignatureException 
	{
		try
		{
			boolean sigValid = sigEngine.verify(signature);
			return sigValid;
		}
		catch (SignatureException e)
		{
			throw new CCX509SignatureException(e);
		}
	}

	@Override
	public void reset() throws CCX509SignatureException 
	{
		if (key instanceof PublicKey)
		{
			try
			{
				sigEngine.initVerify((PublicKey)key);
			}
			catch (InvalidKeyException e)
			{
				throw new CCX509SignatureException(e);
			}
		}
		else if (key instanceof PrivateKey)
		{
			try
			{
				sigEngine.initSign((PrivateKey)key);
			}
			catch (InvalidKeyException e)
			{
				throw new CCX509SignatureException(e);
			}
		}
		else
		{
			// A key that is neither public nor private is rejected here, before the engine is
			// used.
			throw new CCX509SignatureException("Непідтримуваний тип ключа: " + key.getClass().getName());
		}
	}

	@Override
	public ASN1ObjectIdentifier getSigAlgorithmOid() 
	{
		return sigAlgOid;
	}

	@Override
	public KeyMediaProvider getKeyMedia() 
	{
		// No key media is associated with this provider.
		return null;
	}
}
