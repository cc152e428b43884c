/*
 * Builds crypto context factories for the CCX509 library, each of which creates a new
 * CCX509Context wrapped in a CryptoContext on every call. The key container is read either from a
 * path through a helper or from a byte array. The private constructor reads the given properties
 * once to choose proxy mode and the CA manufacturer, and in proxy mode it adds three entries to
 * that same Properties object. In proxy mode every library request is posted to the proxy URL.
 * Otherwise, for the IIT manufacturer, certificates are added from a local file and from a primary
 * or alternate download address.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;
import com.lorrivel.x509.rest.common.core.EManufacturer;
import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.Properties;

import ply.bouncycastle.util.io.Streams;

import ua.lorrivel.scm.ScmException;

/**
 * Фабрика, створення контекстів об'єктів для роботи з криптографічною бібліотекою CCX509.
 */
public final class X509CryptoContextFactory
{

	// +++++++++++++++++++++++++++++++++++++++++++++++
	// + Інтерфейс фабрики для створення об'єкта CCX509Context
	// +++++++++++++++++++++++++++++++++++++++++++++++

	/**
	 * Формує фабрику, зі створення об'єктів CCX509Context
	 */
	public static ICryptoContextFactory<CCX509Context> createInstance(Properties aProperties, String aKeyContainerPath,
			String aKeyContainerPassword)
	{
		// One configured factory is shared by every call of the returned lambda; each call reopens
		// the key container from the path and builds a new context.
		X509CryptoContextFactory factory = new X509CryptoContextFactory(aProperties);
		return () ->
			{
				return factory.createContext(aKeyContainerPath, aKeyContainerPassword);
			};

	}

