/*
 * Declares the operations an OCSP client offers: sending a request to a responder URL, turning a
 * request into a certificate status, and reporting whether caching is on. A static factory builds
 * the implementation from configuration and proxy settings.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;

import java.io.Closeable;

public interface OcspProvider extends Closeable {

	/**
	 * Взаимодействие с OCSP-сервисом.
	 * @param ocsp_request OCSP-запрос.
	 * @param ocsp_url URL сервиса.
	 * @return ответ OCSP-сервиса.
	 * @throws CCX509OCSPException ошибки при обращении к ОСОЗ-сервису.
	 */
	CCX509OCSPResponse transact_ocsp(CCX509OCSPRequest ocsp_request, String ocsp_url) throws CCX509OCSPException;
	
	CCX509CertificateStatus dispatch_request(CCX509Certificate cert,
			String ocsp_url, CCX509OCSPRequest ocsp_request)
			throws CCX509OCSPException;

	CCX509CertificateStatus get_certificate_status(CCX509Certificate cert,
			CCX509OCSPRequest ocsp_request) throws CCX509OCSPException;

	/**
	 * Redeclared without IOException, so callers, including try-with-resources blocks, need not
	 * catch a checked exception when closing.
	 */
	@Override
	void close();

	boolean cacheEnabled();
	
	/**
	 * Возвращает экземпляр OcspProvider.
	 */
	public static OcspProvider getInstance(CCX509Config config, CCX509Proxy proxy)
							throws CCX509ConfigException {
		// Each call builds a new implementation, and configuration problems surface as
		// CCX509ConfigException.
		return new OcspProviderImpl(config, proxy);
	}
}
