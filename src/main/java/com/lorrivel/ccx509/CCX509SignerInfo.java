/*
 * Declares what can be read from, and done with, one signer of a signed document: its signing
 * time, certificate, chain, timestamps and algorithm, verification, raising or lowering its
 * signature type or level, and embedding or removing certificates and timestamps. Verification and
 * type upgrade come in overloads that differ in how the signed content is given: as a stream, as a
 * digest function, or not at all. Failures are declared as separate CCX509 exception types, so a
 * caller can tell a format error from a certificate, OCSP or timestamp failure.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface CCX509SignerInfo {

    /**
     * Its only declared failure is a malformed signature.
     */
    public Date get_signing_time() throws CCX509InvalidSignatureFormatException;
    
    /**
     * Three failures are declared: the certificate cannot be loaded, it is not found, or the
     * signature format is invalid.
     */
    public CCX509CertificateInfo get_signing_certificate_info() throws CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException;
    
    /**
     * Gives the chain as a standard java.security.cert.CertPath rather than as a library type.
     */
    public CertPath getSignerCertPath() throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException;

    public Collection<? extends CCX509Timestamp> getSignatureTimestamps();
    
    /**
     * The single-value form sits beside the collection form and does not state which timestamp it
     * picks when several exist.
     */
    public CCX509Timestamp getContentTimestamp();
    
    public Collection<? extends CCX509Timestamp> getContentTimestamps();

    /**
     * The boolean result comes with CCX509InvalidSignatureException in the throws clause, so
     * callers must handle both a false return and that exception. IOException covers reading
     * signed_data_stream.
     */
    public boolean verify(SignatureVerifyOptions verifyOptions, InputStream signed_data_stream)
        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
        CCX509CertificateNotFoundException, CCX509TimeStampException, CCX509OCSPException, CCX509SignatureException, CCX509UnsupportedAlgorithmException,
        IOException, IllegalArgumentException, CCX509InvalidSignatureException;
    /**
	 * Перевірка підпису цифрового об'єкту під яким підписана
	 * <code>this</code> підписувачем.
	 * 
	 * <p>
	 * Методом передбачено необхідність отримання можливістю обчислювати
	 * дайджест для ділянки BLOB'у функцією дайджесту з параметрами, передбаченими при
	 * підписі.
	 * 
	 * @param verifyOptions
	 *            Обмеження параметрів перевірки підпису.
	 * @param digest_fn
	 *            Функція дайджесту для об'єкта для об'єкта, під яким
	 *            ініціюється підпис.
	 * 
	 * @return <code>true</code>, якщо перевірка підписувача пройшла успішно.
	 */
	public boolean verify(SignatureVerifyOptions verifyOptions,  MessageDigestFunction digest_fn)
		        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
		        CCX509CertificateNotFoundException, CCX509SignatureException, CCX509OCSPException, CCX509TimeStampException, CCX509UnsupportedAlgorithmException,
		        IOException, IllegalArgumentException, CCX509InvalidSignatureException;
    
    /**
     * Unlike the other verify overloads, it takes no content, declares no IOException and adds
     * IllegalStateException.
     */
    public boolean verify(SignatureVerifyOptions verifyOptions)
		        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
		        CCX509TimeStampException,
		        CCX509OCSPException, IllegalStateException, CCX509SignatureException, CCX509UnsupportedAlgorithmException,
		        IllegalArgumentException, CCX509InvalidSignatureException;
    
    public CertificateIdentifierInfo getCertIdInfo();
    
    public SignedDocumentSigType getSigType();
    
    /**
     * Like verify, the first three verifyAndUpgradeSigToType overloads take the content as a
     * stream, as a digest function or not at all. Each also takes quirks from
     * SignatureCreateOptions and the SignedDocumentSigType to reach.
     */
    public boolean verifyAndUpgradeSigToType(
            SignatureVerifyOptions verifyOptions,
            SignatureCreateOptions.Quirks quirks,
            InputStream signed_data_stream,
            SignedDocumentSigType targetType)
        		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException,
        		CCX509TimeStampException, IOException, IllegalArgumentException,
        		CCX509SignatureException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException;
    public boolean verifyAndUpgradeSigToType(
            SignatureVerifyOptions verifyOptions,
            SignatureCreateOptions.Quirks quirks,
            MessageDigestFunction digest_fn,
            SignedDocumentSigType targetType)
		        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException,
		        CCX509TimeStampException, IOException, IllegalArgumentException,
		        CCX509SignatureException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException;
    /**
     * As with verify, the content-free form is the only upgrade overload that declares
     * IllegalStateException.
     */
    public boolean verifyAndUpgradeSigToType(
            SignatureVerifyOptions verifyOptions,
            SignatureCreateOptions.Quirks quirks,
            SignedDocumentSigType targetType)
		        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException,
		        CCX509TimeStampException, IOException, IllegalArgumentException,
		        CCX509SignatureException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, IllegalStateException, CCX509InvalidSignatureException;

    /**
     * Verifies the signature and upgrades it to the target type, using the given upgrade options.
     */
    public boolean verifyAndUpgradeSigToType(
            MessageDigestFunction digest_fn,
            SignedDocumentSigType targetType,
            UpgradeSigToTypeOptions upgradeOptions)
		        throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException,
		        CCX509TimeStampException, CCX509SignatureException, IOException, IllegalArgumentException,
		        CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException;
	
    /**
     * Declares no exceptions, unlike the upgrade methods.
     */
    public void downgradeSignature(SignedDocumentSigType targetType);
    
    /**
     * The two flags choose the signing certificate and the rest of the chain independently.
     */
    public void embedCertificates(boolean embedSigningCert, boolean embedChain) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException;
    
    public boolean embedSignatureTimestamp() throws CCX509TimeStampException, CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException;

    public Collection<? extends CCX509Certificate> getEmbeddedCACertificates();
    /**
     * Mirrors the two flags of embedCertificates and returns a boolean, whereas embedding returns
     * nothing.
     */
    public boolean removeEmbeddedCertificates(boolean removeSigningCert, boolean removeChain);

    /**
     * The overload without arguments takes neither the encodeTest flag nor the CRL URL collection.
     */
    public SignatureLevel getSignatureLevel(boolean encodeTest, Collection<String> includedCrlURLs);
    public SignatureLevel getSignatureLevel();
    
    /**
     * Takes TSP request options and returns nothing, while baselineUpgradeSignatureLevel returns a
     * boolean.
     */
    public void addArchiveTimeStamp(TimestampRequestOptions timestampOptions)
        throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException,
        CCX509CertificateNotValidException,
        CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509TimeStampException;
    /**
     * 
     * @param timestampOptions TSP Request options for timestamp embedding for upgrade
     */
    public boolean baselineUpgradeSignatureLevel(
            SignatureLevel targetLevel,
            MessageDigestFunction digest_fn,
            TimestampRequestOptions timestampOptions)
		        throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
		        CCX509SignatureException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException,
		        CCX509InvalidSignatureException, IOException;
    /**
     * Pairs with baselineUpgradeSignatureLevel but needs no digest function or timestamp options
     * and declares no exceptions.
     */
    public void baselineDowngradeSignatureLevel(SignatureLevel targetLevel);
    
    /**
     * Returns a List, unlike the Collection of signature and content timestamps, so archive
     * timestamps come in a defined order.
     */
    public List<? extends CCX509Timestamp> getArchiveTimeStamps();

	public String getSignatureAlgOid();
	/**
	 * Only the name lookup declares CCX509UnsupportedAlgorithmException; the OID getter declares
	 * nothing.
	 */
	public String getSignatureAlgName() throws CCX509UnsupportedAlgorithmException;
}
