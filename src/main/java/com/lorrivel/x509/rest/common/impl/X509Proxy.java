/*
 * Adapts CCX509ProxyRequestHandler to the CCX509ProxySpi interface, passing each request's bytes
 * to the handler and returning its response.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.proxy.CCX509ProxyRequestHandler;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;

import java.io.IOException;
import java.util.Properties;

/**
 * Реалізація SPI інтерфейсу CCX509ProxySpi, яка передає запити бібліотеки CCX509 обробнику
 * CCX509ProxyRequestHandler.
 */
public class X509Proxy implements CCX509ProxySpi
{

	private CCX509ProxyRequestHandler requestHandler;

	/**
	 * Configuration errors surface from the handler's constructor as CCX509ConfigException.
	 */
	public X509Proxy(Properties cfg) throws CCX509ConfigException
	{
		requestHandler = new CCX509ProxyRequestHandler(cfg);
	}

	@Override
	public byte[] dispatch_request(byte[] aBytes) throws IOException
	{
		return requestHandler.dispatch_proxy_request(aBytes);
	}

}
