/*
 * Resolves a certificate's revocation status over OCSP. A server URL is chosen (one listed in the
 * certificate, or the configured default) and passed through the URL mapper. The request then goes
 * to a transport picked by the URL's scheme, or, when the proxy tunnel is on and the transport is
 * not the HTTP one, it is wrapped in proxy structures and sent through the tunnel.
 * get_certificate_status calls dispatch_request, which calls transact_ocsp; transact_ocsp checks
 * the cache before sending and stores each checked response afterwards. The constructor builds a
 * transport map that every request uses; close shuts down and empties that map.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.ocsp.cache.OcspCache;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.SingleResponse;

public class OcspProviderImpl implements OcspProvider {
	
	/**
	 * Default server URL, always carrying a scheme after construction, or null when none is
	 * configured; used when no URL is passed or the certificate lists none.
	 */
	protected final String default_ocsp_url_str;
	/**
	 * Transports keyed by lower-case scheme; http and https share one HTTP instance, and tcp and
	 * ocsp share one TCP instance.
	 */
	protected HashMap<String, OcspTransport> ocsp_providers;
	private final CCX509Proxy proxy;
	private URLMapperSpi urlMapper;
	private final CCX509Config config;

	/**
	 * When true, get_certificate_status goes straight to the default URL even if the certificate
	 * lists servers.
	 */
	public boolean ignoreCertificateOcspServers = false;
	/**
	 * Seconds that a nonce-less response's producedAt may lie ahead of local time before the
	 * response is rejected.
	 */
	private int responseTimeTolerance = DEFAULT_RESPONSE_TIME_TOLERANCE;
	private int responseTimeValidPeriod = DEFAULT_RESPONSE_TIME_VALIDITY_PERIOD;

	// OCSP response time tolerance
	private static final int DEFAULT_RESPONSE_TIME_TOLERANCE = 120; // seconds
	// OCSP response validity period (currently unused)
	private static final int DEFAULT_RESPONSE_TIME_VALIDITY_PERIOD = 10 * 60; // seconds

	/**
	 * Scheme assumed for addresses without "://", both for the configured server here and for URLs
	 * in transact_ocsp.
	 */
	public static final String DEFAULT_SCHEME = "tcp"; // ocsp default scheme

	/**
	 * Reads the configured server, timeout and ignore flag, validates the default URL's scheme and
	 * registers the transports; throws CCX509ConfigException when the configured address has an
	 * unsupported scheme.
	 */
	public OcspProviderImpl(CCX509Config config, CCX509Proxy proxy)
			throws CCX509ConfigException {

		this.config = config;
		this.urlMapper = config.getOcspURLMapper();
	
		
		String default_ocsp_address = config.getOcspServer();
		
		int ocsp_timeout = config.getOcspReadTimeOut();
	
		this.ignoreCertificateOcspServers = config.getIgnoreCertificateOcsp();
		this.proxy = proxy;

		ocsp_providers = new HashMap<String, OcspTransport>();

		// negative and zero timeouts fall back to the default
		if (ocsp_timeout < 0) {
			ocsp_timeout = 30000;
		} else if (ocsp_timeout == 0) {
			ocsp_timeout = 30000;
		}

		if (null != default_ocsp_address) {
			String scheme = null;

			int scheme_end_index = default_ocsp_address
					.indexOf("://");
			// An index of 0, as in "://host", still counts as having a scheme; the empty scheme
			// then fails every check below and the constructor throws.
			if (scheme_end_index >= 0) {
				scheme = default_ocsp_address.substring(0, scheme_end_index)
						.toLowerCase();
				if (!scheme.equalsIgnoreCase("tcp") &&
					!scheme.equalsIgnoreCase("http") &&
					!scheme.equalsIgnoreCase("https") &&
					!scheme.equalsIgnoreCase("ocsp")) {
					throw new CCX509ConfigException(MessageFormat.format(
							"Непідтримуваний протокол доступу до OCSP: {0}.",
							default_ocsp_address));
				}

				this.default_ocsp_url_str = default_ocsp_address;

			} else {
				// assume the string is in the form "ipaddr:port" so prepend
				// it with our default scheme.
				this.default_ocsp_url_str = DEFAULT_SCHEME + "://"
						+ default_ocsp_address;
			}

		} else {
			this.default_ocsp_url_str = null;
		}
		
	
		
		CCX509HttpOcspProvider http_provider = new CCX509HttpOcspProvider(
				config,
				ocsp_timeout);
		
		// The TCP transport takes null as its first argument and the same timeout as the HTTP one.
		CCX509TcpOcspProvider tcpProvider = new CCX509TcpOcspProvider(null, ocsp_timeout);

		ocsp_providers.put("http", http_provider);
		ocsp_providers.put("https", http_provider);
		ocsp_providers.put("tcp", tcpProvider);
		ocsp_providers.put("ocsp", tcpProvider);
	
	}

	@Override
	public final boolean cacheEnabled() {
		return config.getOcspCacheEnabled();
	}
	
	/**
	 * Returns a cached response or null, where null means "ask the server". That happens when the
	 * cache is disabled, the request is not cacheable, the ID count is not one, on a miss, or on
	 * any exception during lookup, which is logged and swallowed so a cache fault does not block a
	 * live query.
	 */
	private final CCX509OCSPResponse tryResolveFromCache(CCX509OCSPRequest ocsp_request) {
		if(this.config.getOcspCacheEnabled() && ocsp_request.isCacheable()) {
			// we possibly have an OCSP status in cache. Try to resolve it.
			try {
				List<OcspCertID> certIdList = ocsp_request.getCertIdList();
				// Only a request for exactly one certificate is served from the cache; zero or
				// several IDs skip the lookup.
				if(certIdList.size() != 1)
					return null;
				
				if(DebugHelper.debugging())
					DebugHelper.info("Resolving OCSP request through the cache:");
				
				OcspCertID certId = certIdList.get(0);
				OcspCache ocspCache = OcspCache.getInstance(config);
				BasicOcspResponse basicOcspResponse = ocspCache.lookup(certId);
				if(null == basicOcspResponse)
				{
					if(DebugHelper.debugging())
						DebugHelper.info("OCSP status cache MISS.");
					return null;
				}
				if(DebugHelper.debugging())
					DebugHelper.info("OCSP status cache HIT.");
				
				return new CCX509OCSPResponse(basicOcspResponse);
			}
			catch(Exception e) {
				DebugHelper.error("Error processing cacheable OCSP request:");
				DebugHelper.error(e);
				return null;
			}
		}
		
		return null;
	}

	/**
	 * Synchronized, so calls on one instance run one at a time. The order is: cache, then URL
	 * choice (an explicit URL wins over the default), mapping, transport choice by scheme,
	 * sending, the nonce and time checks, and finally caching. Throws CCX509OCSPException when no
	 * URL exists, the scheme is unsupported, the tunnel fails, the reply is malformed or the
	 * nonces differ.
	 */
	@Override
	synchronized public CCX509OCSPResponse transact_ocsp(
			CCX509OCSPRequest ocsp_request,
			String ocspServerUrl) throws CCX509OCSPException {

		CCX509OCSPResponse ocsp_response = null;

		ocsp_response = tryResolveFromCache(ocsp_request);
		if(null != ocsp_response)
			return ocsp_response;		
		
		String ocsp_url_str = (ocspServerUrl == null) ? this.default_ocsp_url_str
				: ocspServerUrl;
	
		if(null == ocsp_url_str)
			throw new CCX509OCSPException("Відсутня адреса серверу OCSP.");

		// Mapping happens before the scheme is parsed, so a mapper may change the scheme and thus
		// the transport.
		ocsp_url_str = urlMapper.map(ocsp_url_str);
				
		boolean useProxy = proxy.ocspProxyEnabled();

		OcspTransport transport;
		String scheme = null; // scheme == protocol
		{
			int scheme_end_index = ocsp_url_str
					.indexOf("://");
			if (scheme_end_index > 0) {
				scheme = ocsp_url_str.substring(0, scheme_end_index)
						.toLowerCase();
			} else {
				scheme = OcspProviderImpl.DEFAULT_SCHEME;
			}
		}

	
		
		// An unregistered scheme such as "ldap" yields null, which is reported just below.
		transport = ocsp_providers.get(scheme);

		if (null == transport)
			throw new CCX509OCSPException(MessageFormat.format(
					"Непідтримуваний протокол доступу до OCSP: {0}.",
					ocsp_url_str));

		if (DebugHelper.debugging())
			DebugHelper.println("OCSP request: "
					+ DSTUUtils.toHex(ocsp_request.getDEREncoded()));

		// specifically, HTTP transport will ignore the proxy
		if (useProxy && !(transport instanceof CCX509HttpOcspProvider)) {

			// tunneling is enabled and the scheme is not "http" or "https"
			// wrap the request with OcspProxyRequest structure and send to the
			// proxy server to be forwarded

			// first DER-encode the request
			byte[] requestBytes = ocsp_request.getDEREncoded();

			// wrap the encoded OCSP request with the OcspProxy structure
			OcspProxyRequest ocsp_proxy_request = new OcspProxyRequest(
					ocsp_url_str, requestBytes);

			// wrap the OCSP proxy request with the CCX509ProxyRequest
			// (forwardRequest tag)
			CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(
					ocsp_proxy_request);

			// The request is DER-encoded twice: the OCSP request goes inside OcspProxyRequest
			// together with the target URL, and that goes inside CCX509ProxyRequest.
			byte[] proxy_request_bytes = proxy_request.getDEREncoded();

			// dispatches the proxy request
			byte[] proxy_response_bytes;
			try {
				long startTime = System.currentTimeMillis();
				if(DebugHelper.debugging()) DebugHelper.println("OCSP: dispatching request through the tunnel...");
				proxy_response_bytes = proxy
						.dispatch_request(proxy_request_bytes);
				if(DebugHelper.debugging()) DebugHelper.println(String.format("OCSP: got response in %d ms.", (System.currentTimeMillis() - startTime)));
				
				// A null reply from the proxy is reported as a format error; an IOException from
				// dispatch is reported as a tunnel error.
				if (null == proxy_response_bytes)
					throw new CCX509OCSPException("Проксі повернув відповідь"
							+ " сервера OCSP у неприпустимому форматі.");
			} catch (IOException e) {
				throw new CCX509OCSPException(
						"Помилка при взаємодії с сервером OCSP через тунель.",
						e);

			}

			// wrap response bytes returned by the proxy with the OCSP proxy
			// response
			OcspProxyResponse proxy_response = OcspProxyResponse
					.getInstance(proxy_response_bytes);

			// When forwarding failed, the proxy's own error message is passed on to the caller.
			if (!proxy_response.succeeded())
				throw new CCX509OCSPException(
						"Помилка отримання відповіді від серверу OCSP: "
								+ proxy_response.get_error_msg());

			byte[] responseBytes = proxy_response.get_response_bytes();
			try {
				if(DebugHelper.debugging()) DebugHelper.println("OCSP: resp size: " + responseBytes.length);
				
				// getInstance reports malformed bytes with IllegalArgumentException, which the
				// catch below turns into CCX509OCSPException naming the URL.
				ocsp_response = CCX509OCSPResponse
						.getInstance(responseBytes);
				
				if(DebugHelper.debugging()) DebugHelper.println("OCSP: resp status: " + ocsp_response.get_status());
			} catch (IllegalArgumentException e) {
				// response is seriously malformed
				if (DebugHelper.debugging()) {
					DebugHelper
							.println("Invalid OCSP response format: " + e.getMessage());
					DebugHelper.println(e);
					DebugHelper.println("OCSP response bytes: "
							+ DSTUUtils.toHex(responseBytes, " "));
				}
				throw new CCX509OCSPException(
						"Неприпустимий формат відповіді сервера OCSP. URL="
								+ ocsp_url_str,
						e);
			}
		} else {
			// Direct path for HTTP(S) every time, and for any scheme when tunneling is off; the
			// transport sends the request and parses the reply itself.
			ocsp_response = transport.transact(ocsp_url_str, ocsp_request);
		}
		
		if(DebugHelper.debugging()) DebugHelper.println("OCSP reply: "
				+ DSTUUtils.toHex(ocsp_response.getDEREncoded()));

		// check nonces for match if there is one in the request
		byte[] reqNonce = ocsp_request.getNonce();
		byte[] respNonce = ocsp_response.getNonce();
		// A mismatch is detected only when both nonces are present; if either side has none, this
		// check passes.
		if (reqNonce != null && respNonce != null
				&& !Arrays.equals(reqNonce, respNonce)) {
			if (DebugHelper.debugging()) {
				DebugHelper.println("OCSP server: " + ocsp_url_str);
				DebugHelper.println("request: "
						+ DSTUUtils.toHex(ocsp_request.getDEREncoded(), " "));
				DebugHelper.println("response: "
						+ DSTUUtils.toHex(ocsp_response.getDEREncoded(), " "));
				DebugHelper.println("request nonce: "
						+ DSTUUtils.toHex(reqNonce, " "));
				DebugHelper.println("response nonce: "
						+ DSTUUtils.toHex(respNonce, " "));
			}

			throw new CCX509OCSPException(
					"Неспівпадання випадкового параметра 'nonce' "
							+ "у відповіді сервера OCSP. URL="
							+ ocsp_url_str);
		}

		// if the request has a nonce but the response has none, reject
		// responses produced too far in the future
		if (reqNonce != null && respNonce == null) {
			Date producedAtDate = ocsp_response.getProducedAt();

			long producedAt = producedAtDate.getTime() / 1000L;
			Date nowDate = new Date();
			long now = nowDate.getTime() / 1000L;

			// Both values are whole seconds. With tolerance 120 and now 1000, producedAt 1121
			// gives 1120 < 1121 and is rejected, while 1120 is accepted.
			if (now + responseTimeTolerance < producedAt) {
				throw new CCX509OCSPException(
						String.format(
										"У відповіді сервера OCSP відсутній параметр 'nonce'. Час формування відповіді сервера OCSP (%s %d) пізніший за поточний (%s %d). Відповідь із майбутнього?",
										X509CertHelper
												.getCertDateText(producedAtDate),
										producedAt,
										X509CertHelper
												.getCertDateText(nowDate),
										now));
			}
		}

		// add the response to the cache if needed
		OcspCache.getInstance(config).putInCache(ocsp_response.getBasicOcspResponse());
		
		return ocsp_response;
	}

	@Override
	public CCX509CertificateStatus dispatch_request(
			CCX509Certificate cert,
			String ocsp_url_str, CCX509OCSPRequest ocsp_request)
			throws CCX509OCSPException {

		// Sends the request, finds the entry matching the certificate, checks the overall status
		// and builds the status object from the basic response.
		CCX509OCSPResponse ocsp_response = transact_ocsp(ocsp_request,
				ocsp_url_str);

		SingleResponse[] responses = ocsp_response.getResponses();

		SingleResponse rs = null;

		BigInteger cert_serial = cert.getCertificate().getSerial();

		// find the single response corresponding to the request we sent
		for (int i = 0; i < responses.length; i++) {
			CertID respCertId = responses[i].getCertID();

			// Only the serial number is compared. The loop does not break, so if several entries
			// carry the serial, the last one is kept.
			if (respCertId.getSerialNumber().getPositiveValue().equals(
					cert_serial)) {
				rs = responses[i];
			}
			
		}

		if (rs == null) {
			throw new CCX509OCSPException(
					"Не знайдено запис про запитуваний"
							+ " сертифікат у відповіді сервера OCSP.");
		}

		// Because the entry search runs first, a response with no matching entry reports the
		// missing entry even when its status is nonzero; 0 is the OCSP "successful" status.
		if (ocsp_response.get_status() != 0) {
			throw new CCX509OCSPException(String.format(
					"Сервер OCSP повернув статус помилки %d. URL=%s",
					ocsp_response.get_status(), ocsp_url_str));
		}

		// build basic status
		try {
			// A format error while building the status is rethrown as CCX509OCSPException carrying
			// the localized message.
			CCX509CertificateStatus
			cert_status = new CCX509CertificateStatus(cert,
					ocsp_response.getBasicOcspResponse());

			return cert_status;
		} catch (CCX509InvalidFormatException e) {
			throw new CCX509OCSPException(
					"Помилка у форматі відповіді OCSP: "
							+ e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Entry point for a status check: OCSP-signing certificates skip the network, the default
	 * server is used when forced or when the certificate lists none, and otherwise the listed
	 * servers are tried.
	 */
	@Override
	public CCX509CertificateStatus get_certificate_status(
			CCX509Certificate cert,
			CCX509OCSPRequest ocsp_request) throws CCX509OCSPException {

		if(DebugHelper.debugging()) {
			DebugHelper.println("Checking cert status via OCSP.");
			DebugHelper.println("Issuer: "	+ cert.getIssuerX500Principal().toString());
			DebugHelper.println("Serial: " + cert.getSerialNumber());
			DebugHelper.println("skid: " + cert.getSubjectKeyId());
		}
		
		// 1. If our certificate is for OCSP, that's it. Do not waste the network resources.
		if(cert.getCertificate().canOCSPSigning()) {
			DebugHelper.println("Skipping OCSP status check for OCSP cert.");
			return CCX509CertificateStatus.getUnverifiedButValidStatus(cert);
		}

		// 2. Collect the OCSP servers listed in the certificate
		Collection<String> ocspServersList = cert.getCertificate().getIssuerOcspUrls();
		
		if(DebugHelper.debugging()) {
			DebugHelper.println("ignoreCertificateOcspServers=" + this.ignoreCertificateOcspServers);
			String ocspServersString;
			if(!ocspServersList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				Iterator<String> it = ocspServersList.iterator();
				while(it.hasNext()) {
					sb.append(it.next());
					if(it.hasNext()) sb.append(';');
				}	
				ocspServersString = sb.toString();
			}
			else
				ocspServersString = "<not specified>";
			DebugHelper.println("OCSP servers in cert: " +  ocspServersString);
		}
		
		// If the default URL is null here, transact_ocsp throws its "missing OCSP server address"
		// error.
		if (this.ignoreCertificateOcspServers
				|| ocspServersList.isEmpty()) {
			// use the configured OCSP server
			return dispatch_request(cert,
					this.default_ocsp_url_str, ocsp_request);
		}

		// 3. Use certificate OCSP services
		// NOTE: servers are tried in the order they are listed; a failure of
		// one server causes a try with the next.

		CCX509OCSPException last_ocsp_exception = null;
		// Only CCX509OCSPException moves on to the next URL; any other exception propagates at
		// once, and the first success returns.
		for (String ocsp_url_str : ocspServersList) {
			try {
				CCX509CertificateStatus cert_status = dispatch_request(cert,
						ocsp_url_str, ocsp_request);
				return cert_status;
			} catch (CCX509OCSPException e) {
				// try again with the next URL, if any
				last_ocsp_exception = e;
			}
		}

		// if no OCSP servers left to try, re-throw the last OCSP exception we
		// had caught
		if (null != last_ocsp_exception)
			throw last_ocsp_exception;
		// the unlikely else clause
		throw new CCX509OCSPException(
				"Помилка OCSP.");

	}

	@Override
	public void close() {
		// Shared instances sit under two keys each, so close is called twice on the HTTP transport
		// and twice on the TCP transport.
		Iterator<OcspTransport> providers = ocsp_providers.values().iterator();
		while (providers.hasNext()) {
			OcspTransport provider = providers.next();
			provider.close();
		}

		// With the map empty, a later transact_ocsp that misses the cache finds no transport and
		// throws the unsupported-protocol error.
		ocsp_providers.clear();
	}

}
