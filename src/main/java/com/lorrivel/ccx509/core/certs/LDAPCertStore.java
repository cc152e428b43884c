/*
 * Looks up certificates and a revocation list in an LDAP directory through JNDI. It turns selector
 * criteria into LDAP filter strings and parses the returned binary attribute values. The
 * constructor opens one shared DirContext, then settles the base DN from configuration or from the
 * server's namingContexts and checks it with an object-scope read; this order matters because both
 * steps search through the shared connection. Instance searches go through search_raw or
 * search_attr, which reconnect when ldap_ctx is null, drop the context after a NamingException and
 * retry communication failures up to three attempts. Higher-level methods build filters, call
 * search and parse each byte[] value with CCX509Certificate.getInstance, dropping values that fail
 * to parse rather than throwing. The static searchUrl instead opens a separate context per call
 * for LDAP URL lookups and closes it before returning.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509LdapException;
import com.lorrivel.ccx509.core.config.LdapConfig;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.ConnectionTimeout;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Хранилище сертификатов и СОС на LDAP сервере
 *
 */
public class LDAPCertStore implements ICertStore, Closeable {
	private LdapConfig config; // конфигурация
	/**
	 * Handed to JNDI as the provider URL on every connect and reconnect, and quoted in
	 * search_attr's error text; the constructor rejects a null value.
	 */
	private String ldapServer; 	// провайдер соединения: URL
	/**
	 * Base DN under which search_attr runs its subtree searches; set once during construction by
	 * configure_base_dn.
	 */
	private String base_dn;
	/**
	 * Shared connection used by both search loops; null means the next search must reconnect
	 * through connectLDAP, and both loops set it to null after a failed search.
	 */
	private DirContext ldap_ctx;

