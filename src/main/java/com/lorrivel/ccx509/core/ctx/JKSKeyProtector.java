package com.lorrivel.ccx509.core.ctx;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;

/**
 * Recovers private keys protected in a JKS key store by the JKS key protection algorithm
 * (OID 1.3.6.1.4.1.42.2.17.1.1): encrypted data is salt (20 bytes), key bytes xor-ed with a SHA-1
 * key stream, and a SHA-1 check value (20 bytes) over password and plain key bytes.
 */
public class JKSKeyProtector
{
   public static final String KEY_PROTECTOR_OID = "1.3.6.1.4.1.42.2.17.1.1";

   private static final int SALT_LEN = 20;

   private static final int DIGEST_LEN = 20;

   /**
    * Password chars as two big-endian bytes each, as in the key store integrity digest.
    */
   private final byte[] passwdBytes;

   public JKSKeyProtector(char[] password)
   {
      // Each char becomes two big-endian bytes: 'A' (0x0041) gives 00 41.
      passwdBytes = new byte[password.length * 2];
      for (int i = 0, j = 0; i < password.length; i++)
      {
         passwdBytes[j++] = (byte) (password[i] >> 8);
         passwdBytes[j++] = (byte) password[i];
      }
   }

   /**
    * @return the plain (PKCS#8) key bytes
    * @throws UnrecoverableKeyException wrong algorithm, damaged data or wrong password
    */
   public byte[] recoverKeyBytes(EncryptedPrivateKeyInfo epki)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
   {
      String algOid = epki.getEncryptionAlgorithm().getAlgorithm().getId();
      if (!KEY_PROTECTOR_OID.equals(algOid))
         throw new UnrecoverableKeyException("Unsupported key protection algorithm: " + algOid);

      byte[] protectedKey = epki.getEncryptedData();
      // Layout is salt, encrypted key, check value; 40 bytes give an empty key, and fewer are
      // rejected.
      int encrKeyLen = protectedKey.length - SALT_LEN - DIGEST_LEN;
      if (encrKeyLen < 0)
         throw new UnrecoverableKeyException("Protected key is too short.");

      MessageDigest md = MessageDigest.getInstance("SHA");

      // The salt seeds the key stream; each round's digest is the next round's input.
      byte[] digest = Arrays.copyOfRange(protectedKey, 0, SALT_LEN);
      byte[] plainKey = new byte[encrKeyLen];
      // Key stream: D1 = SHA-1(password || salt), Dk = SHA-1(password || Dk-1); 20 bytes per
      // round, the last round cut short.
      for (int offset = 0; offset < encrKeyLen; offset += DIGEST_LEN)
      {
         md.update(passwdBytes);
         md.update(digest);
         digest = md.digest();
         int n = Math.min(DIGEST_LEN, encrKeyLen - offset);
         for (int i = 0; i < n; i++)
            plainKey[offset + i] = (byte) (protectedKey[SALT_LEN + offset + i] ^ digest[i]);
      }

      // The check value covers the password and the recovered key, so a wrong password is detected
      // only here.
      md.update(passwdBytes);
      md.update(plainKey);
      digest = md.digest();
      byte[] checkValue = Arrays.copyOfRange(protectedKey, SALT_LEN + encrKeyLen, protectedKey.length);
      // isEqual also returns false when the lengths differ.
      if (!MessageDigest.isEqual(digest, checkValue))
         throw new UnrecoverableKeyException("Cannot recover key");

      return plainKey;
   }
}
