/*
 * Builds the JNDI environment used to open LDAP directory contexts, choosing anonymous or simple
 * authentication from the given principal.
 */
package com.lorrivel.ccx509.core.pkix.ldap;

import java.util.Hashtable;

import javax.naming.Context;

public class LdapIoUtils
{
	public static Hashtable<String,Object> getEnvironment(String principal, String password) 
	{
		Hashtable<String,Object> props = new Hashtable<String,Object>();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); 
		props.put(Context.URL_PKG_PREFIXES, "com.sun.jndi.url"); 
		props.put(Context.REFERRAL, "follow"); 
		props.put("java.naming.ldap.version","3");
		// These attribute names are returned as byte[] instead of strings, which is the form the
		// stream classes read and write.
		props.put("java.naming.ldap.attributes.binary", "cipherX509ActiveKeyID x509subjectKeyIdentifier x509authorityKeyIdentifier userCertificate cACertificate certificateRevocationList authorityRevocationList deltaRevocationList pkiPath");
		
		// A null or empty principal means an anonymous bind; otherwise a null password is sent as
		// an empty string with simple authentication.
		if (principal == null || principal.length() <= 0) 
		{
			props.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		else 
		{
			if (password == null) 
			{
				password = "";
			}
			props.put(Context.SECURITY_AUTHENTICATION, "simple");
			props.put(Context.SECURITY_PRINCIPAL, principal);
			props.put(Context.SECURITY_CREDENTIALS, password);
		}
		
		return props;
	}
}
