package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;

import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;

/**
 * PKCS#12 object location, that support contain CertificateRequestContainer.
 */
public class CertificateRequestContainerWithLocation extends PfxObjectLocation
{
	protected CertificateRequestContainer certRequestContainer;
	protected KeyIdentifier subjectKeyId;
	protected DSTUECPublicKey publicKey;

	/**
	 * Create new location.
	 * @param request CertificateRequestContainer.
	 * @param owningSafeContents SafeContent location has contains request. In case if request don't belongs to any SafeContents, this parameter must be null.
	 * @param owningSafeBag SafeBag location, that contains request. In case if request don't belongs to any SafeContents, this parameter must be null.
	 */
	public CertificateRequestContainerWithLocation( CertificateRequestContainer request, SafeContents owningSafeContents, SafeBag owningSafeBag )
	{
		super( owningSafeContents, owningSafeBag );
		certRequestContainer = request;
		// Fails with a NullPointerException when request is null; the key id is read once, at
		// construction.
		subjectKeyId = certRequestContainer.getSubjectKeyId();
		publicKey = null;
	}

	/**
	 * Get request container.
	 * @return CertificateRequestContainer.
	 */
	public CertificateRequestContainer getRequestContainer()
	{
		return certRequestContainer;
	}

	/**
	 * Get subject key id for request.
	 * @return Key id.
	 */
	public KeyIdentifier getKeyId()
	{
		return subjectKeyId;
	}

	/**
	* Get request public key.
	* @return Public key.
	*/
	public DSTUECPublicKey getPublicKey()
	{
		// Double-checked lazy parse; without volatile a thread may still see null and parse again,
		// which only repeats the work.
		if ( null == publicKey )
		{
			synchronized ( this )
			{
				// Checked again under the lock so that only one thread assigns while another
				// waits.
				if ( null == publicKey )
				{// Ключ розбирається лише при першому зверненні.
					publicKey = DSTUECPublicKey.getInstance( certRequestContainer.get_request_info().getSubjectPublicKeyInfo() );
				}
			}
		}
		return publicKey;
	}
}
