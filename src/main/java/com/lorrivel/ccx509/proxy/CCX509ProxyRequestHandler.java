/*
 * Routes encoded proxy requests to the LDAP, OCSP or TSA backend chosen by the request's type OID
 * and returns that backend's encoded response. Which backends exist is fixed at construction from
 * the configuration. A missing backend or an unknown type gets an encoded error reply rather than
 * an exception. After close the backends are released and later dispatch calls throw.
 */
package com.lorrivel.ccx509.proxy;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.certs.LdapProxyResponse;
import com.lorrivel.ccx509.core.ocsp.OcspProxyResponse;
import com.lorrivel.ccx509.core.proxy.CCX509LdapProxyRequestHandler;
import com.lorrivel.ccx509.core.proxy.CCX509OcspProxyRequestHandler;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.proxy.CCX509TsaProxyRequestHandler;
import com.lorrivel.ccx509.core.tsa.TsaProxyResponse;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.Properties;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTF8String;

public class CCX509ProxyRequestHandler {

	protected CCX509LdapProxyRequestHandler ldap_proxy;
	protected CCX509OcspProxyRequestHandler ocsp_proxy;
	protected CCX509TsaProxyRequestHandler tsa_proxy;
	public static final String PROP_IGNORE_CLIENT_LDAP_CREDENTIALS = "IgnoreClientLdapCredentials";
	protected boolean context_closed = false;

	/**
	 * Each backend is created only when its property (LDAPServer, OCSP or TSA) is present and
	 * non-empty. The whole configuration is passed to it, and a backend left null is reported on
	 * each request.
	 */
	public CCX509ProxyRequestHandler(Properties cfg) throws CCX509ConfigException {
		String ldap_server = cfg.getProperty("LDAPServer");
		if (null != ldap_server && ldap_server.length() > 0)
			ldap_proxy = new CCX509LdapProxyRequestHandler(cfg);
		String ocsp_server = cfg.getProperty("OCSP");
		if (null != ocsp_server && ocsp_server.length() > 0)
			ocsp_proxy = new CCX509OcspProxyRequestHandler(cfg);
		String tsa_server = cfg.getProperty("TSA");
		if (null != tsa_server && tsa_server.length() > 0)
			tsa_proxy = new CCX509TsaProxyRequestHandler(cfg);
	}

	public byte[] dispatch_proxy_request(byte[] proxy_request_bytes) {
		// This flag is set by close, and the backend fields are null by then, so requests are
		// refused outright.
		if (context_closed) {
			throw new CCX509RuntimeException("Контекст проксі було закрито.");
		}
		try {
			// Splits the envelope into a type OID and the inner request bytes, which are forwarded
			// unchanged.
			CCX509ProxyRequest proxy_request = CCX509ProxyRequest.getInstance(proxy_request_bytes);
			ASN1ObjectIdentifier request_type = proxy_request.get_type();
			byte[] request_bytes = proxy_request.get_request_bytes();
			// Error replies for an unconfigured backend use that backend's own response type, so
			// the client can decode them like normal replies.
			if (request_type.equals(CCX509ProxyRequest.LDAP_REQUEST)) {
				if (null == ldap_proxy) {
					LdapProxyResponse response = new LdapProxyResponse("LDAP проксі не зконфігуровано.");
					return response.getDEREncoded();
				}
				return ldap_proxy.process_request(request_bytes);
			} else if (request_type.equals(CCX509ProxyRequest.OCSP_REQUEST)) {
				if (null == ocsp_proxy) {
					OcspProxyResponse response = new OcspProxyResponse("OCSP проксі не зконфігурировано.");
					return response.getDEREncoded();
				}
				return ocsp_proxy.process_request(request_bytes);
			} else if (request_type.equals(CCX509ProxyRequest.TSA_REQUEST)) {
				if (null == tsa_proxy) {
					TsaProxyResponse response = new TsaProxyResponse("TSA проксі не зконфігурировано.");
					return response.getDEREncoded();
				}
				return tsa_proxy.process_tsa_request(request_bytes);
			} else {
				// Unknown types get a bare DER SEQUENCE holding one UTF8String message.
				DebugHelper.println("CCX509ProxyRequestHandler: неизвестный тип запроса: " + request_type.getId());
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new DERUTF8String("Запрос цього типу не підтримується."));
				DERSequence seq = new DERSequence(v);
				return seq.getDEREncoded();
			}
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is turned into a reply, as a SEQUENCE carrying its
			// message. Other exceptions from parsing or from the backends reach the caller.
			DebugHelper.println("CCX509ProxyRequestHandler: " + e.getMessage());
			// Возвращаем клиентской части сообщение об ошибке.
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERUTF8String(e.getMessage()));
			DERSequence seq = new DERSequence(v);
			return seq.getDEREncoded();
		}
	}

	/**
	 * Closes whichever backends exist, then drops them and marks the context closed. A second call
	 * does no harm because the null checks skip backends already released.
	 */
	public void close() {
		if (ldap_proxy != null)
			ldap_proxy.close();
		if (ocsp_proxy != null)
			ocsp_proxy.close();
		if (tsa_proxy != null)
			tsa_proxy.close();
		ldap_proxy = null;
		ocsp_proxy = null;
		tsa_proxy = null;
		context_closed = true;
	}

	public boolean isClosed() {
		return context_closed;
	}

}
