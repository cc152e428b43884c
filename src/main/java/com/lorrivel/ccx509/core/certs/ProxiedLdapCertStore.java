/*
 * Looks up certificates, active key identifiers and the latest full CRL by sending LDAP search
 * requests through a proxy rather than connecting to the directory itself. The constructor copies
 * the server, base DN and credentials from the configuration once. Every lookup then goes through
 * search, which wraps an LdapProxyRequest in a CCX509ProxyRequest, DER-encodes it, dispatches it
 * and flattens the returned attribute values into a list of byte arrays. The higher-level lookups
 * choose the filter and attribute names, reuse constants and filter building from LDAPCertStore,
 * and parse each returned value.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

/**
 * Об'єкт сховища сертифікатів, яке вилучає сертифікати, безпосередньо
 * спілкуючись з проксі-сервером.
 * 
 */
public class ProxiedLdapCertStore implements ICertStore {

	/**
	 * Proxy used by search for every request; the store holds no connection of its own, so close
	 * has nothing to release.
	 */
	protected CCX509Proxy proxy;

	protected String base_dn;

	protected String server;

	protected String login;

	protected String password;

	/**
	 * 
	 * @param config
	 *            Об'єкт конфігурації
	 * @param proxy
	 *            Об'єкт проксі-сервера
	 */
	public ProxiedLdapCertStore(CCX509Config config, CCX509Proxy proxy) throws CCX509ConfigException {

		this.proxy = proxy;

		server = config.getLdapServer();

		base_dn = config.getLdapBaseDN();

		login = config.getLdapLogin();

		password = config.getLdapPassword();

		// Blank or whitespace-only credentials become null, so both "" and "  " are sent as no
		// login; a non-blank value is sent trimmed.
		if (null != login) {
			login = login.trim();
			if (login.equals("")) {
				login = null;
			}
		}

		if (null != password) {
			password = password.trim();
			if (password.equals("")) {
				password = null;
			}
		}

	}