	/**
	 * Closes the shared context if one is open and swallows a NamingException from closing; when
	 * no context is open it returns at once and leaves config and base_dn as they are.
	 */
	@Override
	public void close() {
		if (null == ldap_ctx)
			return;
		try {
			ldap_ctx.close();
			ldap_ctx = null;
		}
		catch (NamingException e) { }
		config = null;
		base_dn = null;
	}
	/**
	 * Конструктор ldap хранилища сертификатов из конфигурации
	 *
	 * @param config общая конфигурация общедоступного ключа
	 * @throws CCX509ConfigException
	 */
	public LDAPCertStore(LdapConfig config) throws CCX509ConfigException {
		// The config is kept because connectLDAP reads the login, password and timeout from it on
		// every reconnect, not only during construction.
		this.config = config;

		ldapServer = config.getLdapServer();
		if (null == ldapServer) {
			throw new CCX509ConfigException("У конфігурації не описано LDAP сервер.");
		}
		DebugHelper.println("LDAP: using server '" + ldapServer + "'");

		// The connection is opened before the base DN is worked out, since configure_base_dn and
		// verify_base_dn both search through ldap_ctx.
		try {
			ldap_ctx = connectLDAP();
		} catch (NamingException e) {
			DebugHelper.println("Failed to initiate LDAP connection: " + e.getLocalizedMessage());
			throw new CCX509ConfigException("Помилка з'єднання з сервером LDAP: " + e.getMessage(), e);
		}

		// Lookup and verification failures both surface as CCX509ConfigException, so construction
		// only succeeds once the base DN has answered an object-scope read.
		try {
			configure_base_dn();
			verify_base_dn();
		}
		catch (CCX509LdapException e) {
			throw new CCX509ConfigException(e);
		}
	}
	/*
	 * Uses LDAP connection ldap_ctx to get available root DN's from LDAP server
	 */
	private void configure_base_dn() throws CCX509LdapException {
		// A configured base DN wins if it is not blank after trimming, e.g. " o=Test " becomes
		// "o=Test" with no server query, while an all-space value falls through to the server
		// lookup.
		base_dn = config.getLdapBaseDN();

		if (base_dn != null) {
			base_dn = base_dn.trim();
			if (!base_dn.equalsIgnoreCase("")) {
				return;
			}
		}

		try {
			String filter = "(objectClass=*)";
			String[] attributes = {"namingContexts"};
			// Reads the root entry (empty DN, object scope) asking only for namingContexts;
			// search_raw keeps one value per returned attribute, so this list holds at most one
			// entry per attribute rather than every naming context.
			Collection<Object> base_dn_list = search_raw("", javax.naming.directory.SearchControls.OBJECT_SCOPE, filter, attributes);

			// An empty list means the server gave no namingContexts value, which leaves no base DN
			// to search under.
			if (base_dn_list.size() == 0) {
				throw new CCX509LdapException("Сервер LDAP не повернув список підтримуваних base DN.");
			}

			if (DebugHelper.debugging()) {
				DebugHelper.println("Available root DN's");
			}

            // This loop only logs the candidates; a non-String value is reported here, but the
            // choice below still takes the first element regardless.
            Iterator<Object> en = base_dn_list.iterator();
			while (en.hasNext()) {

				try {
					Object value = en.next();
					String dn = (String)value;
					if (DebugHelper.debugging()) {
						DebugHelper.println("DN: " + dn);
					}
				}
				catch (ClassCastException e) {
					if (DebugHelper.debugging()) {
						DebugHelper.println("DN: недопустимый тип: " + e.getLocalizedMessage());
					}
				}
			}

			// Note: Now we support simple cases only, when only one base DN is added.
			try {
	            // Only the first value is used; if it is not a String the cast fails and the
	            // lookup is reported as an invalid base DN.
	            Iterator<Object> ei = base_dn_list.iterator();
				base_dn = (String)ei.next();

			}
			catch (ClassCastException e) {
				throw new CCX509LdapException("Неприпустиме значення base DN отриманого від сервера LDAP.", e);
			}
		}
		catch (CCX509CertificateLoadException e) {
			// LDAP failures from search_raw are rewrapped keeping only their cause, so the
			// constructor receives a CCX509LdapException.
			throw new CCX509LdapException("Помилка отримання списку підтримуваних сервером LDAP base DN.", e.getCause());
		}
	}
	/**
	 * Tries to make real query to the LDAP base DN to check if it is supported
	 * @throws CCX509ConfigException if LDAP server doesn't support current root DN
	 */
	private void verify_base_dn() throws CCX509ConfigException {
		// An object-scope read of the base DN itself asking for objectClass; an empty collection
		// is taken to mean the server does not hold that DN.
		try {
			String base_dn = get_base_dn();
			String filter = "(objectClass=*)";
			String[] attributes = {"objectClass"};
			Collection<Object> found_values = search_raw(base_dn, javax.naming.directory.SearchControls.OBJECT_SCOPE, filter, attributes);
			if (found_values.isEmpty()) {
				throw new CCX509ConfigException("Непідтримуване сервером LDAP значення base DN:" + base_dn);
			}
		}
		catch (CCX509CertificateLoadException e) {
			// Connection and search errors are reported as an unsupported base DN as well, with
			// the underlying cause attached.
			throw new CCX509ConfigException("Непідтримуване сервером LDAP значення base DN: " + e.getCause(), e.getCause());
		}
	}
	/**
	 * Escapes string for LDAP search filter
	 * @param str String to escape
	 * @return
	 */
	public static String escape_value(String str) {
		// Replaces each of *, (, ), backslash and NUL with a backslash and two lowercase hex
		// digits, padding a one-digit code with a zero: '(' (0x28) becomes \28 and NUL (0x0)
		// becomes \00. Every other character is copied unchanged, and a null str throws
		// NullPointerException at str.length().
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < str.length(); index++) {
			char c = str.charAt(index);
			switch(c) {
			case '*': case '(': case ')': case '\\': case '\0':
				 sb.append('\\');
				 String s = Integer.toHexString(c);
				 if (s.length() == 1) {
					 sb.append('0');
				 }
				 sb.append(s);
				 break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}
	/**
	 * @return base distinguish name to use for LDAP search
	 */
	private String get_base_dn() {
		return base_dn;
	}
	/**
	 * Создание LDAP подключения
	 *
	 * @return LDAP подключение
	 * @throws NamingException ошибка соединения
	 */
	private DirContext connectLDAP() throws NamingException {
		// Builds a fresh JNDI environment on each call, so a reconnect after a failure uses the
		// same settings; LDAP v3, referral following and the com.sun LDAP provider are fixed.
		Properties props = new Properties();
		props.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, LDAP_PROVIDER);
		props.setProperty(javax.naming.Context.PROVIDER_URL, ldapServer);
		props.setProperty(javax.naming.Context.URL_PKG_PREFIXES, URL_CONTEXT_PREFIX);
		props.setProperty(javax.naming.Context.REFERRAL, REFERRALS_FOLLOW);
		props.setProperty("java.naming.ldap.version", "3");

		// Listing these attribute names makes the JNDI LDAP provider return their values as byte[]
		// rather than String; search() casts certificate and CRL values to byte[] and relies on
		// this.
		props.setProperty("java.naming.ldap.attributes.binary",
				"cipherX509ActiveKeyID" + " "
				+ "x509subjectKeyIdentifier" + " "
				+ "x509authorityKeyIdentifier" + " "
				+ "userCertificate" + " "			// Required for the LDAP URL naming support
				+ "cACertificate" + " "				// Required for the LDAP URL naming support
				+ "certificateRevocationList" + " "	// Required for the LDAP URL naming support
				+ "authorityRevocationList"); 		// Required for the LDAP URL naming support

        // Check for empty user ID and passwords
		String principal = config.getLdapLogin();
		String password = config.getLdapPassword();

		// A non-empty login switches to simple bind, with a missing password sent as an empty
		// string; a null or empty login gives an anonymous bind.
		if ((null != principal) && (principal.length() > 0)) {
			if (null == password) {
				password = "";
			}
			props.setProperty(javax.naming.Context.SECURITY_AUTHENTICATION, AUTH_SIMPLE);
			props.setProperty(javax.naming.Context.SECURITY_PRINCIPAL, principal);
			props.setProperty(javax.naming.Context.SECURITY_CREDENTIALS, password);
		}
		else {
			props.setProperty(javax.naming.Context.SECURITY_AUTHENTICATION, AUTH_NONE);
		}

		// A negative configured value means DEFAULT_LDAP_READ_TIMEOUT (60000 ms). Zero sets
		// neither property, so the provider defaults apply. A positive value is used for both the
		// read and the connect timeout, e.g. 5000 gives 5 s for each.
		int ldap_read_timeout = config.getLdapReadTimeOut();
		if (ldap_read_timeout < 0) {
			ldap_read_timeout = DEFAULT_LDAP_READ_TIMEOUT;
		}

		if (ldap_read_timeout > 0) {
			String ldap_read_timeout_str = Integer.toString(ldap_read_timeout);
			props.setProperty("com.sun.jndi.ldap.read.timeout", ldap_read_timeout_str);
			props.setProperty("com.sun.jndi.ldap.connect.timeout", ldap_read_timeout_str);
		}

		long start_time = 0;
		// The environment is dumped only in debug mode, and the credentials value is replaced by
		// asterisks so the password does not reach the log.
		if (DebugHelper.debugging()) {
			// Output properties for debug
			DebugHelper.println("--> DirContext properties follows <---");
			Enumeration<?> en = props.propertyNames();
			while (en.hasMoreElements()) {
				String key   = (String)en.nextElement();
				String value = props.getProperty(key);
				if (key.equalsIgnoreCase(javax.naming.Context.SECURITY_CREDENTIALS)) {
					value = "******";
				}
				DebugHelper.println(key + "=" + value);

			}
			DebugHelper.println("--> End of the DirContext properties <---");
			start_time = System.currentTimeMillis();
			DebugHelper.print("Initiating LDAP connection...");
		}

		// Opens the connection immediately; a bind or network failure surfaces here as a
		// NamingException to the caller.
		DirContext ctx = new InitialDirContext(props);

		if (DebugHelper.debugging()) {
			long elapsed = System.currentTimeMillis()-start_time;
			DebugHelper.println("LDAP connected in " + elapsed + " ms.");
		}

		return ctx;
	}

