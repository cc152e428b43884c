/*
 * Reads and writes a key store in the JKS byte layout: a magic number, a version, an entry count,
 * then tagged entries, and finally, when a password is given, a SHA digest keyed by that password.
 * Each entry is either an encrypted private key with its certificate chain (tag 1) or a trusted
 * certificate (tag 2). getInstance parses a stream into two alias-keyed maps held by the private
 * constructor, and write serialises collections of entries back. Both send every byte through a
 * MessageDigest from getPreKeyedHash, so the trailing digest covers everything before it. Private
 * keys stay encrypted until ProtectedEntry.recover is called with a password.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;

public class JKSKeyStore
{
   /**
    * Every stream must open with this value; getInstance rejects any other, and write always emits
    * it.
    */
   public static final int MAGIC = 0xFEEDFEED;

   /**
    * In version 1 streams certificates carry no type string; in version 2 each certificate is
    * preceded by one. Reading accepts both versions, and writing always produces VERSION_2.
    */
   private static final int VERSION_1 = 1;

   private static final int VERSION_2 = 2;

   /**
    * Tag-1 entries by alias, in the order they were read; filled only by getInstance.
    */
   private Map<String, ProtectedEntry> keys;

   /**
    * Tag-2 trusted certificate entries by alias, in the order they were read.
    */
   private Map<String, CertificateEntry> certificates;

   /**
    * Holds one tag-1 entry: alias, creation time, the still-encrypted private key and its
    * certificate chain.
    */
   public static final class ProtectedEntry
   {
      private final String alias;
      private final Date creationDate;
      private final ArrayList<CCX509Certificate> certChain;

      // EncryptedPrivateKeyInfo ::= SEQUENCE {
      // encryptionAlgorithm AlgorithmIdentifier,
      // encryptedData OCTET STRING
      // }
      //
      // AlgorithmIdentifier ::= SEQUENCE {
      // algorithm OBJECT IDENTIFIER,
      // parameters ANY DEFINED BY algorithm OPTIONAL
      // }
      //
      // PrivateKeyInfo ::= SEQUENCE {
      // version INTEGER,
      // privateKeyAlgorithm AlgorithmIdentifier,
      // privateKey OCTET STRING,
      // attributes [0] IMPLICIT Attributes OPTIONAL
      // }
      private final EncryptedPrivateKeyInfo epki;


      /**
       * The chain is copied into a new list, so later changes to the caller's list do not reach
       * the entry, but the certificate objects are shared. An empty list gives an entry with no
       * chain, and a null list throws NullPointerException from the ArrayList constructor.
       */
      public ProtectedEntry(String alias, Date creationDate,
               EncryptedPrivateKeyInfo epki, List<? extends CCX509Certificate> certChain)
      {
         this.alias = alias;
         this.creationDate = creationDate;
         this.epki = epki;
         this.certChain = new ArrayList<>(certChain);
      }

      public String getAlias()
      {
         return alias;
      }

      public Date getCreationDate()
      {
         return creationDate;
      }

      public EncryptedPrivateKeyInfo getEncryptedPrivateKeyInfo()
      {
         return epki;
      }

      /**
       * Returns the entry's own list, in the order the chain was read or given.
       */
      public List<? extends CCX509Certificate> getCertChain()
      {
         return certChain;
      }

      /**
       * Rejects a null password before any protector is built. Decryption and the password check
       * are done by JKSKeyProtector.recoverKeyBytes on the stored epki, and its exceptions pass
       * straight to the caller.
       */
      public byte[] recover(char[] password)
               throws NoSuchAlgorithmException, UnrecoverableKeyException
      {
         if (null == password)
            throw new NullPointerException();
         JKSKeyProtector keyProtector = new JKSKeyProtector(password);
         byte[] keyBytes = keyProtector.recoverKeyBytes(epki);
         return keyBytes;
      }// recover()

   }// class ProtectedEntry



   /**
    * Holds one tag-2 entry. write outputs certType exactly as stored, while getInstance always
    * stores "X.509".
    */
   public static class CertificateEntry
   {
      private final String alias;
      private final Date creationDate;
      private final String certType;
      private final CCX509Certificate cert;

      public CertificateEntry(String alias, Date creationDate, String certType, CCX509Certificate cert)
      {
         this.alias = alias;
         this.creationDate = creationDate;
         this.certType = certType;
         this.cert = cert;
      }

      public String getAlias()
      {
         return alias;
      }

      public Date getCreationDate()
      {
         return creationDate;
      }

      public String getCertType()
      {
         return certType;
      }

      public CCX509Certificate getCert()
      {
         return cert;
      }
   }


   /**
    * Instances come only from getInstance. The maps are kept as passed, without copying.
    */
   private JKSKeyStore(Map<String, ProtectedEntry> keys,
            Map<String, CertificateEntry> trustedCertificates)
   {
      this.keys = keys;
      this.certificates = trustedCertificates;
   }


   /**
    * Gives a read-only view of the live map, so any put through it throws
    * UnsupportedOperationException.
    */
   public Map<String, ProtectedEntry> getKeys()
   {
      return Collections.unmodifiableMap(keys);
   }

   public Map<String, CertificateEntry> getTrustedCertificates()
   {
      return Collections.unmodifiableMap(certificates);
   }

   /**
    * Builds the digest that both reading and writing update with the stream bytes. It is seeded
    * first with the password and then with a fixed phrase, so a different password gives a
    * different trailing digest. "SHA" selects SHA-1, which gives a 20-byte result.
    */
   private static MessageDigest
            getPreKeyedHash(char[] password)
                     throws NoSuchAlgorithmException, UnsupportedEncodingException
   {
      MessageDigest md = MessageDigest.getInstance("SHA");
      // Each char becomes two bytes, high byte first; for example "ab" becomes 00 61 00 62, a
      // 4-byte array.
      byte[] passwdBytes = new byte[password.length * 2];
      for (int i = 0, j = 0; i < password.length; i++)
      {
         passwdBytes[j++] = (byte) (password[i] >> 8);
         passwdBytes[j++] = (byte) password[i];
      }
      md.update(passwdBytes);
      // Overwrites the temporary byte copy of the password once it has been hashed.
      for (int i = 0; i < passwdBytes.length; i++)
         passwdBytes[i] = 0;
      // This fixed phrase follows the password bytes. Reading and writing must use the same
      // phrase, or every digest comparison fails.
      md.update("Mighty Aphrodite".getBytes("UTF8"));
      return md;
   }

   /**
    * Reads exactly size bytes or fails. A negative size is rejected, and a size of 0 returns an
    * empty array without reading.
    */
   private static byte[] readBytes(DataInputStream dis, int size) throws IOException
   {
      if (size < 0)
         throw new IOException("Неприпустимий розмір запису: " + size);
      // The buffer starts at no more than 8192 bytes, so a huge size read from a corrupt stream is
      // not allocated all at once. It grows only as data actually arrives: for size 20000 it goes
      // from 8192 to 16384 and then to min(20000, 32768) = 20000.
      byte[] buf = new byte[Math.min(size, 8192)];
      int pos = 0;
      while (pos < size)
      {
         if (pos == buf.length)
            buf = Arrays.copyOf(buf, (int) Math.min((long) size, (long) buf.length * 2));
         // read may return fewer bytes than asked, so the loop runs until pos reaches size. A
         // return of -1 means the stream ended early, and the resulting EOFException becomes
         // CCX509InvalidKeyContainerException in getInstance.
         int n = dis.read(buf, pos, buf.length - pos);
         if (n < 0)
            throw new EOFException();
         pos += n;
      }
      return buf;
   }


   /**
    * Parses the whole store in one pass. If passwordChars is non-null, the trailing digest is also
    * checked against that password. Format and read errors are reported as
    * CCX509InvalidKeyContainerException, and a digest mismatch as CCX509InvalidPasswordException.
    */
   public static JKSKeyStore getInstance(InputStream is, char[] passwordChars)
            throws CCX509InvalidPasswordException, CCX509InvalidKeyContainerException
   {
      try//1
      {
         DebugHelper.println("Loading .jks container");
         DataInputStream dis = null;
         MessageDigest md = null;

         Map<String, ProtectedEntry> keys = new LinkedHashMap<String, ProtectedEntry>();
         Map<String, CertificateEntry> trustedCertificates =
                  new LinkedHashMap<String, CertificateEntry>();
         // With a null password no digest is built, and any trailing digest in the stream is
         // neither read nor checked.
         if (passwordChars != null)
         {
            try
            {
               md = getPreKeyedHash(passwordChars);
            }
            catch (NoSuchAlgorithmException e)
            {
               throw new CCX509InvalidKeyContainerException("Неможливо ініціалізувати "
                        + "гешування.", e);
            }
            catch (UnsupportedEncodingException e)
            {
               throw new CCX509InvalidPasswordException("Неприпустиме значення пароля.", e);
            }
            // Wrapping the stream in a DigestInputStream makes every later read also update md.
            // The magic, version, count and all entries are therefore hashed in the order they are
            // read.
            dis = new DataInputStream(new DigestInputStream(is, md));
         }
         else
         {
            dis = new DataInputStream(is);
         }
         int xMagic = dis.readInt();
         int xVersion = dis.readInt();
         if (DebugHelper.debugging())
         {
            DebugHelper.println("xMagic:\t0x" + Integer.toHexString(xMagic));
            DebugHelper.println("xVersion:\t0x" + Integer.toHexString(xVersion));
         }
         if (xMagic != MAGIC)
         {
            throw new CCX509InvalidKeyContainerException("Неприпустимий формат "
                     + "ключового контейнера.");
         }
         if (xVersion != VERSION_1 && xVersion != VERSION_2)
         {
            throw new CCX509InvalidKeyContainerException("Непідтримувана версія ключового"
                     + " контейнера: " + xVersion);
         }
         int count = dis.readInt();
         if (DebugHelper.debugging())
         {
            DebugHelper.println("Entries:\t" + count);
         }
         // The count comes from the stream; a zero or negative count skips the loop, and the store
         // has no entries.
         for (int i = 0; i < count; i++)
         {
            int tag = dis.readInt();
            if (DebugHelper.debugging())
            {
               DebugHelper.println("Tag:\t" + tag);
            }
            // Tag-1 layout: UTF alias, long creation millis, int length plus that many bytes of
            // DER EncryptedPrivateKeyInfo, int certificate count, then for each certificate an
            // optional type string (version 2 only) and an int length plus DER bytes.
            if (tag == 1)
            {
               String alias = dis.readUTF();
               Date creationDate = new Date(dis.readLong());
               if (DebugHelper.debugging())
               {
                  DebugHelper.println("Alias:\t" + alias);
                  DebugHelper.println("Date:\t" + creationDate);
               }
               int keySize = dis.readInt();
               if (DebugHelper.debugging())
               {
                  DebugHelper.println("KeySize:\t" + keySize);
               }
               byte[] protectedKey = readBytes(dis, keySize);
               if (DebugHelper.debugging())
               {
                  DebugHelper.println("Key:\t" + DSTUUtils.toHex(protectedKey));
               }
               // Any failure while parsing the key bytes, not only an IOException, is reported as
               // a malformed key entry.
               EncryptedPrivateKeyInfo encrInfo;
               try
               {
                  ASN1Object obj = ASN1Object.fromByteArray(protectedKey);
                  encrInfo = EncryptedPrivateKeyInfo.getInstance(obj);
               }
               catch (Exception e)
               {
                  throw new CCX509InvalidKeyContainerException(
                           "Помилка у форматі зашифрованого ключа в "
                                    + "ключовому контейнері.", e);
               }

               int numOfCerts = dis.readInt();
               ArrayList<CCX509Certificate> certificates = new ArrayList<>();
               for (int certIndex = 0; certIndex < numOfCerts; certIndex++)
               {
                  // The type string is present only in version 2. Any type other than X.509,
                  // ignoring case, stops the load.
                  if (xVersion == VERSION_2)
                  {
                     String certType = dis.readUTF();
                     if (!certType.equalsIgnoreCase("X.509"))
                     {
                        throw new CCX509InvalidKeyContainerException("Непідтримуваний тип "
                                 + "сертифіката: " + certType);
                     }
                  }
                  int certEncodingSize = dis.readInt();
                  byte[] certEncoding = readBytes(dis, certEncodingSize);
                  try//2
                  {
                     CCX509Certificate cert = CCX509Certificate.getInstance(certEncoding);
                     certificates.add(cert);
                  }//!try2
                  catch (CertificateParsingException | IllegalArgumentException e)
                  {
                     throw new CCX509InvalidKeyContainerException("Помилка у форматі"
                              + " сертифіката в ключовому контейнері.", e);
                  }
               }
               ProtectedEntry entry =
                        new ProtectedEntry(alias, creationDate, encrInfo, certificates);
               // A repeated alias replaces the earlier entry's value, while LinkedHashMap keeps
               // that alias at its first position.
               keys.put(alias, entry);
            }// if(tag == 1)
            else if (tag == 2)
            {
               // Tag-2 layout: UTF alias, long creation millis, a type string in version 2 only,
               // then an int length plus DER certificate bytes.
               String alias = dis.readUTF();
               Date creationDate = new Date(dis.readLong());

               if (xVersion == VERSION_2)
               {
                  String certType = dis.readUTF();
                  if (!certType.equalsIgnoreCase("X.509"))
                  {
                     throw new CCX509InvalidKeyContainerException("Непідтримуваний тип "
                              + "сертифіката у списку довірених сертифікатів: " + certType);
                  }
               }

               int certEncodingSize = dis.readInt();
               byte[] certEncoding = readBytes(dis, certEncodingSize);
               try//3
               {
                  CCX509Certificate cert = CCX509Certificate.getInstance(certEncoding);
                  // The stored type is always the literal "X.509", whatever case the stream used.
                  trustedCertificates.put(alias, new CertificateEntry(alias, creationDate,
                           "X.509", cert));
               }//!try3
               catch (Exception e)
               {
                  throw new CCX509InvalidKeyContainerException(
                           "Помилка у форматі довіреного сертифіката: "
                                    + e.getLocalizedMessage(), e);
               }
            }// if(tag == 2)
            else
            {
               // Any tag other than 1 or 2 stops parsing, because the layout and length of an
               // unknown entry cannot be known.
               throw new CCX509InvalidKeyContainerException(
                        "Непідтримуваний тип запису у ключовому контейнері: " + tag);
            }
         }// for(int i = 0; i < count; i++)
         if (md != null)
         {
            // digest() must be taken before the stored digest is read. It resets md, so the stored
            // bytes that readFully then pushes through the stream do not affect the comparison.
            byte[] computed = md.digest();
            // The stored digest is read at the computed length, which is 20 bytes for SHA-1.
            byte[] actual = new byte[computed.length];
            dis.readFully(actual);
            // A mismatch cannot tell a wrong password from damaged data, so one exception covers
            // both.
            if (!Arrays.equals(computed, actual))
            {
               if (DebugHelper.debugging())
               {
                  DebugHelper.println("JKS digest mismatch.");
                  DebugHelper.println("Supplied digest: " + DSTUUtils.toHex(actual));
                  DebugHelper.println("Computed digest: " + DSTUUtils.toHex(computed));
               }// if(DebugHelper.debugging()){}
               throw new CCX509InvalidPasswordException(
                        "Невірний пароль або порушено цілісність ключового контейнера.");
            }
         }
         return new JKSKeyStore(keys, trustedCertificates);
      }// !try1
      catch (IOException e)
      {
         // Every IOException ends up here, including EOFException from truncated data or a missing
         // trailing digest.
         throw new CCX509InvalidKeyContainerException(
                  "Помилка читання ключового контейнера або порушено його цілісність.", e);
      }
   }

   /**
    * Writes the same layout that getInstance reads, always as version 2: all key entries first,
    * then all trusted certificates, then the keyed digest when password is non-null.
    */
   public static void write(OutputStream os, char[] password,
                            Collection<ProtectedEntry>pentries,
                            Collection<CertificateEntry> trustedCertificates)
                                     throws NoSuchAlgorithmException, IOException
   {
      MessageDigest md = null;
      DataOutputStream dos;
      if (password != null)
      {
         md = getPreKeyedHash(password);
         dos = new DataOutputStream(new DigestOutputStream(os, md));
      }
      else
      {
         dos = new DataOutputStream(os);
      }

      dos.writeInt(MAGIC);
      dos.writeInt(VERSION_2);
      
      // The count written here is the sum of both collection sizes; for example, 2 keys and 3
      // certificates give 5. It must match the number of entries the loops below write.
      int totalEntryCount = pentries.size() + trustedCertificates.size();
      dos.writeInt(totalEntryCount);

      for (ProtectedEntry pentry : pentries)
      {
         // These tag values are the ones getInstance expects: 1 for a key entry and 2 for a
         // trusted certificate.
         dos.writeInt(1); // tag = private key entry
         dos.writeUTF(pentry.getAlias());
         dos.writeLong(pentry.getCreationDate().getTime());

         byte[] encoded = pentry.getEncryptedPrivateKeyInfo().getEncoded();

         dos.writeInt(encoded.length);
         dos.write(encoded);

         Collection<? extends CCX509Certificate> certs = pentry.getCertChain();
         dos.writeInt(certs.size());
         for (CCX509Certificate cert : certs)
         {
            // Because VERSION_2 was written, each certificate needs a type string before it. On
            // reading, getInstance accepts only "X.509", ignoring case.
            dos.writeUTF(cert.getType());
            encoded = cert.getDEREncoded();
            dos.writeInt(encoded.length);
            dos.write(encoded);
         }// for(CCX509Certificate cert: certs)
      } // pentries

      for (CertificateEntry certEntry : trustedCertificates)
      {
         dos.writeInt(2); // tag = trusted certificate entry
         dos.writeUTF(certEntry.getAlias());
         dos.writeLong(certEntry.getCreationDate().getTime());
         dos.writeUTF(certEntry.getCertType());

         byte[] encoded = certEntry.getCert().getDEREncoded();
         dos.writeInt(encoded.length);
         dos.write(encoded);
      } // certEntries

      // without a password no integrity digest is written
      if (md != null)
      {
         // The digest covers every byte written through dos above. It is appended last, where
         // getInstance reads it after the entries.
         byte[] digest = md.digest();
         dos.write(digest);
      }
      // Flushes through to os but leaves it open; closing it is up to the caller.
      dos.flush();
   }


}
