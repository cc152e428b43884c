package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.core.certs.LDAPCertStore;
import com.lorrivel.ccx509.core.certs.LdapProxyRequest;
import com.lorrivel.ccx509.core.certs.LdapProxyResponse;
import com.lorrivel.ccx509.core.certs.LdapSearchResultAttribute;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Answers LDAP proxy requests. It searches either the shared connection or a temporary one and
 * returns a DER-encoded response.
 */
public class CCX509LdapProxyRequestHandler {

	private boolean ignore_client_credentials;
	private String ldap_server_address;
	private String base_dn;
	private LDAPCertStore ldap;
	private String ldap_login,ldap_password;
	
	private LdapProxyResponse search(LdapProxyRequest request)
	{
		try
		{
			String[] attributesToReturn = request.get_attributes();
			String filter = request.get_filter();
	//		Search base DN: If the client provides a base DN, we must use it, otherwise
	//		use the base DN from configuration
			String base_dn = request.get_base_dn();
			String login = request.get_login();
			String password = request.get_password();
			// A missing client base DN falls back to the configured one, and a missing configured
			// one to the empty string, so base_dn is never null below.
			if(null == base_dn)
				base_dn = this.base_dn;
			if(null == base_dn)
				base_dn = "";
				
			Collection<Attribute> found_attributes;
			boolean use_temp_connection;
			use_temp_connection = false;
			//if client passes credentials, and we are not configured to run with our own credentials, 
			//we must construct temporary LDAP connection 
			if(false == ignore_client_credentials)
			//we respect client LDAP credentials, do we?
			{
			//are client credentilas different from LDAP ones?
			//we check logins and if logins are the same, we check passwords
				if(login != null)
				{
					// Logins compare case-insensitively and passwords exactly. A null client
					// password counts as empty, matching how the constructor normalises
					// ldap_password.
					if(!login.equalsIgnoreCase(ldap_login))
						use_temp_connection = true;
					else
					{
						String client_password = (null == password) ? "" : password;
						if(!client_password.equals(ldap_password))
							use_temp_connection = true;
					}
				}
			}
			
			// Only reached when client credentials did not already force a temporary connection. A
			// base DN that differs from the configured one also needs its own connection, using
			// the configured credentials.
			if(!use_temp_connection && !base_dn.equals(null == this.base_dn ? "" : this.base_dn))
			//client base DN differs from configured one, connect with our own credentials
			{
				use_temp_connection = true;
				login = ldap_login;
				password = ldap_password;
			}
			
			if(!use_temp_connection)
			//no need to create temporary connection
			{
				found_attributes = ldap.search_attr(filter, attributesToReturn);
			}
			else
			{
				if(DebugHelper.debugging())
				{
					DebugHelper.println("LdapProxyRequestHandler: using temporary connection.");
				}
		//		create configuration object
				Properties cfg = new Properties();
		//		specify server address and base DN
				cfg.setProperty("LDAPServer",ldap_server_address);
				// This is the request's base DN, so the temporary connection searches under the
				// client's base.
				cfg.setProperty("LDAPBaseDN", base_dn);
		//		specify credentials
				cfg.setProperty("LDAPLogin", login==null?"":login);
				cfg.setProperty("LDAPPassword", password==null?"":password);
				
				LDAPCertStore ldap = null;
		//		construct new LDAP connection
				try
				{
					CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
					ldap = new LDAPCertStore(config);
				}
				catch(CCX509ConfigException e)
				{
					LdapProxyResponse response = new LdapProxyResponse(e.getLocalizedMessage());
					if(DebugHelper.debugging())
					{
						DebugHelper.println("LdapProxyRequestHandler: LDAP connect failed, exception info follows ");
						DebugHelper.println(e);
					}
					return response;
				}
		//		search using temporary connection
				try
				{
					found_attributes = ldap.search_attr(filter, attributesToReturn);
				}
				finally
				{
					// The temporary connection is closed even when the search throws; the shared
					// one stays open.
					ldap.close();
				}
			}
			
			LdapProxyResponse response = new LdapProxyResponse();
			
			Iterator<Attribute> en = found_attributes.iterator();
			
			while(en.hasNext())
			{
				
				Attribute atr = en.next();
				try
				{
					
					String attr_id = atr.getID();
					// Only the first value of each attribute is returned. Non-byte values and
					// unreadable ones are skipped with a log line.
					byte[] attr_bytes = (byte[])atr.get();
					
					response.add(new LdapSearchResultAttribute(attr_id, attr_bytes));
					
				}
				catch(ClassCastException e)
		//		ignore attribute if byte[] cast failed
				{
					DebugHelper.println("LdapProxyRequestHandler: attribute value is not a byte array: " + atr);
				}
				catch(NamingException e)
		//		ignore attribute if get() throws NamingException
				{
					DebugHelper.println("LdapProxyRequestHandler: Attribute has invalid value: " + atr);
				}
			}	
			return response;
		}
		catch(CCX509CertificateLoadException e)
		{
			// The error response includes the cause when there is one, and otherwise the exception
			// itself.
			String msg = "Помилка з'єднання із сервером LDAP: ";
			if(e.getCause() != null)
				msg = msg + e.getCause();
			else
				msg = msg + e;
			LdapProxyResponse response = new LdapProxyResponse(msg);
			if(DebugHelper.debugging())
			{
				DebugHelper.println("LdapProxyRequestHandler: LDAP search failed, exception info follows ");
				DebugHelper.println(e);
			}
			return response;
		}
	}
	
	public CCX509LdapProxyRequestHandler(Properties cfg) throws CCX509ConfigException
	//construct a new handler using the given ccx509 configuration
	{
		// Only a case-insensitive "true" ignores client credentials; an absent or any other value
		// respects them.
		String s = cfg.getProperty("IgnoreClientLdapCredentials");
		if(s != null && s.equalsIgnoreCase("true"))
			ignore_client_credentials = true;
		else
			ignore_client_credentials = false;
		
		ldap_server_address = cfg.getProperty("LDAPServer");
		if(null == ldap_server_address || ldap_server_address.length() == 0)
			throw new CCX509ConfigException("У конфігурації не задана адреса сервера LDAP");
		base_dn = cfg.getProperty("LDAPBaseDN");
		ldap_login = cfg.getProperty("LDAPLogin");
		ldap_password = cfg.getProperty("LDAPPassword");
		// Configured credentials are trimmed, and a missing password becomes empty, so search
		// never compares against a null ldap_password.
		if(ldap_login != null)
		{
			ldap_login = ldap_login.trim();
			if(ldap_password != null)
				ldap_password = ldap_password.trim();
			else
				ldap_password = "";
		}
		else
		{
			ldap_password = "";
		}
		
		// The shared connection is opened here, so a bad configuration fails construction.
		CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
		this.ldap = new LDAPCertStore(config);
	}
	
	public byte[] process_request(byte[] request_bytes)
	{
		LdapProxyResponse response = null;
		
		try
		{
			LdapProxyRequest request = LdapProxyRequest.getInstance(request_bytes);
			response = search(request);
		}
		catch(IllegalArgumentException e)
		{
			// Only malformed requests are caught here; search reports its own LDAP failures inside
			// the response.
			response = new LdapProxyResponse("неприпустимий формат запиту: "+e.getMessage());
		}
		
		return response.getDEREncoded();
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Any error while closing the shared connection is swallowed, so close never throws.
	 */
	public void close()
	{
		if(ldap != null)
		{
			try
			{
				ldap.close();
			}
			catch(Throwable e)
			{
			}
		}
	}
}
