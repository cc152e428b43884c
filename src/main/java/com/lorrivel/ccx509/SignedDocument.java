/*
 * Declares the operations on a signed document: managing its encapsulated content and listing,
 * removing and importing signers. It also covers signing, verifying a signer by index or by signer
 * info, embedding certificates for a signer, and producing the encoded form. Signers are addressed
 * both by integer index and by CCX509SignerInfo. Several sign and verify_signature overloads take
 * an InputStream of content data.
 */
package com.lorrivel.ccx509;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

public interface SignedDocument 
{
    void encapsulateContentData(byte[] contentData);

    byte[] detachContentData();

    void enable_relaxed_attribute_checking(boolean enable);

    int get_signers_count();

    CCX509SignerInfo get_signer_info(int idx);

    Iterator<CCX509SignerInfo> get_signers();

    byte[] get_content_data();

    String get_encap_content_type();

    void remove_signer(int idx);

    /**
     * This overload declares neither CCX509NoActiveKeyException nor CCX509TimeStampException.
     * Every other sign overload declares the first, and only the two that pair
     * SignatureCreateOptions with a stream or digest function declare the second.
     */
    boolean sign(InputStream contentDataInputStream, boolean detached) 
        throws CCX509Exception, CCX509CertificateNotValidException, 
        CCX509CertificateLoadException, IOException;

    boolean sign(InputStream contentDataInputStream, SignatureCreateOptions scOptions)
        throws CCX509Exception, CCX509CertificateNotValidException, 
        CCX509CertificateLoadException, CCX509NoActiveKeyException, CCX509TimeStampException, 
        IOException;

    boolean sign(MessageDigestFunction digestFunction, SignatureCreateOptions scOptions) 
        throws CCX509Exception, CCX509CertificateNotValidException, 
        CCX509CertificateLoadException, CCX509NoActiveKeyException, CCX509TimeStampException, 
        IOException;

    boolean sign(boolean detached) 
        throws CCX509Exception, CCX509CertificateNotValidException, CCX509NoActiveKeyException,
        CCX509CertificateLoadException;

    boolean sign(SignatureCreateOptions scOptions) 
        throws CCX509Exception, CCX509CertificateNotValidException, 
        CCX509CertificateLoadException, CCX509NoActiveKeyException;

    /**
     * Only the two verify_signature forms that take an InputStream declare IOException; the idx
     * and signer forms otherwise share the same exceptions.
     */
    boolean verify_signature(int idx, InputStream contentDataInputStream) 
        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
        CCX509CertificateNotValidException, CCX509Exception, IOException;

    boolean verify_signature(int idx) 
        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
        CCX509CertificateNotValidException, CCX509Exception;

    boolean verify_signature(CCX509SignerInfo signer) 
        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
        CCX509CertificateNotValidException, CCX509Exception;

    boolean verify_signature(CCX509SignerInfo signer, InputStream contentDataInputStream)
        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
        CCX509CertificateNotValidException, CCX509Exception, IOException;

    boolean embedCertificates(int idx, boolean deepCA, boolean includeEECert)
        throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, 
        CCX509Exception, IllegalArgumentException;

    boolean embedCertificates(CCX509SignerInfo signerInfo, boolean deepCA, boolean includeEECert)
        throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, 
        CCX509Exception, IllegalArgumentException;

    byte[] get_encoded();

    void close();

    Collection<? extends CCX509CertificateInfo> getEmbeddedSignerCertificates();

    boolean importSignerInfo(CCX509SignerInfo signerInfo);
}
