/*
 * Checks an ASiC-E container whose manifest is covered by a CMS signature. verify first checks the
 * signature file against the manifest bytes and then the digests of the referenced files through
 * the inherited verifyReferences, returning false as soon as either fails. getSignature parses the
 * same signature file and returns it for inspection. Both operations locate the signature through
 * the manifest's signature reference URI.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.asic.AsicECAdESSignature;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.utils.ZipInMemory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Реализация проверки целостности данных и предоставления доступа к данным ASiC-E контейнера, который
 * содержит <b>ЕОЦП</b>.
 * 
 * @see AsicECAdESSignature   
 */
public class AsicECAdESSignatureImpl extends AsicECAdESSealImpl implements AsicECAdESSignature {
    

    /**
     * 
     * @param zip           NOT NULL
     * @param manifest      NOT NULL
     */
    public AsicECAdESSignatureImpl(X509Manager x509Mgr, ZipInMemory zip, ASiCManifest manifest) {
        super(x509Mgr, zip, manifest);
    }
    
    /**
     * 
     * @param verifyOptions
     * @return
     * @throws IOException
     * @throws CCX509CertificateNotFoundException
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509Exception
     */
    public boolean verifyManifestSignature(SignatureVerifyOptions verifyOptions) 
            throws IOException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
        // Rejected up front so that a null options object fails before any entry is read.
        if(null == verifyOptions) {
            throw new NullPointerException("verifyOptions cannot be null.");
        }
        String sigFile = manifest.getSigReference().getUri();
        SignedDocument sdoc;
        // The signature entry is parsed, and the stream is closed once the SignedDocument is
        // built; a missing entry is reported as a format error.
        try (InputStream sigIs = zip.getInputStream(sigFile)) {
            sdoc = SignedDocumentImpl.open(x509Mgr, sigIs);
        } catch (FileNotFoundException e) {
            throw new CCX509InvalidSignatureFormatException(String.format("В контейнері не знайдено файл за посиланням '%s'.", sigFile), e);
        }
        try {
            Iterator<? extends CCX509SignerInfo> signers = sdoc.get_signers();
            // A signature with no signers counts as invalid rather than vacuously valid.
            if(! signers.hasNext()) {
                return false;
            }
            while(signers.hasNext()) {
                CCX509SignerInfo signer = signers.next();
                // Opens a fresh manifest stream for each signer, because every verify call
                // consumes its own input.
                try (InputStream is = getSealedData()) {
                    
                    boolean sigValid = signer.verify(verifyOptions, is);
                    if(sigValid) continue;
                    
                } 
                // Reached only when a signer fails, so every signer must verify for the method to
                // return true.
                return false;
            }
        }
        catch (FileNotFoundException e) {
            // A missing file reported while checking the signers is turned into a format error
            // naming it.
            throw new CCX509InvalidSignatureFormatException(String.format("В контейнері не знайдено файл: %s'.", e.getLocalizedMessage()), e);
        }
        
        return true;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean verify(SignatureVerifyOptions verifyOptions) 
            throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, IOException, CCX509Exception {
        // The manifest signature is checked before the file digests, so a bad signature skips the
        // digest work.
        boolean sigValid = verifyManifestSignature(verifyOptions);
        if(! sigValid) return false;
        
        sigValid = verifyReferences();
        if(! sigValid) return false;
        
        return true;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws CCX509InvalidSignatureFormatException
     */
    @Override
    public SignedDocument getSignature() throws CCX509InvalidSignatureFormatException {

        String sigFile = manifest.getSigReference().getUri();
        // Opens the signature entry through getFileData. A missing entry and any other read or
        // parse I/O failure are both turned into format errors naming the file.
        try (InputStream sigIs = getFileData(sigFile)) {
            SignedDocument sdoc = SignedDocumentImpl.open(x509Mgr, sigIs);
            return sdoc;
        }
        catch (FileNotFoundException e) {
            throw new CCX509InvalidSignatureFormatException(String.format("В контейнері не знайдено файл за посиланням '%s'.", sigFile), e);
        }
        catch (IOException e) {
            throw new CCX509InvalidSignatureFormatException(String.format("Помилка у форматі електронного підпису або помилка читання файла '%s'.", sigFile), e);
        }
    }
}