	/**
	 * Формує фабрику, зі створення об'єктів CCX509Context
	 */
	public static ICryptoContextFactory<CCX509Context> createInstance(Properties aProperties, byte[] aKeyContainer,
			String aKeyContainerPassword)
	{
		X509CryptoContextFactory factory = new X509CryptoContextFactory(aProperties);

		return () ->
			{
				// A new stream over the same array on each call lets the container be read again
				// for every context.
				return factory.createContext(new ByteArrayInputStream(aKeyContainer), aKeyContainerPassword);
			};
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++
	// + Внутрішня реалізація фабрики для створення об'єкта CCX509Context
	// +++++++++++++++++++++++++++++++++++++++++++++++

	private final Properties properties;

	private final boolean useProxyServer;

	private final String proxyServer;

	private final EManufacturer manufacturer;

	private X509CryptoContextFactory(Properties aProperties)
	{

		properties = aProperties;

		// All three must hold: the key exists, its value is exactly the String "true" (equals is
		// case-sensitive, so "TRUE" turns proxy mode off), and a proxy server is configured.
		useProxyServer = properties.containsKey("useProxyServer") && "true".equals(properties.get("useProxyServer"))
				&& properties.containsKey("proxyServer");

		if (useProxyServer)
		{
			proxyServer = properties.get("proxyServer").toString();

			// Додаткові параметри для правильно роботи CCX509
			properties.put("Use_LDAP_proxy", "true");
			properties.put("Use_OCSP_proxy", "true");
			properties.put("Use_TSA_proxy", "true");
		}
		else
		{
			proxyServer = "";
		}

		// Only the exact string of IIT selects IIT; an absent key or any other value falls back to
		// CIPHER.
		if (properties.getProperty("caManufacturer", EManufacturer.CIPHER.toString())
				.equals(EManufacturer.IIT.toString()))
		{
			manufacturer = EManufacturer.IIT;
		}
		else
		{
			manufacturer = EManufacturer.CIPHER;
		}
	}

	private ICryptoContext<CCX509Context> createContext(String aKeyStorePath, String aKeyStorePassword)
			throws CCX509Exception, IOException, ScmException, CertificateException
	{

		// The password must not be null, since toCharArray is called on it here.
		CCX509KeyContainerIO container = X509CryptoContainerHelper.getKeyContainerIO(aKeyStorePath,
				aKeyStorePassword.toCharArray());

		return new CryptoContext<CCX509Context>(createCCX509Context(container, aKeyStorePassword));

	}

	private ICryptoContext<CCX509Context> createContext(InputStream aKeyStoreContainer, String aKeyContainerPassword)
			throws CCX509Exception, IOException, ScmException, CertificateException
	{

		CCX509KeyContainerIO container = new ByteArrayContainerIO(aKeyStoreContainer);

		return new CryptoContext<>(createCCX509Context(container, aKeyContainerPassword));

	}

	private CCX509Context createCCX509Context(CCX509KeyContainerIO aKeyContainer, String aKeyContainerPassword)
			throws CCX509Exception, IOException, ScmException, CertificateException
	{

		CCX509Context ctnx;
		if (useProxyServer)
		{
			// The URL is parsed once per context; a malformed address raises
			// MalformedURLException, an IOException, and context creation fails.
			URL url = new URL(proxyServer);
			// запити бібліотеки CCX509 пересилаються на проксі-сервер
			CCX509ProxySpi proxy = new CCX509ProxySpi()
			{
				@Override
				public byte[] dispatch_request(byte[] bytes) throws IOException
				{
					// Each library request opens a new connection with a 10 s connect and 30 s
					// read timeout, sends the request bytes as the body and returns the whole
					// response body.
					URLConnection urlConnection = url.openConnection();
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(30000);
					urlConnection.addRequestProperty("Content-Length", String.valueOf(bytes.length));
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					try (OutputStream output = urlConnection.getOutputStream())
					{
						output.write(bytes);
					}
					try (InputStream input = urlConnection.getInputStream())
					{
						return Streams.readAll(input);
					}
				}
			};
			// In proxy mode no manufacturer-specific certificates are loaded.
			ctnx = new CCX509Context(properties, aKeyContainer, aKeyContainerPassword, proxy);
		}
		else
		{
			ctnx = new CCX509Context(properties, aKeyContainer, aKeyContainerPassword);

			if (manufacturer == EManufacturer.IIT)
			{

				if (properties.containsKey("keyCertificate"))
				{
					// The file path comes straight from the keyCertificate property; a missing
					// file throws and aborts context creation, unlike the download steps below.
					InputStream cert = new FileInputStream(properties.getProperty("keyCertificate"));
					ctnx.addCertificate(cert, true, false);
					cert.close();
				}

				// Records whether the primary download succeeded, which decides if the alternate
				// address is tried.
				boolean issuerCertificateLoad = false;

				if (properties.containsKey("cdpAddress"))
				// добавлення сертифіката ЦСК із точки доступу
				{
					try
					{
						URL url = new URL(properties.getProperty("cdpAddress"));
						URLConnection urlConnection = url.openConnection();
						urlConnection.setConnectTimeout(10000);
						urlConnection.setReadTimeout(30000);
						InputStream is = urlConnection.getInputStream();
						ctnx.addCertificate(is, true, false);
						is.close();
						issuerCertificateLoad = true;
					}
					catch (Exception e)
					{
						// Failures are only logged as warnings, so the context is still returned
						// without that certificate; the stack trace is printed only when the
						// exception has no message.
						if (e.getMessage() == null)
						{
							e.printStackTrace();
						}

						String message = ResourceHelper.getInstance().getLocalizedString(this.getClass(),
								"failureLoadIssuerCertificatePrime");
						LoggerHelper.getLogger().warn(LoggerMessage.builder(message)
								.message(Util.getExceptionMessage(e)).build().getFormattedMessage());
					}

					try
					{
						// The alternate address is tried only if the primary failed, and only when
						// cdpAddress is configured, because this block sits inside that check.
						if (!issuerCertificateLoad && properties.containsKey("acdpAddress"))
						// Спроба добавити сертифікат із резервної точки доступу ЦСК (якщо cdpAddress не спрацювало)
						{
							URL url = new URL(properties.getProperty("acdpAddress"));
							URLConnection urlConnection = url.openConnection();
							urlConnection.setConnectTimeout(10000);
							urlConnection.setReadTimeout(30000);
							InputStream is = urlConnection.getInputStream();
							ctnx.addCertificate(is, true, false);
							is.close();
						}
					}
					catch (Exception e)
					{
						if (e.getMessage() == null)
						{
							e.printStackTrace();
						}

						String message = ResourceHelper.getInstance().getLocalizedString(this.getClass(),
								"failureLoadIssuerCertificateSecondary");
						LoggerHelper.getLogger().warn(LoggerMessage.builder(message)
								.message(Util.getExceptionMessage(e)).build().getFormattedMessage());
					}
				}
			}
		}

		return ctnx;
	}
}
