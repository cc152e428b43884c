/*
 * Abstract base for key media. It keeps the container IO, the provider and the password given at
 * construction, along with a certificate list that starts empty, and it routes added certificates
 * to the provider. The stream form of addCertificate parses a certificate and passes it to the
 * object form, which checks its type and forwards it to getKeyProvider(). Subclasses supply
 * getContainerType.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.KeyContainerType;
import com.lorrivel.ccx509.KeyMedia;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.List;

public abstract class KeyMediaBase implements KeyMedia
{
   protected CCX509KeyContainerIO containerIO;
   protected KeyMediaProvider provider;
   /**
    * Kept as the String passed in, and returned unchanged by getPassword.
    */
   protected String password;
   protected List<CCX509Certificate> certificates;


   public KeyMediaBase(CCX509KeyContainerIO containerIO,
            KeyMediaProvider provider,
            String password)
   {
      this.containerIO = containerIO;
      this.provider = provider;
      this.password = password;
      certificates = new ArrayList<>();
   }


   public KeyMediaProvider getKeyProvider()
   {
      return provider;
   }


   @Override
   public abstract KeyContainerType getContainerType();


   public CCX509KeyContainerIO getContainerIO()
   {
      return containerIO;
   }

   public String getPassword()
   {
      return password;
   }


   /**
    * Returns the live list, not a copy. The addCertificate methods here do not add to it.
    */
   public List<CCX509Certificate> getCertificates()
   {
      return certificates;
   }


   @Override
   public CCX509CertificateInfo
            addCertificate(InputStream is, boolean addPermanently)
                     throws CertificateParsingException, CCX509Exception
   {
      try
      {
         // Only IOException from reading the stream is converted to
         // CCX509CertificateLoadException, while CertificateParsingException passes to the caller
         // as it is.
         CCX509Certificate cert = CCX509Certificate.getInstance(is);
         addCertificate(cert, addPermanently);
         // Returns the parsed certificate even if the provider reported that it did not add it.
         return cert;
      }
      catch (IOException e)
      {
         throw new CCX509CertificateLoadException("помилка завантаження сертифіката: " + e.getLocalizedMessage(), e);
      }
   }


   @Override
   public void addCertificate(CCX509CertificateInfo certInfo, boolean addPermanently)
            throws CCX509Exception
   {
      // A null certificate is ignored. Any implementation other than CCX509Certificate is
      // rejected, since the provider accepts only that type.
      if (null == certInfo) return;
      if (!(certInfo instanceof CCX509Certificate))
      {
         throw new IllegalArgumentException("Неприпустиме значення аргументу 'certInfo'.");
      }
      getKeyProvider().addCertificate((CCX509Certificate) certInfo, addPermanently);
   }

}// class
