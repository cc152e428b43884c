package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

/**
 * PKCS#12 object location, that support contain CCX509Certificate.
 */
public class CertificateWithLocation extends PfxObjectLocation
{
	/**
	 * Pairs the certificate with the SafeContents and SafeBag holding it; both are null for a
	 * certificate held outside any container.
	 */
	protected CCX509Certificate certificate;

	/**
	 * Create new location.
	 * @param certificate CCX509Certificate.
	 * @param owningSafeContents Location of SafeContent where certificate is contained. In case if certificate don't belongs to any SafeContents, this parameter must be null.
	 * @param owningSafeBag Location of SafeBag where certificate is contained. In case if certificate don't belongs to any SafeContents, this parameter must be null.
	 */
	public CertificateWithLocation( CCX509Certificate certificate, SafeContents owningSafeContents, SafeBag owningSafeBag )
	{
		super( owningSafeContents, owningSafeBag );
		this.certificate = certificate;
	}

	/**
	 * Get found certificate.
	 * @return CCX509Certificate.
	 */
	public CCX509Certificate getCertificate()
	{
		return certificate;
	}
}
