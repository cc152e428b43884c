/*
 * Declares read access to a certificate subject: names, several identifiers, contact data, the
 * public key, extensions and key usage. The int constants equal the X.509 KeyUsage bit numbers,
 * from digitalSignature 0 to decipherOnly 8.
 */
package com.lorrivel.ccx509;

import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public interface CCX509SubjectInfo
{

  public final static int digitalSignature  = 0;
  public final static int nonRepudiation    = 1;
  public final static int keyEncipherment   = 2;
  public final static int dataEncipherment  = 3;
  public final static int keyAgreement     = 4;
  public final static int keyCertSign      = 5;
  public final static int cRLSign         = 6;
  public final static int encipherOnly      = 7;
  public final static int decipherOnly      = 8;
  
  public byte[] getSubjectKeyID();

  public String getCustomId();
 
  public Principal getSubjectDN();
  
  public X500Principal getSubjectX500Principal();
  
  public String getSubjectName();
    
  public String getCN();
  
  public String getEDRPOU();
  
  public String getDRFOU();
  
  public String getEDDRUN();
  
  public String getPassport();
  
  Set<String> getSubjectTelephoneNumbers();

  public byte[] getPublicKeyBytes();
  
  public byte[] getExtension(String oid);
 
  public String toHTML();
  
  public String getEmail();

  public java.lang.String get_profile_id();
  
  /**
   * Returns booleans by position, which the constants above can index.
   */
  public boolean[] getKeyUsage();
  
  /**
   * Only this getter declares CertificateParsingException, the JCA exception for a certificate
   * field that cannot be parsed.
   */
  public List<String> getExtendedKeyUsage() throws CertificateParsingException;
  
}