	/**
	 * Получение сертификата по идентификатору открытого ключа
	 *
	 * @param subjectKeyID
	 *            байтовый массив идентификатора открытого ключа (SKI)
	 * @return сертификат
	 */
	public CCX509Certificate getCertBySubjectKeyID(byte[] subjectKeyID) throws CCX509CertificateLoadException {
		// Wraps the key identifier bytes in a selector on x509subjectKeyIdentifier and returns
		// whatever getCert yields for it, possibly null.
		CCX509CertificateSelector sel = new CCX509CertificateSelector("x509subjectKeyIdentifier", subjectKeyID);
		return getCert(sel);
	}

	/**
	 * Получение первого сертификата, соответствующего критериям отбора
	 *
	 * @param sel критерии отбора сертификата
	 *
	 * @return сертификат или null, если не найден
	 * @throws CCX509CertificateLoadException
	 */
	public CCX509Certificate getCert(CCX509CertificateSelector sel)  throws CCX509CertificateLoadException {
		// Only the first returned value is parsed: if it fails to parse the method returns null
		// without trying later values, and an empty search also gives null.
		Collection<byte[]> foundAttrs = search(sel, certificateAttributes);
		if (foundAttrs.isEmpty()) {
			return null;
		}

		byte[] byCert = foundAttrs.iterator().next();
		CCX509Certificate cert;
		try {
			cert = CCX509Certificate.getInstance(byCert);
			return cert;
		} catch (CertificateParsingException e) {
			DebugHelper.println("Помилка у форматі сертифікату: " + e);
			DebugHelper.println(e);

		}

		return null;
	}

	/**
	 * Search certificates in LDAP
	 *
	 * @param sel
	 * @return
	 * @throws CCX509CertificateLoadException
	 */
	public Collection<CCX509Certificate> findCertificates(CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
		ArrayList<CCX509Certificate> certs = new ArrayList<CCX509Certificate>();

		// Keeps the search order, one certificate per parsable value from userCertificate or
		// cACertificate; unparsable values are logged and left out.
		Collection<byte[]> found = search(sel, certificateAttributes);
        Iterator<byte[]> en = found.iterator();
		while (en.hasNext()) {
			byte[] byCert = en.next();
			CCX509Certificate cert;
			try {
				cert = CCX509Certificate.getInstance(byCert);
				certs.add(cert);
			} catch (CertificateParsingException e) {
				DebugHelper.println("Помилка у форматі сертифікату: " + e);
				DebugHelper.println(e);
			}
		}
		return certs;
	}

	/**
	 * Search LDAP certificate.
	 *
	 * @param sel - certificate selector
	 * @param attributesToReturn - LDAP attribute list to return
	 * @return found attribute values. Return empty collection to indicate not found.
	 * @throws CCX509CertificateLoadException
	 */
	public Collection<byte[]> search(CCX509CertificateSelector sel, String[] attributesToReturn) throws CCX509CertificateLoadException {
		// The selector supplies the whole filter string, so this runs under the configured base DN
		// with subtree scope like every search(filter, ...) call.
		String filter = sel.getLDAPFilter();
		Collection<byte[]> result = search(filter, attributesToReturn);
		return result;
	}

