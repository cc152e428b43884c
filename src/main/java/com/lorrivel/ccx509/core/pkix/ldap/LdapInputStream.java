/*
 * Fetches LDAP data eagerly in the constructor and then serves it as an in-memory stream. The
 * constructor binds with the environment from LdapIoUtils, searches the given URL, and
 * concatenates every byte-array attribute value of every result into one buffer. The read and mark
 * methods only delegate to that buffer, so no network access happens after construction.
 */
package com.lorrivel.ccx509.core.pkix.ldap;

import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

public class LdapInputStream extends InputStream 
{
	/**
	 * Set only after the whole search succeeds; for example, two results with values of 10 and 20
	 * bytes give a 30-byte buffer, read in result and attribute order.
	 */
	private ByteArrayInputStream buffer;
	
	public LdapInputStream(String url, String principal, String password) throws IOException 
	{
		ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
		
		Hashtable<String,Object> env = LdapIoUtils.getEnvironment(principal, password);
		try 
		{
			DirContext ctx = new InitialDirContext(env);
			
			try
			{
				// The URL is passed as the search name with an empty filter and no controls; a
				// search with no result is reported as an IOException rather than as an empty
				// stream.
				NamingEnumeration<SearchResult> searchResults = ctx.search(url, "", null);
				if (!searchResults.hasMore())
				{
					throw new IOException("data not found.");
				}
				
				while (searchResults.hasMore())
				{
					SearchResult sr = searchResults.next();
					Attributes atrs = sr.getAttributes();
					if (DebugHelper.debugging())
					{
						DebugHelper.println("SearchResults: " + sr);
						DebugHelper.println("className=" + sr.getClassName());
						DebugHelper.println("name=" + sr.getName());
						DebugHelper.println("nameInNamespace=" + sr.getNameInNamespace());
						DebugHelper.println("relative=" + sr.isRelative());
						DebugHelper.println("Found attributes: " + atrs.size());
					    
					}
					NamingEnumeration en = atrs.getAll();
					int attrIndex = 0;
					
					while (en.hasMoreElements())
					{
						Attribute atr = (Attribute) en.nextElement();
						if (null == atr)
						{
							continue;
						}
						
						String attributeId = atr.getID();
						if (DebugHelper.debugging())
						{
							DebugHelper.println("ID[" + attrIndex + "]=" + attributeId + " count: " + atr.size());
						}
						
						for (int attrValueIndex = 0; attrValueIndex < atr.size(); ++attrValueIndex)
						{
							Object valObj = atr.get(attrValueIndex);
							// Only byte[] values are kept; attributes listed as binary in
							// LdapIoUtils arrive in that form, while other values such as strings
							// are logged by class name and skipped.
							if (valObj instanceof byte[])
							{
								byte[] encoded = (byte[]) atr.get(attrValueIndex);
								DebugHelper.println("value[" + attrValueIndex + "]:\t size=" + encoded.length);
								dataBuffer.write(encoded);
							}
							else
								DebugHelper.println("value[" + attrValueIndex + "] has unsupported type: " + valObj.getClass().getName());
						}
						attrIndex++; //increment for next entry
					}
				}//while search results
				
				this.buffer = new ByteArrayInputStream(dataBuffer.toByteArray());
			}finally
			{
				// The context is closed on both success and failure; a NamingException from the
				// search or the close becomes an IOException that carries only its explanation
				// text.
				ctx.close();
			}
		} catch (NamingException e) {
			throw new IOException("open error: " + e.getExplanation());
		}
		
		
	}

	@Override
	public int read() throws IOException {
		return buffer.read();
	}

	@Override
	public int read(byte b[]) throws IOException {
		return buffer.read(b);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		return buffer.read(b, off, len);
	}

	public boolean markSupported() {
		return buffer.markSupported();
	}

	public void mark(int readAheadLimit) {
		buffer.mark(readAheadLimit);
	}

	public void reset() {
		buffer.reset();
	}


}
