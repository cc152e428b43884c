/*
 * Checks that a certificate lookup in a context set up for the LDAP proxy sends exactly one
 * request. That request must carry the configured server and base DN, and an empty directory
 * answer must end in a not-found error.
 */
package com.lorrivel.ccx509.core.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Certificates looked up in the directory through the proxy, as a context does whose settings name
 * the LDAP server and enable the LDAP proxy.
 */
class ProxiedLdapCertStoreTest {

	@Test
	void requestNamesConfiguredServerAndBaseDn() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("LDAPServer", "ldap://directory.test:389");
		settings.setProperty("LDAPBaseDN", "o=Test,c=UA");
		settings.setProperty("Use_LDAP_proxy", "true");
		List<LdapProxyRequest> requests = new ArrayList<>();
		SelfSignedKeyMedia media = SelfSignedKeyMedia.create(new X509Name("CN=Proxy Test,O=Test,C=UA"), Collections.emptyMap());
		// The third constructor argument is the proxy transport: it takes the request bytes and
		// returns the response bytes. Here it unwraps the proxy request into the LDAP request and
		// records it.
		try (CCX509Context ctx = new CCX509Context(settings, media.keyMedia, bytes -> {
			requests.add(LdapProxyRequest.getInstance(CCX509ProxyRequest.getInstance(bytes).get_request_bytes()));
			// the directory holds nothing
			return new LdapProxyResponse().getDEREncoded();
		})) {
			// An empty response means no certificate matches the 4-byte key identifier, so the
			// lookup throws.
			assertThrows(CCX509CertificateNotFoundException.class, () -> ctx.loadCertificate(new byte[] { 1, 2, 3, 4 }, false));
		}
		// Exactly one request was sent, and it names the server and base DN from the settings.
		assertEquals(1, requests.size());
		assertEquals("ldap://directory.test:389", requests.get(0).get_server());
		assertEquals("o=Test,c=UA", requests.get(0).get_base_dn());
	}
}