	/**
	 * Search LDAP database
	 *
	 * @param base_dn
	 * @param scope
	 * @param filter
	 * @param attributesToReturn
	 * @return
	 * @throws CCX509CertificateLoadException
	 */
	public synchronized Collection<Object> search_raw(String base_dn, int scope, String filter, String[] attributesToReturn)
		throws CCX509CertificateLoadException
	{
		// Unlike search_attr, the caller picks the base DN and scope, and each returned attribute
		// contributes one Object from Attribute.get() rather than the Attribute itself; the
		// constructor uses it with object scope on the root entry and on the base DN.
		Collection<Object> search_result = new ArrayList<Object>();
		// Three attempts in total: after a CommunicationException the counter goes from 3 to 2 and
		// from 2 to 1 with a retry each time, and a third failure takes it to 0 and throws. Any
		// other NamingException is thrown on the first failure.
		int retries_remained = 3;
		while(true) {
			try {
				// A null context, left by an earlier failure, is replaced by a fresh connection
				// that is stored for later calls.
				DirContext ctx = null;

				// Reconnect if needed
				if (ldap_ctx != null) {
					ctx = ldap_ctx;
				}
				else {
					// Try to reconnect
					ctx = connectLDAP();
					ldap_ctx = ctx;
				}

				SearchControls constraints = new SearchControls();

				constraints.setSearchScope(scope);
				// At most DEFAULT_SEARCH_LIMIT (20) entries are requested from the server.
				constraints.setCountLimit(DEFAULT_SEARCH_LIMIT);
				constraints.setReturningAttributes(attributesToReturn);

				if (DebugHelper.debugging()) {
					DebugHelper.println("LDAP search. dn='" + base_dn + "' filter='" + filter + "'");
					DebugHelper.println("Requested attributes: ");
					for (int i=0; i < attributesToReturn.length; i++) {
						DebugHelper.println("[" + i + "]='" + attributesToReturn[i] + "'");
					}
				}

				NamingEnumeration<? extends SearchResult> results = null;

				long start_time = System.currentTimeMillis();
				if (DebugHelper.debugging()) {
					DebugHelper.print("Initiating LDAP search...");
				}

				results = ctx.search(base_dn, filter, constraints);

				if (DebugHelper.debugging()) {
					long elapsed = System.currentTimeMillis() - start_time;
					DebugHelper.println("done in " + elapsed + " ms.");
				}

				if (!results.hasMoreElements()) {
					DebugHelper.println("LDAP search returned no results");
				}

				while (results.hasMoreElements()) {
					SearchResult sr = (SearchResult) results.next();

					DebugHelper.println("SearchResults: " + sr);
					DebugHelper.println("className="			+ sr.getClassName());
					DebugHelper.println("name="				+ sr.getName());
					DebugHelper.println("nameInNamespace="	+ sr.getNameInNamespace());
					DebugHelper.println("relative="			+ sr.isRelative());

					Attributes atrs = sr.getAttributes();
					DebugHelper.println("Found attributes: " + atrs.size());

					NamingEnumeration<? extends Attribute> en = atrs.getAll();
					int i = 0;
					while (en.hasMoreElements()) {
						Attribute atr = (Attribute)en.nextElement();
						if (null != atr) {
							try {
								DebugHelper.println( "ID[" + i + "]=" + atr.getID());
								DebugHelper.println( "[" + i + "]=" + atr.get());
							}
							catch (ClassCastException e) {
								DebugHelper.println( "[" + i + "]=" + atr);
							}

							try {
								// Attribute.get() yields a single value, so a multi-valued
								// attribute contributes only one entry to the result.
								Object o = atr.get();
								search_result.add(o);
							}
							catch (ClassCastException e) {
								DebugHelper.println("LDAP search: unable to retrieve attribute: " + e.toString());
								DebugHelper.println(e);
							}
						}

						i++;
					}
				}

				return search_result;
			}
			catch (NamingException e) {
				String msg = "Помилка з'єднання із сервером LDAP";

				// The message combines the fixed text, the root cause's message when there is one,
				// and the exception's explanation.
				Throwable e_root = e.getRootCause();
				if (null != e_root) {
					msg += ": " + e_root.getLocalizedMessage();
				}

				msg += ": " + e.getExplanation();

				if (DebugHelper.debugging()) {
					DebugHelper.println("LDAP search failed, exception info follows ");
					DebugHelper.println(e);
				}

				// The shared context is closed and cleared whatever the error, so the retry, or
				// the next call, reconnects through connectLDAP.
				if (ldap_ctx != null) {
					try {
						ldap_ctx.close();
					}
					catch (NamingException ee) {
						DebugHelper.println("Ошибка закрытия соединения с LDAP: " + ee);
					}
				}

				// Release all resources
				ldap_ctx = null;

				// Only CommunicationException is retried; other naming errors, such as a rejected
				// filter or an unknown DN, are thrown at once as CCX509CertificateLoadException.
				if ((e instanceof CommunicationException) && (--retries_remained > 0)) {
					continue;
				}

				throw new CCX509CertificateLoadException(msg, e);
			}
		}
	}

	/**
	 * Search LDAP certificate.
	 *
	 * @param filter - search filter
	 * @param attributesToReturn - LDAP attribute list to return
	 * @return found attribute values. Return empty collection to indicate not found.
	 * @throws CCX509CertificateLoadException
	 */
	public Collection<byte[]> search(String filter, String[] attributesToReturn) throws CCX509CertificateLoadException{
		// Turns each found Attribute into the byte[] returned by its get(). Values that are not
		// byte[] hit the ClassCastException branch and are skipped, and attributes whose value
		// cannot be read are logged and skipped, so the result can be shorter than the attribute
		// list.
		ArrayList<byte[]> search_result = new ArrayList<byte[]>();

		Collection<Attribute> found_attributes = search_attr(filter, attributesToReturn);

        Iterator<Attribute> en = found_attributes.iterator();
		int i = 0;

		while (en.hasNext()) {
			Attribute atr = en.next();
			if (null != atr) {
				try {
					// The logging block and the collecting block cast separately, so a non-byte[]
					// value is logged once as the raw attribute and again as a failure.
					try {
						DebugHelper.println( "ID[" + i + "]=" + atr.getID());
						byte[] attr_bytes = (byte[])atr.get();
						DebugHelper.println( "[" + i + "](" + attr_bytes.length + ")=" + DSTUUtils.toHex(attr_bytes));
					}
					catch (ClassCastException e) {
						DebugHelper.println( "[" + i + "]=" + atr);
					}

					try {
						Object o = atr.get();
						byte[] attr_bytes = (byte[])o;
						search_result.add(attr_bytes);
					}
					catch (ClassCastException e) {
						DebugHelper.println("LDAP search: unable to retrieve attribute: " + e.toString());
						DebugHelper.println(e);
					}
				} catch (NamingException e) {
					DebugHelper.println("LDAP search: unable to retrieve attribute: " + e.toString());
					DebugHelper.println(e);
				}
			}

			i++;
		}

		return search_result;
	}
	/**
	 * Search LDAP certificate.
	 *
	 * @param filter - search filter
	 * @param attributesToReturn - LDAP attribute list to return
	 * @return found attributes. Return empty collection to indicate not found.
	 * @throws CCX509CertificateLoadException
	 */
	public Collection<Attribute> search_attr(String filter, String[] attributesToReturn)
		throws CCX509CertificateLoadException
	{
		// Uses the same connection, retry and cleanup rules as search_raw, but always searches the
		// whole subtree under the configured base DN and returns the Attribute objects themselves.
		ArrayList<Attribute> search_result = new ArrayList<Attribute>();
		int retries_remained = 3;
		while(true) {
			try {
				DirContext ctx = null;

				// Reconnect if needed
				if (ldap_ctx != null) {
					ctx = ldap_ctx;
				}
				else {
					// Try to reconnect
					ctx = connectLDAP();
					ldap_ctx = ctx;
				}

				SearchControls constraints = new SearchControls();

				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
				constraints.setCountLimit(DEFAULT_SEARCH_LIMIT);
				constraints.setReturningAttributes(attributesToReturn);

				// A null base DN is searched as the empty name rather than failing.
				String dn = get_base_dn();
				if (null == dn) {
					dn = "";
				}

				if (DebugHelper.debugging()) {
					DebugHelper.println("LDAP search. dn='" + dn + "' filter='" + filter + "'");
					DebugHelper.println("Requested attributes: ");
					for (int i=0; i < attributesToReturn.length; i++) {
						DebugHelper.println("[" + i + "]='" + attributesToReturn[i] + "'");
					}
				}

				NamingEnumeration<? extends SearchResult> results = null;

				long start_time = System.currentTimeMillis();
				if (DebugHelper.debugging()) {
					DebugHelper.print("Initiating LDAP search...");
				}
				results = ctx.search(dn, filter, constraints);
				if (DebugHelper.debugging()) {
					long elapsed = System.currentTimeMillis() - start_time;
					DebugHelper.println("done in " + elapsed + " ms.");
				}

				if (!results.hasMoreElements()) {
					DebugHelper.println("LDAP search returned no results");
				}

				while (results.hasMoreElements()) {
					SearchResult sr = (SearchResult) results.next();

					DebugHelper.println("SearchResults: " + sr);
					DebugHelper.println("className="			+ sr.getClassName());
					DebugHelper.println("name="				+ sr.getName());
					DebugHelper.println("nameInNamespace="	+ sr.getNameInNamespace());
					DebugHelper.println("relative="			+ sr.isRelative());

					Attributes atrs = sr.getAttributes();
					DebugHelper.println("Found attributes: " + atrs.size());

					NamingEnumeration<? extends Attribute> en = atrs.getAll();
					int i = 0;
					while (en.hasMoreElements()) {
						Attribute atr = (Attribute)en.nextElement();
						if (null != atr) {
							DebugHelper.println( "ID[" + i + "]=" + atr.getID());
							DebugHelper.println( "[" + i + "]=" + atr);

							search_result.add(atr);
						}
					}
				}

				return search_result;
			}
			catch (NamingException e) {
				// Unlike search_raw's message, this one also names the server URL.
				String msg = String.format("Помилка з'єднання із сервером LDAP '%s'", ldapServer);

				Throwable e_root = e.getRootCause();
				if (null != e_root) {
					msg += ": " + e_root.getLocalizedMessage();
				}

				msg += ": " + e.getExplanation();

				if (DebugHelper.debugging()) {
					DebugHelper.println("LDAP search failed, exception info follows ");
					DebugHelper.println(e);
				}

				if (ldap_ctx != null) {
					try {
						ldap_ctx.close();
					}
					catch (NamingException ee) {
						DebugHelper.println("Ошибка закрытия соединения с LDAP: " + ee);
					}
				}

				// Release all resources
				ldap_ctx = null;

				if ((e instanceof CommunicationException) && (--retries_remained > 0)) {
					continue;
				}

				throw new CCX509CertificateLoadException(msg, e);
			}
		}
	}

