/*
 * Stand-in for the CA's servers, which can't be had here: the LDAP directory.
 */
package com.lorrivel.standin.ca;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.schema.Schema;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The LDAP directory, an in-memory directory server on the loopback address. Under the base DN, one
 * entry per certificate of the CA (its own and those it issued, read from the CA before each
 * search) holds it in {@code cACertificate;binary} or {@code userCertificate;binary}, with the
 * attributes that the program's LDAP certificate store searches by: subject and issuer names,
 * serial number, key identifiers, validity, EDRPOU and DRFOU codes.
 */
public final class Directory {

	private static final String STRING = "SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 EQUALITY caseIgnoreMatch";
	private static final String OCTETS = "SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 EQUALITY octetStringMatch";
	private static final String TIME = "SYNTAX 1.3.6.1.4.1.1466.115.121.1.24 EQUALITY generalizedTimeMatch ORDERING generalizedTimeOrderingMatch";
	private static final String[][] ATTRIBUTES = {
			{ "x509subject", STRING }, { "x509issuer", STRING },
			{ "x509serialNumber", "SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 EQUALITY integerMatch" },
			{ "x509subjectKeyIdentifier", OCTETS }, { "x509authorityKeyIdentifier", OCTETS },
			{ "x509validityNotBefore", TIME }, { "x509validityNotAfter", TIME },
			{ "EDRPOUCode", STRING }, { "DRFOUCode", STRING } };

	private final CertificateAuthority ca;
	private final int port;
	private final DN base;
	private final Set<BigInteger> held = new HashSet<>();
	private InMemoryDirectoryServer server;

	public Directory(CertificateAuthority ca, int port, String baseDn) throws LDAPException {
		this.ca = ca;
		this.port = port;
		base = new DN(baseDn);
	}

	public void start() throws LDAPException {
		List<String> types = new ArrayList<>();
		StringBuilder names = new StringBuilder();
		for (String[] a : ATTRIBUTES) {
			types.add("( " + a[0] + "-oid NAME '" + a[0] + "' " + a[1] + " )");
			names.append(a[0]).append(" $ ");
		}
		Schema certificates = new Schema(new Entry("cn=schema", new Attribute("attributeTypes", types),
				new Attribute("objectClasses", "( x509Certificate-oid NAME 'x509Certificate' SUP top STRUCTURAL MUST cn MAY ( "
						+ names + "userCertificate $ cACertificate ) )")));
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), certificates));
		// the base entry is an extensibleObject named by its own RDN, whatever attribute that is
		config.setEnforceSingleStructuralObjectClass(false);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
				update();
			}
		});
		server = new InMemoryDirectoryServer(config);
		Entry top = new Entry(base, new Attribute("objectClass", "top", "extensibleObject"));
		RDN rdn = base.getRDN();
		for (int i = 0; i < rdn.getAttributeNames().length; i++)
			top.addAttribute(rdn.getAttributeNames()[i], rdn.getAttributeValues()[i]);
		server.add(top);
		update();
		server.startListening();
	}

	public int port() {
		return server.getListenPort();
	}

	/** Adds an entry for each of the CA's certificates that the directory doesn't hold yet. */
	private synchronized void update() throws LDAPException {
		List<CCX509Certificate> certificates = ca.issued();
		certificates.add(ca.getCertificate());
		for (CCX509Certificate c : certificates) {
			if (!held.add(c.getSerialNumber()))
				continue;
			Entry entry = new Entry(new DN(new RDN("cn", c.getSerialNumber().toString()), base));
			entry.addAttribute("objectClass", "top", "x509Certificate");
			entry.addAttribute((c.isCA() ? "cACertificate" : "userCertificate") + ";binary", c.getDEREncoded());
			entry.addAttribute("x509subject", name(c.getCertificate().getSubject()));
			entry.addAttribute("x509issuer", name(c.getCertificate().getIssuer()));
			entry.addAttribute("x509serialNumber", c.getSerialNumber().toString());
			entry.addAttribute("x509subjectKeyIdentifier", c.getSubjectKeyId().getBytes());
			if (c.getIssuerKeyId() != null)
				entry.addAttribute("x509authorityKeyIdentifier", c.getIssuerKeyId().getBytes());
			entry.addAttribute("x509validityNotBefore", new DERGeneralizedTime(c.getNotBefore()).getTimeString());
			entry.addAttribute("x509validityNotAfter", new DERGeneralizedTime(c.getNotAfter()).getTimeString());
			if (c.getEDRPOU() != null)
				entry.addAttribute("EDRPOUCode", c.getEDRPOU());
			if (c.getDRFOU() != null)
				entry.addAttribute("DRFOUCode", c.getDRFOU());
			try {
				server.add(entry);
			} catch (LDAPException e) {
				held.remove(c.getSerialNumber());
				throw new LDAPException(ResultCode.OTHER, "certificate " + c.getSerialNumber() + ": " + e.getMessage(), e);
			}
		}
	}

	/** The name as the program's LDAP filters write it (they ask for either order of the RDNs). */
	private static String name(X509Name name) {
		return name.toString(false, X509Name.DefaultSymbols);
	}
}
