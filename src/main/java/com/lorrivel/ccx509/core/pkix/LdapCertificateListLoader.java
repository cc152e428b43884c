/*
 * Fetches certificates from an LDAP URL. load takes the proxied path only when both the
 * configuration and the proxy enable LDAP proxying, and that path always throws. Otherwise it runs
 * a direct search through LDAPCertStore, limited to the three certificate attribute names.
 * processAttribute decodes each returned attribute: userCertificate and cACertificate give a
 * single certificate, pkiPath gives a certificate path, and any other name is logged and skipped.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.LDAPCertStore;
import com.lorrivel.ccx509.core.certs.LdapSearchResultAttribute;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.utils.ConnectionTimeout;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

public class LdapCertificateListLoader {

	/**
	 * Attribute names passed to the LDAP search; processAttribute decodes exactly these names.
	 */
	private static final String[] attributeNameConstraints = new String[] {
		"userCertificate",
		"cACertificate",
		"pkiPath"
	};

	private final CCX509Config config;
	private final CCX509Proxy proxy;

	public LdapCertificateListLoader(CCX509Config config, CCX509Proxy proxy) {
		this.config = config;
		this.proxy = proxy;
	}

	/**
	 * Parses the attribute value and adds the certificates to the list.
	 *
	 * @returns true if the attribute was parsed (a known type), 
	 *    false otherwise.
	 */
	private boolean processAttribute(LdapSearchResultAttribute attribute, 
				List<CCX509Certificate> certList) throws CertificateParsingException {


		byte[] bytes = attribute.getValue();
		String attributeName = attribute.getId();

		// Drops attribute options so the name compares equal; for example,
		// 'userCertificate;binary' becomes 'userCertificate'.
		int index = attributeName.indexOf(';');
		if (index > 0) {	// note: we assume there's no name with a ';' at index zero.
			attributeName = attributeName.substring(0, index);
		}

		if (attributeName.equals("userCertificate")
				|| attributeName.equals("cACertificate")) {

			CCX509Certificate cert = CCX509Certificate.getInstance(bytes);
			certList.add(cert);
			return true;
		} 
		
		if (attributeName.equals("pkiPath")) {

			// A pkiPath value can hold several certificates, and all of them are appended in the
			// order PkiPath.parse returns them.
			List<? extends CCX509Certificate> pkiPath = PkiPath.parse(bytes);
			certList.addAll(pkiPath);
			return true;
		}
			
		DebugHelper.println("LdapCertificateListLoader: unsupported attribute type: "
					+ attribute.getId());
		return false;
	}

	private Collection<? extends CCX509Certificate> loadDirect(String url,
			ConnectionTimeout timeout) throws CCX509CertificateLoadException { 

		ArrayList<CCX509Certificate> certList 
			= new ArrayList<CCX509Certificate>();
		
		try {
			List<LdapSearchResultAttribute> attributes 
				= LDAPCertStore.searchUrl(url, attributeNameConstraints, timeout);
			for (LdapSearchResultAttribute attribute : attributes) {
				
				// A failure on one attribute, including a parse error, is swallowed so the
				// remaining attributes are still loaded; the boolean result is not used.
				try {
					processAttribute(attribute, certList);
				
				} catch (Exception ex) {
					// skip
				}
			}
			
			return certList;
		} catch (NamingException e) {
			throw new CCX509CertificateLoadException("Помилка завантаження списку "
					+ "сертифікатів з LDAP."
					+ " URL: '" + url + "'.", e);
		}
	}

	private Collection<? extends CCX509Certificate> loadProxied(String url,
			ConnectionTimeout timeout) throws CCX509CertificateLoadException { 
	
		throw new CCX509CertificateLoadException("LdapCertificateListLoader.loadProxied поки що не підтримується.");
	}

	public Collection<? extends CCX509Certificate> load(String url, 
				ConnectionTimeout timeout) throws CCX509CertificateLoadException {

		Collection<? extends CCX509Certificate> certList;

		// Both flags must be true for the proxied path; otherwise the direct search is used.
		if (config.getUseLdapProxy() 
				&& proxy.ldapProxyEnabled()) {
			
			certList = loadProxied(url, timeout);

		} else {
			certList = loadDirect(url, timeout);
		}

	        return certList;
	}

}