	/**
	 * Retrieves IDs of the active certificates matches filter
	 * 
	 * @param sel certificate selection criteria
	 * @return list of IDs of active certificates matching the selection criteria
	 * @throws CCX509CertificateLoadException 
	 */
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
		// Wraps the selector's filter in an AND with x509validityNotBefore <= now and
		// x509ValidityNotAfter >= now, using one GeneralizedTime string of the current moment for
		// both bounds; the server does the comparison.
		String ldapFilter = sel.getLDAPFilter();
		Date date = new Date();
		String date_str = new DERGeneralizedTime(date).getTimeString();
		String filter = String.format("(&%s(x509validityNotBefore<=%s)(x509ValidityNotAfter>=%s))", ldapFilter, date_str, date_str);

		// A LinkedHashSet keeps the result order while collapsing repeated key identifiers; any
		// exception while parsing or reading a key ID drops that value silently.
		LinkedHashSet<KeyIdentifier> certList = new LinkedHashSet<KeyIdentifier>();
		Collection<byte[]> foundAttrs = search(filter, certificateAttributes);
        Iterator<byte[]> en = foundAttrs.iterator();

		while (en.hasNext()) {
			byte[] certBytes = en.next();
			try {
				CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
				certList.add(cert.getSubjectKeyId());
			} catch (Exception e) {}
		}

