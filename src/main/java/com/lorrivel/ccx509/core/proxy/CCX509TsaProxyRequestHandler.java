/*
 * Serves time-stamp proxy requests by passing them to a TsaProvider built from the same
 * properties. The constructor requires a non-blank "TSA" address before building the configuration
 * and provider. process_tsa_request unwraps the inner request and asks the provider for a
 * timestamp. Both the reply and any error are returned as an encoded TsaProxyResponse. close
 * releases the provider.
 */
package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.tsa.TsaProvider;
import com.lorrivel.ccx509.core.tsa.TsaProxyRequest;
import com.lorrivel.ccx509.core.tsa.TsaProxyResponse;

import java.util.Properties;

/**
 * Обробка запиту до TSA (Time Stamp Authority) проксі.<br />
 */
public class CCX509TsaProxyRequestHandler {
	/**
	 * Провайдер служби мітки часу. 
	 */
	protected TsaProvider tsa;
	
	
	public CCX509TsaProxyRequestHandler(Properties cfg)
		throws CCX509ConfigException {
		
		try {
			/*
			 * адреса серверу позначок часу (Time-Stamp Authority) за протоколом [RFC3161]
			 */
			String server_address = cfg.getProperty("TSA");
			// An address that is only whitespace counts as missing.
			if(null != server_address) {
				server_address = server_address.trim();
				if(0 == server_address.length()) {
					server_address = null;
				}
			}
			if(null == server_address) {
				throw new CCX509ConfigException("Не задано адресу сервера позначок часу.");
			}
			CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
			// The no-argument CCX509Proxy has a null SPI, so each of its proxy-enabled checks
			// returns false before reading its null config.
			tsa = TsaProvider.getInstance(config, new CCX509Proxy());
		} catch(IllegalArgumentException iae) {
			// Argument errors from building the config or provider are reported as configuration
			// errors.
			throw new CCX509ConfigException(iae.getMessage(), iae);
		}
	}
	
	public byte[] process_tsa_request(byte[] proxy_request_bytes) {
		byte[] request_bytes;
		try {
			TsaProxyRequest proxy_request = TsaProxyRequest.getInstance(proxy_request_bytes);
			request_bytes = proxy_request.get_request_bytes();
		} catch(IllegalArgumentException iae) {
			TsaProxyResponse proxy_response = new TsaProxyResponse("Помилка у запросі до проксі: " + iae.getMessage());
			return(proxy_response.getDEREncoded());
		}
		try {
			// Provider failures are returned to the caller as an error-message response.
			byte[] response_bytes = tsa.getTimestamp(null, request_bytes);
			TsaProxyResponse proxy_response = new TsaProxyResponse(response_bytes);
			return(proxy_response.getDEREncoded());
		} catch(CCX509Exception cce) {
			TsaProxyResponse proxy_response = new TsaProxyResponse(cce.getMessage());
			return(proxy_response.getDEREncoded());
		}
	}
	
	public void close() {
		// The provider is closed only if one was created.
		if(null != tsa) {
			tsa.close();
		}
	}
}