	/**
	 * Виконання запиту на LDAP-сервер із використанням проксі-сервера.
	 * 
	 * @param filter
	 *            LDAP-фільтр пошуку
	 * @param attributesToReturn
	 *            атрибути, значення яких повертаються
	 * @return значення знайдених атрибутів
	 * @throws CCX509CertificateLoadException
	 */
	public ArrayList<byte[]> search(String filter, String[] attributesToReturn)
			throws CCX509CertificateLoadException {

		// Values from all returned attributes are appended in response order, one byte array per
		// attribute, whatever the attribute's name.
		ArrayList<byte[]> certList = new ArrayList<>();

		LdapProxyRequest request = new LdapProxyRequest(server, base_dn, filter, attributesToReturn,
				login, password);

		CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(request);

		byte[] proxy_request_bytes = proxy_request.getDEREncoded();

		try {

			byte[] reply_bytes = proxy.dispatch_request(proxy_request_bytes);

			// A null or zero-length reply counts as a failure rather than an empty result; an
			// empty result is a successful response with no attributes.
			if ((null == reply_bytes) || (0 == reply_bytes.length)) {
				throw new CCX509CertificateLoadException(
						"Помилка пошуку сертифікату. Отримано пусту відповідь серверу.");
			}

			LdapProxyResponse response = LdapProxyResponse.getInstance(reply_bytes);

			if (!response.succeeded()) {
				throw new CCX509CertificateLoadException("Помилка пошуку сертифікату: "
						+ response.get_error_msg());
			}

			LdapSearchResultAttribute[] attributes = response.get_attributes();

			for (int index = 0; index < attributes.length; index++) {
				LdapSearchResultAttribute attribute = attributes[index];
				certList.add(attribute.getValue());
			}

			return certList;

		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from decoding the reply is logged and rethrown as a load
			// failure, so callers only have to handle CCX509CertificateLoadException.
			DebugHelper.println("Неприпустимий формат відповіді проксі-сервера: " + e.getMessage());
			DebugHelper.println(e);
			throw new CCX509CertificateLoadException("Неприпустимий формат відповіді проксі-сервера", e);
		} catch (IOException e) {
			// Transport errors from dispatch_request are mapped the same way, with the cause kept.
			throw new CCX509CertificateLoadException("Помилка пошуку сертифіката: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Пошук ідентифікаторів активних сертифікатів.
	 */
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException {

		ArrayList<KeyIdentifier> listID = new ArrayList<KeyIdentifier>();

		String[] attributes = { "cipherX509ActiveKeyID" };

		// Each returned value is taken as the raw bytes of one key identifier; no match gives an
		// empty list, never null.
		ArrayList<byte[]> foundActive = search(sel.getLDAPFilter(), attributes);

		if (!foundActive.isEmpty()) {

			for (byte[] idBytes : foundActive) {
				listID.add(new KeyIdentifier(idBytes));
			}

		}

		return listID;
	}

	/**
	 * Отримання останнього опублікованого СВС
	 * 
	 * @return СВС з найпізнішою датою випуску або null, якщо його не знайдено
	 * @throws CCX509CRLException
	 */
	public DSTUCrl getCRL() throws CCX509CRLException {

		String[] attributes = LDAPCertStore.crlAttributes;

		String filter = "(&(objectClass=cRLDistributionPoint)(cn=CiXFullCRL))";

		try {

			Collection<byte[]> foundActive = search(filter, attributes);

			if (foundActive.isEmpty()) {
				return null;
			}

			DSTUCrl most_recent_crl = null;
			// Starting from the epoch lets any CRL with a later thisUpdate replace it; because
			// before is strict, of two CRLs with the same thisUpdate the first one returned is
			// kept. If no value parses, null is returned.
			Date most_recent_crl_date = new Date(0L);

			for (byte[] crl_bytes : foundActive) {
				try {
					DSTUCrl crl = DSTUCrl.getInstance(crl_bytes);
					Date date = crl.getTBSCertList().getThisUpdate().getDate();
					if (most_recent_crl_date.before(date)) {
						most_recent_crl = crl;
						most_recent_crl_date = date;
					}
				} catch (IllegalArgumentException e) {
					// A CRL value that fails to parse is logged and skipped, so one bad entry does
					// not hide a valid CRL.
					DebugHelper.print("Помилка у форматі списку відкликаних сертифікатів: ");
					DebugHelper.println(e);
				}
			}

			return most_recent_crl;

		} catch (CCX509CertificateLoadException e) {
			// Load failures from search are rewrapped as CCX509CRLException to fit this method's
			// signature.
			throw new CCX509CRLException(e.getMessage(), e);
		}

	}

	@Override
	public void close() {

	}

	/**
	 * Повертає множину об'єктів CCX509Certificate, які відповідають заданому
	 * об'єкту CertificateSelector
	 * 
	 * @param selector
	 *            об'єкт CertificateSelector
	 * 
	 * @return a set of CCX509Certificate objects matching <code>
	 *         selector</code>
	 * 
	 * @throws CCX509CertificateLoadException
	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException {

		HashSet<CCX509Certificate> foundCerts = new HashSet<CCX509Certificate>();

		// The filter narrows the results on the server; the selector check below still decides
		// what is returned.
		String filter = LDAPCertStore.createFilterFromSelector(selector);

		Collection<byte[]> searchResult = search(filter, LDAPCertStore.certificateAttributes);

		for (byte[] certBytes : searchResult) {

			try {

				// Any exception while parsing or matching a value is logged and that value
				// skipped, so a bad entry never fails the whole lookup; entries that equals and
				// hashCode treat as equal collapse into one in the HashSet.
				CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);

				// Необхідна остаточна перевірка об'єкту сертифікату на
				// збіг з селектором
				if (selector.matches(cert)) {
					foundCerts.add(cert);
				}

			} catch (Exception e) {
				DebugHelper.println("Error parsing certificate: ");
				DebugHelper.println(e);
			}

		}

		return foundCerts;
	}

}