		return certList;
	}

	/**
	 * Get the full CRL from LDAP
	 *
	 * @return CRL
	 * @throws CCX509CRLException
	 */
	public DSTUCrl getCRL() throws CCX509CRLException {
		// Searches the subtree for the entry crlFilter matches and parses only the first value
		// found in either revocation-list attribute; an empty search returns null.
		String filter = crlFilter;
		String[] attributes = crlAttributes;

		try {
			Collection<byte[]> foundActive = search(filter, attributes);

			if (foundActive.isEmpty()) {
				return null;
			}

			byte[] buffer = foundActive.iterator().next();

			ByteArrayInputStream is  = new ByteArrayInputStream(buffer);
			try {
				// A malformed CRL surfaces from DSTUCrl.getInstance as IllegalArgumentException
				// and is rethrown as CCX509CRLException, and LDAP failures below are wrapped the
				// same way.
				return DSTUCrl.getInstance(is);
			}
			catch (IllegalArgumentException e) {
				throw new CCX509CRLException(e.getMessage(), e);
			}
		} catch (CCX509CertificateLoadException e) {
			throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: " + e.getMessage(), e);
		}
	}


	/**
	 * Construct LDAP filter to search by issuer name and serial number.
	 *
	 * @param issuerX509Name - certificate Issuer
	 * @param serial - serial number
	 * @return - LDAP search filter
	 */
	public static String createFilterFromIssuerX509NameAndSerial(X509Name issuerX509Name, BigInteger serial) {
		// The issuer is matched in both RDN orders, reversed via toString(true, ...) and forward
		// via toString(false, ...), so either stored order matches; the serial is its decimal
		// string, e.g. serial 255 gives (x509serialNumber=255).
		String filter = String.format("(&(|(x509issuer=%s)(x509issuer=%s))(x509serialNumber=%s))",
				escape_value(issuerX509Name.toString(true, X509Name.DefaultSymbols)),
				escape_value(issuerX509Name.toString(false, X509Name.DefaultSymbols)),
				serial.toString());
		return filter;
	}

	/**
	 * LDAP certificate search.
	 *
	 * @param issuer - certificate Issuer
	 * @param serial - serial number
	 * @return - Certificate or null if not found
	 * @throws CCX509CertificateLoadException
	 */
	public CCX509Certificate get_certificate(X500Name issuer, BigInteger serial) throws CCX509CertificateLoadException {

		// First tries issuer plus serial; if that finds nothing it falls back to the serial alone,
		// which can match certificates from other issuers.
		X509Name issuerX509Name = X509NameUtils.toX509Name(issuer);
		String filter = createFilterFromIssuerX509NameAndSerial(issuerX509Name, serial);

		Collection<byte[]> foundAttrs = search(filter, certificateAttributes);

		// If nothing found - search by serial number only
		if (foundAttrs.isEmpty()) {
			filter = "(x509serialNumber=" + serial.toString() + ")";
			foundAttrs = search(filter, certificateAttributes);
			if (foundAttrs.isEmpty()) return null;
		}

        // Each parsed result is kept only if its issuer equals the requested one, so fallback hits
        // from another issuer are skipped; the first match wins and null means none matched.
        Iterator<byte[]> en = foundAttrs.iterator();
		while (en.hasNext()) {
			byte[] byCert = en.next();
			CCX509Certificate cert;
			try {
				cert = CCX509Certificate.getInstance(byCert);
				if (issuer == null) {
					// Without issuer serial numbers are not unique
					return cert; // Return first
				}

				X509Name foundCertIssuerX509Name = cert.getCertificate().getIssuer();
				if (!issuerX509Name.equals(foundCertIssuerX509Name)) continue;
				return cert;
			} catch (CertificateParsingException e) {
				DebugHelper.println("Поимлка у форматі сертифікату: " + e);
				DebugHelper.println(e);
			}
		}

		return null;
	}
	/**
	 * Construct LDAP filter to search ony subjectX509Name and message date
	 *
	 * @param subjectX509Name
	 * @param date
	 * @return
	 */
	public static String createFilterFromSubjectAndDate(X509Name subjectX509Name, Date date) {
		String filter;
		// Without a date the filter only matches the subject in either RDN order; with a date it
		// adds x509validityNotBefore <= date and x509ValidityNotAfter >= date, both using the same
		// GeneralizedTime string.
		if (null == date) {
			filter = String.format("(|(x509subject=%s)(x509subject=%s))",
						escape_value(subjectX509Name.toString(true, X509Name.DefaultSymbols)),
						escape_value(subjectX509Name.toString(false, X509Name.DefaultSymbols))
					);
		}
		else {

			String date_str = new DERGeneralizedTime(date).getTimeString();
			filter = String.format("(&(|(x509subject=%s)(x509subject=%s))(x509validityNotBefore<=%s)(x509ValidityNotAfter>=%s))",
					escape_value(subjectX509Name.toString(true, X509Name.DefaultSymbols)),
					escape_value(subjectX509Name.toString(false, X509Name.DefaultSymbols)),
					date_str,
					date_str);
		}
		return filter;
	}

	/**
	 * Default search limit. It is used when search result is not
	 * filtered well.
	 */
	public static final int DEFAULT_SEARCH_LIMIT = 20;
	/**
	 * Used by connectLDAP when the configured read timeout is negative, where it also becomes the
	 * connect timeout.
	 */
	public static final int DEFAULT_LDAP_READ_TIMEOUT = 60 * 1000; // 1 min
	/**
	 * The ;binary option asks for these attributes in binary form; each entry can contribute a
	 * value from either attribute, and callers parse whatever comes back.
	 */
	public static final String[] certificateAttributes = new String [] {
		"userCertificate" + ";binary",
		"cACertificate" + ";binary"
	};
	/**
	 * Searched together with crlFilter by getCRL, which keeps only the first value returned.
	 */
	public static final String[] crlAttributes = new String [] {
		"certificateRevocationList" + ";binary",
		"authorityRevocationList" + ";binary"
	};
	/**
	 * Matches only a cRLDistributionPoint entry with this cn; getCRL has no other way to locate
	 * the CRL.
	 */
	public static final String crlFilter = "(&(objectClass=cRLDistributionPoint)(cn=CiXFullCRL))";
	/**
	 * Defines attributes that are treated by LDAP JNDI provider as binary
	 */
	public static final String binaryAttributes =
			"cipherX509ActiveKeyID" + " "
			+ "x509subjectKeyIdentifier" + " "
			+ "x509authorityKeyIdentifier" + " "
			+ "userCertificate" + " "			// Необходимо для поддержки связи LDAP URL
			+ "cACertificate" + " "				// Необходимо для поддержки LDAP URL
			+ "certificateRevocationList" + " "	// Необходимо для поддержки LDAP URL
			+ "authorityRevocationList" + " "	// Необходимо для поддержки LDAP URL
			+ "deltaRevocationList" + " "
			+ "pkiPath";

	/**
	 * Use LDAP context factory provider
	 */
	public static final String LDAP_PROVIDER = "com.sun.jndi.ldap.LdapCtxFactory";

	/**
	 * Configure referral following that is used to follow LDAP URL links
	 */
	public static final String REFERRALS_IGNORE = "ignore";
	/**
	 * Both connectLDAP and searchUrl follow referrals.
	 */
	public static final String REFERRALS_FOLLOW = "follow";

	/**
	 * Anonymous authentication
	 */
	public static final String AUTH_NONE = "none";
	/**
	 * Chosen by connectLDAP whenever a non-empty login is configured.
	 */
	public static final String AUTH_SIMPLE = "simple";
	public static final String URL_CONTEXT_PREFIX = "com.sun.jndi.url";
	/**
	 * This method supports LDAP URL calls, such as
	 * <pre>
	 * ldap://XXX/cn=certificate 37,cn=CA certificates MI1, o=IEEE,c=US?cACertificate
	 * </pre>
	 * @param url LDAP URLs to get attributes from
	 * @param attributeNameConstraints names of the attributes to retrieve
	 * @param timeout connection timeout
	 * @return list of found attributefs
	 * @throws NamingException
	 */
	static
	public List<LdapSearchResultAttribute> searchUrl(String url, String[] attributeNameConstraints, ConnectionTimeout timeout) throws NamingException {

		// Builds its own environment without a provider URL, because the LDAP URL passed to search
		// names the server. The context is closed in the finally block whether the search succeeds
		// or throws.
		if (DebugHelper.debugging()) {
			DebugHelper.println("Searching LDAP URL: " + url);
		}

		Properties props = new Properties();

		props.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_PROVIDER);
		props.put(Context.URL_PKG_PREFIXES, URL_CONTEXT_PREFIX);
		props.put(Context.REFERRAL, REFERRALS_FOLLOW);
		props.put("java.naming.ldap.version", "3");

		// Uses the wider binaryAttributes list, which adds deltaRevocationList and pkiPath to
		// those in connectLDAP, so their values also come back as byte[].
		props.put("java.naming.ldap.attributes.binary",
				binaryAttributes
			);

		// A null timeout means ConnectionTimeout.getDefault(); the read and connect timeouts are
		// each set only when positive, so zero leaves the provider default.
		if (null == timeout) {
			timeout = ConnectionTimeout.getDefault();
		}

		if (timeout.getReadTimeout() > 0) {
			String timeoutStr = Integer.toUnsignedString(timeout.getReadTimeout());
	        props.setProperty("com.sun.jndi.ldap.read.timeout", timeoutStr);
		}
		if (timeout.getConnectTimeout() > 0) {
			String timeoutStr = Integer.toUnsignedString(timeout.getConnectTimeout());
			props.setProperty("com.sun.jndi.ldap.connect.timeout", timeoutStr);
		}

    	DirContext ctx = new InitialDirContext(props);

    	try {
			NamingEnumeration<SearchResult> searchResults = ctx.search(url, "", null);

		    DebugHelper.println("url: " + props.get(Context.PROVIDER_URL));
    		ArrayList<LdapSearchResultAttribute> searchResult = new ArrayList<>();

            // A null constraint array means every attribute is accepted; otherwise names are
            // compared exactly, case included, through List.contains.
            Collection<String> attributeConstrainsList = null;
			if (null != attributeNameConstraints) {
				attributeConstrainsList = Arrays.asList(attributeNameConstraints);
				if (DebugHelper.debugging()) {
					DebugHelper.println("constraints: " + attributeConstrainsList.toString());
				}
			}

			while (searchResults.hasMore()) {
				SearchResult sr = searchResults.next();

				// Log attributes
				Attributes atrs = sr.getAttributes();

				if (DebugHelper.debugging()) {
					DebugHelper.println("SearchResults: " + sr);
					DebugHelper.println("className="			+ sr.getClassName());
					DebugHelper.println("name="				+ sr.getName());
					DebugHelper.println("nameInNamespace="	+ sr.getNameInNamespace());
					DebugHelper.println("relative="			+ sr.isRelative());

					DebugHelper.println("Found attributes: " + atrs.size());
				}

				NamingEnumeration<? extends Attribute> en = atrs.getAll();
				int attrIndex = 0;
				while (en.hasMoreElements()) {
					Attribute atr = en.nextElement();
					if (null != atr) {
						String attributeId = atr.getID();
						if (DebugHelper.debugging()) {
							DebugHelper.println( "ID[" + attrIndex + "]=" + attributeId + " count: " + atr.size());
						}

						// Normalize attribute name - remove ";binary"
						// to perform comparison with constraints
						String attributeNormalizedId = attributeId;
						// ";binary" is stripped only when it appears after the first character,
						// e.g. "cACertificate;binary" becomes "cACertificate", so constraints are
						// given without the option.
						final String BINARY_ATTRIBUTE_MARK = ";binary";
						int index = attributeId.indexOf(BINARY_ATTRIBUTE_MARK);
						if (index > 0) {
							attributeNormalizedId = attributeId.substring(0, index);
						}

						// Check if extracted attribute is allowed
						if ((null != attributeConstrainsList) && !attributeConstrainsList.contains(attributeNormalizedId)) {
							// Skipped attributes do not advance attrIndex, which numbers only the
							// accepted ones in the debug output.
							DebugHelper.println("Skipping attribute '" + attributeId + "' due to the constrains.");
							continue;
						}

						// Note: may contain several values
						for (int attrValueIndex = 0; attrValueIndex < atr.size(); attrValueIndex++)
						{
							// Every value of the attribute becomes its own
							// LdapSearchResultAttribute under the normalized name; byte[] and
							// String values are kept and values of any other type are logged and
							// dropped.
							Object valObj = atr.get(attrValueIndex);
							if (valObj instanceof byte[]) {
								byte[] encoded = (byte[]) atr.get(attrValueIndex);
								DebugHelper.println("value[" + attrValueIndex + "]:\t size=" + encoded.length);

								// Add found attribute to the search result
								searchResult.add(new LdapSearchResultAttribute(attributeNormalizedId, encoded));
							}
							else if (valObj instanceof String) {
								String strValue = (String)valObj;
								DebugHelper.println(String.format("value[%d]:\t '%s'", attrValueIndex, strValue));

								// Add found attribute to the search result
								searchResult.add(new LdapSearchResultAttribute(attributeNormalizedId, strValue));
							}
							else {
								DebugHelper.println("value[" + attrValueIndex + "] has unsupported type: " + valObj.getClass().getName());
							}
						}

						attrIndex++;
					}
				}
			}
			return searchResult;

    	}
    	finally {
    		// Errors from closing are logged and swallowed, so they do not replace the result or
    		// an exception thrown by the search.
    		try {
    			ctx.close();
    		}
    		catch (Exception e) {
    			DebugHelper.println("Error closing directory context: " + e.getMessage());
    		}
		}
	}
	/**
	 * Construct LDAP search filter using certificate selector
	 * @param selector
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static String createFilterFromSelector(CertificateSelector selector) throws IllegalArgumentException {
		// Collects one filter element per criterion set in the selector and ANDs them;
		// strongCriterionPresent records whether the combination is narrow enough to send.
		KeyIdentifier subjectKeyId = selector.getSubjectKeyId();
		ArrayList<String> andFilterComponents = new ArrayList<>();
		boolean strongCriterionPresent = false;
		if (subjectKeyId != null) {

			StringBuilder sb = new StringBuilder();
			// Each key-ID byte is written as a backslash followed by DSTUUtils.toHex of that byte,
			// the escaped form LDAP filters use for binary values.
			for (byte b : subjectKeyId.getBytes())
			{
				sb.append('\\').append(DSTUUtils.toHex(b));
			}
			String subjectKeyIdFilterElement = String.format("(x509subjectKeyIdentifier=%s)", sb.toString());
			andFilterComponents.add(subjectKeyIdFilterElement);

			strongCriterionPresent = true;
		}

		X500Principal subject = selector.getSubject();
		X500Principal issuer = selector.getIssuer();
		BigInteger serial = selector.getSerialNumber();

		// Issuer and subject are each matched in reversed and forward RDN order after
		// escape_value, and neither counts as a strong criterion on its own.
		if (issuer != null) {
			X509Name issuerX509Name = X509NameUtils.toX509Name(issuer);
			String filter = String.format("(|(x509issuer=%s)(x509issuer=%s))",
					escape_value(issuerX509Name.toString(true, X509Name.DefaultSymbols)),
					escape_value(issuerX509Name.toString(false, X509Name.DefaultSymbols)));
			andFilterComponents.add(filter);
		}

		if (subject != null) {
			X509Name subjectX509Name = X509NameUtils.toX509Name(subject);
			String filter = String.format("(|(x509subject=%s)(x509subject=%s))",
				escape_value(subjectX509Name.toString(true, X509Name.DefaultSymbols)),
				escape_value(subjectX509Name.toString(false, X509Name.DefaultSymbols)));
			andFilterComponents.add(filter);
		}

		if (serial != null) {
			String filter = String.format("(x509serialNumber=%s)",
					serial.toString());
			andFilterComponents.add(filter);
			strongCriterionPresent = true;
		}

		// The validity date adds two elements in one string, not-before <= date and not-after >=
		// date, and both sit directly inside the outer AND.
		Date validityDate = selector.getCertificateValid();
		if (null != validityDate) {
			String dateStr = new DERGeneralizedTime(validityDate).getTimeString();
			String filter = String.format("(x509validityNotBefore<=%s)(x509ValidityNotAfter>=%s)", dateStr, dateStr);
			andFilterComponents.add(filter);
		}

		// Pairs that are strong together: issuer with serial, though a serial alone already is,
		// and subject with a validity date.
		if ((issuer != null) && (serial != null)) {
			strongCriterionPresent = true;
		}

		if ((subject != null) && (validityDate != null)) {
			strongCriterionPresent = true;
		}

		// EDRPOUCode narrows the filter but does not make it strong on its own, whereas DRFOUCode
		// and cipherExternalUserID do.
		String edrpou = selector.getEDRPOU();
		if (null != edrpou) {
			String filter = String.format("(EDRPOUCode=%s)", escape_value(edrpou.toString()));
			andFilterComponents.add(filter);
		}

		String drfou = selector.getDRFOU();
		if (null != drfou) {
			String filter = String.format("(DRFOUCode=%s)", escape_value(drfou.toString()));
			andFilterComponents.add(filter);
			strongCriterionPresent = true;
		}

		String externalUserId = selector.getExternalUserId();
		if (null != externalUserId) {
			String filter = String.format("(cipherExternalUserID=%s)", escape_value(externalUserId.toString()));
			andFilterComponents.add(filter);
			strongCriterionPresent = true;
		}

		// For example, a selector with only a subject and an EDRPOU throws here. Subject plus a
		// validity date instead yields
		// (&(|(x509subject=...)(x509subject=...))(x509validityNotBefore<=T)(x509ValidityNotAfter>=T)).
		if (!strongCriterionPresent) {
			throw new IllegalArgumentException("Недостатньо інформації для пошуку сертифікатів.");
		}

		StringBuilder sb = new StringBuilder();
		sb.append("(&");
		for (String filterElement : andFilterComponents) {
			sb.append(filterElement);
		}
		sb.append(")");

		String filter = sb.toString();
		return filter;
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException {
		// createFilterFromSelector throws IllegalArgumentException before any search when the
		// criteria are too weak; each parsed certificate is then also checked with
		// selector.matches before it is kept.
		HashSet<CCX509Certificate> foundCerts = new HashSet<>();

		String filter = createFilterFromSelector(selector);

		Collection<byte[]> searchResult = search(filter, certificateAttributes);

		for (byte[] certBytes: searchResult) {
			try {
				CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
				if (selector.matches(cert)) {
					foundCerts.add(cert);
				}
			}
			catch (Exception e) {
				// A parse or matching error only logs and skips that value.
				DebugHelper.println("Error parsing certificate: " + e.toString());
			}
		}

		return foundCerts;
	}
}
