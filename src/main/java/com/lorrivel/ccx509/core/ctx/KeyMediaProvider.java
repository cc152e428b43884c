/*
 * Declares the full set of operations a key media back end offers, combining the certificate
 * store, key media management and AutoCloseable, so callers can use it in try-with-resources. It
 * covers setting up signing and verification, generating keys, handling certificates,
 * certification requests and private keys, choosing the active key, changing the password, and
 * flushing changes. KeyMediaBase forwards added certificates to it through addCertificate.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyMediaManagement;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface KeyMediaProvider
         extends ICertStore, KeyMediaManagement, AutoCloseable
{
   /**
    * Each flag is a separate bit (READ_ONLY 1, DUMMY_CONTAINER 2, ACTIVE_MEDIA 4), so all three
    * fit in one int mask.
    */
   public static final int DUMMY_CONTAINER = 0x02;

   public static final int READ_ONLY = 0x01;

   public static final int ACTIVE_MEDIA = 0x04;


   @Override
   Set<? extends KeyMediaProviderFeature> getFeatures();

   KeyMediaProviderInfo get_info();


   /**
    * There are three ways to choose the signing key: by explicit identifier, the currently active
    * key, or the next key. Each can fail with CCX509NoActiveKeyException.
    */
   SignatureProvider initSign(ASN1ObjectIdentifier algorithm, KeyIdentifier keyId)
            throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException;
   
   SignatureProvider initSignActiveKey(ASN1ObjectIdentifier algorithm)
            throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException;

   SignatureProvider initSignNextKey(ASN1ObjectIdentifier algorithm)
            throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException;

   /**
    * Verification is set up either from a public key plus its identifier or from a certificate;
    * only the first declares the general CCX509Exception.
    */
   SignatureProvider initVerify(ASN1ObjectIdentifier algorithm, PublicKey publicKey,
            KeyIdentifier keyId)
            throws CCX509Exception;

   SignatureProvider initVerify(ASN1ObjectIdentifier algorithm, CCX509Certificate CertificateInfo)
            throws CCX509UnsupportedAlgorithmException;

   
   
   
   /**
    * Declares CCX509ActionNotAllowedException as well as container errors.
    */
   void changePassword(String oldPassword, String newPassword)
            throws CCX509KeyContainerException, CCX509ActionNotAllowedException;

   PublicKeyWithKeyId
            generateAsymKey(AsymKeyGenerationParameters parameters)
                     throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException,
                     CCX509KeyGenerationException;


   CCX509Certificate getCertificate(KeyIdentifier keyId);

   Collection<CCX509Certificate> getCertificateList();

   CCX509Certificate getMediaCertificate(KeyIdentifier keyId);
   
   /**
    * The boolean result is ignored by KeyMediaBase.addCertificate.
    */
   boolean addCertificate(CCX509Certificate certInfo, boolean addPermanently)
            throws CCX509KeyContainerException;
   
   void removeCertificate(KeyIdentifier keyId)
            throws CCX509KeyContainerException;



   @Override
   void removePrivateKey(KeyIdentifier keyId) throws CCX509KeyContainerException;


   CertificateRequestContainer getCertificationRequest(KeyType keyType);

   @Override
   Collection<CertificateRequestContainer> getCertificationRequests();

   @Override
   void removeCertificationRequest(KeyIdentifier keyId, boolean permanently)
            throws CCX509KeyContainerException;

   void addCertificationRequest(CertificateRequestContainer req)
            throws CCX509Exception;

   boolean activateKey(CCX509Certificate certInfo) throws CCX509Exception;


   @Override
   KeyIdentifier getActiveKeyId(KeyType keyType);

   @Override
   Collection<KeyIdentifier> getPendingKeyIds();


   @Override
   Set<KeyIdentifier> getPrivateKeyIds();


   PrivateKeyWithId getPrivateKey(KeyIdentifier kid);

   PublicKey getPublicKey(KeyIdentifier kid);



   /**
    * Redeclared from an extended interface so that it throws CCX509KeyContainerException.
    */
   @Override
   void flush(boolean ownedOnly) throws CCX509KeyContainerException;



   Set<TrustAnchor> getTrustAnchors();


   /**
    * Takes no exception list, unlike activateKey, which takes a certificate and may throw
    * CCX509Exception.
    */
   void selectKey(KeyType keyType, KeyIdentifier id);


   CryptoConfig getCryptoConfig();

}
