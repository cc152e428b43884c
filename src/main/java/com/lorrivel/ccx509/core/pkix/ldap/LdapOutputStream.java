package com.lorrivel.ccx509.core.pkix.ldap;

import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

/**
 * Keeps everything written in memory, then replaces one LDAP attribute with the whole buffer on
 * flush or close.
 */
public class LdapOutputStream extends OutputStream {
	  private String url;
	  private ByteArrayOutputStream buffer;
	  private Hashtable<String,Object> env;

	  /**
	   * Creates an output stream whose buffered data is written to
	   * the LDAP record indicated by the {@code url}.
	   * @param url the url of the object on the LDAP server
	   * @param principal the distinguished name of the user as which to connect
	   * @param password the password for the {@code principal}
	   * @throws IOException 
	   */
	  public LdapOutputStream(String url, String principal, String password) throws IOException {
	      // A principal is mandatory here; an empty one would make getEnvironment fall back to an
	      // anonymous bind.
	      if(url == null || principal == null)
	    	  throw new NullPointerException();
	      if(principal.isEmpty())
	    	  throw new IllegalArgumentException("principal must not be empty string.");
	      this.url = url;
	      this.env = LdapIoUtils.getEnvironment(principal, password);
	      buffer = new ByteArrayOutputStream();
	  }

	  @Override
	  public void write(int b) throws IOException {
	      buffer.write(b);
	  }

	  @Override
	  public void write(byte[] data) throws IOException {
	      buffer.write(data);
	  }

	  @Override
	  public void write(byte[] data, int off, int len) throws IOException {
	      buffer.write(data, off, len);
	  }

	  /**
	   * Writes the buffered data to the LDAP server.
	   * @throws IOException 
	   */
	  @Override
	  public void flush() throws IOException {
	      // The buffer is never reset. Each flush, and the final close, rewrites everything
	      // written so far, not only the new bytes.
	      doSave();
	  }

	  /**
	   * Writes the buffered data to the LDAP server and closes the stream.
	   * @throws IOException 
	   */
	  @Override
	  public void close() throws IOException {
	      // Close only saves; calling it again saves again.
	      doSave();
	  }

	  private void doSave() throws IOException {
		  try 
		  {
			DirContext ctx = new InitialDirContext(env);
			try
			{
				// The URL must resolve to exactly one entry with exactly one attribute. That
				// attribute's ID decides which attribute is replaced.
				NamingEnumeration<SearchResult> searchResults = ctx.search(url, "", null);

			    if (!searchResults.hasMore())
			    {
			    	throw new IOException("data not found.");
			    }
			    
			    SearchResult sr = searchResults.next(); //exactly one entry is expected
			    if(searchResults.hasMore())
			    	throw new IOException("LDAP URL points to multiple entries.");
			    
			    Attributes atrs = sr.getAttributes();
			    if (DebugHelper.debugging())
			    {
			    	DebugHelper.println("SearchResults: " + sr);
				    DebugHelper.println("className=" + sr.getClassName());
				    DebugHelper.println("name=" + sr.getName());
				    DebugHelper.println("nameInNamespace=" + sr.getNameInNamespace());
				    DebugHelper.println("relative="+sr.isRelative());
				    
				    DebugHelper.println("Found attributes: "+atrs.size());
			    }
			    String objectName = sr.getNameInNamespace(); //used when modifying data
				NamingEnumeration en = atrs.getAll();
				if(!en.hasMore()) //no attributes; adding a new attribute is not supported
					throw new IOException("Attribute addition not supported yet.");
				//exactly one attribute is expected
				Attribute attribute = (Attribute)en.next();
				if(en.hasMore())
					throw new IOException("LDAP URL points to multiple attributes.");
				       
				DebugHelper.println("Attribute: " + attribute.getID() + "values: " + attribute.size());
			
				byte[] data = buffer.toByteArray();
			    
			    ModificationItem[] mods = new ModificationItem[1];
			    // REPLACE_ATTRIBUTE drops all existing values and stores the buffer as the single
			    // value. An empty buffer stores a zero-length value.
			    mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attribute.getID(), data));
			    ctx.modifyAttributes(objectName, mods);
			}
			finally {
				ctx.close();
			}
			
		  } catch (NamingException e) {
			  throw new IOException("error saving data: " + e.getExplanation(), e);
		}
	  }
}
