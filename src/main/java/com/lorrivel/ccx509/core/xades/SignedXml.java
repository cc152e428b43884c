package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.XAdESSignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.xades.FileDataSource;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignedXml extends Xades implements XAdESSignedDocument {

    /**
     * Створює об'єкт для перевірки/доповнення підписів з файлу
     * @param x509Mgr
     * @param signedXmlFile
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     * @throws CCX509InvalidSignatureFormatException 
     */
    public static SignedXml getInstance(X509Manager x509Mgr, File signedXmlFile) 
            throws FileNotFoundException, IOException, CCX509InvalidSignatureFormatException {
        // The stream is closed when the constructor returns or throws, so the constructor must
        // have read everything it needs from it by then.
        try (InputStream is = new FileInputStream(signedXmlFile)) {
            return new SignedXml(x509Mgr, is, new SigNodeLocator.XadesDetached());
        }
    }
    
    /**
     * Створює об'єкт для перевірки/доповнення підписів з потоку
     * @param x509Mgr
     * @param is
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     * @throws CCX509InvalidSignatureFormatException 
     */
    public static SignedXml getInstance(X509Manager x509Mgr, InputStream is) 
            throws FileNotFoundException, IOException, CCX509InvalidSignatureFormatException {
            // Unlike the File overload, this does not close the stream; the caller keeps ownership
            // of it.
            return new SignedXml(x509Mgr, is, new SigNodeLocator.XadesDetached());
    }
    
    /**
     * Створює об'єкт для перевірки/доповнення підписів з Element
     * @param x509Mgr контроллер сертифікатів
     * @param signedNode 
     * @return обєкт підписаного документу
     * @throws CCX509InvalidSignatureFormatException 
     */
    public static SignedXml getInstance(X509Manager x509Mgr, Element signedNode) 
            throws CCX509InvalidSignatureFormatException {
            // No SigNodeLocator is passed here, so signatures are found relative to the given
            // element rather than by searching a parsed document.
            return new SignedXml(x509Mgr, signedNode);
    }
    
    /**
     * Створює новий підпис XAdES-detached
     * @param x509Mgr
     * @param fileDataSource
     * @param tbsFiles
     * @param sigOptions
     * @param os
     * @throws CCX509CertificateNotFoundException
     * @throws CCX509CertificateLoadException
     * @throws CCX509NoActiveKeyException
     * @throws CCX509UnsupportedAlgorithmException
     * @throws CCX509SignatureException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509OCSPException
     * @throws IllegalArgumentException
     * @throws CCX509TimeStampException
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public static void createNewXadesDetached(final X509Manager x509Mgr, final FileDataSource fileDataSource, 
                final Set<String> tbsFiles,  final XAdESSignatureCreateOptions sigOptions, final OutputStream os) 
            throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509NoActiveKeyException, 
                CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509CertificateNotValidException, 
                CCX509OCSPException, IllegalArgumentException, CCX509TimeStampException, FileNotFoundException, IOException {
        
        // The signature is built in a fresh, empty document that ends up holding only the detached
        // signature, never the signed files themselves.
        Document doc = MyXMLUtils.createXml();
        
        SignedXml signedXml;
        try {
            signedXml = new SignedXml(x509Mgr, doc, new SigNodeLocator.XadesDetached());
        } catch (CCX509InvalidSignatureFormatException e) {
            // The document was created just above, so a format error here is a failure of signing
            // and is rethrown as a signature exception.
            throw new CCX509SignatureException(e);
        }
        SignableData signableData = new SignableData.Files(fileDataSource, tbsFiles);
        
        DSSignature sig = DSSignature.create(signedXml, doc, signableData, sigOptions);
        // The new signature is added to the list so that the document written below holds exactly
        // this one signature.
        signedXml.signatureList.add(sig);
        
        // Nothing is written to os if any earlier step throws, so a failed signing leaves the
        // output stream untouched.
        MyXMLUtils.writeXml(signedXml.getDocument(), os);
        
    }
    
    /**
     * Створює об'єкт на основі документу з підписами
     * @param x509Mgr
     * @param is
     * @param sigNodeLocator 
     */
    private SignedXml(final X509Manager x509Mgr, final InputStream is, final SigNodeLocator sigNodeLocator)
            throws CCX509InvalidSignatureFormatException, IOException {
        
        super(x509Mgr, is, sigNodeLocator);
        
    }
    
    /**
     * Створює об'єкт на основі XML-документу
     * @param x509Mgr
     * @param doc
     * @param sigNodeLocator 
     */
    private SignedXml(final X509Manager x509Mgr, final Document doc, final SigNodeLocator sigNodeLocator) 
            throws CCX509InvalidSignatureFormatException {
        super(x509Mgr, doc, sigNodeLocator);
    }
    
    /**
     * Створює об'єкт на основі елементу з підписами
     * @param x509Mgr
     * @param signedNode 
     */
    private SignedXml(final X509Manager x509Mgr, final Element signedNode) throws CCX509InvalidSignatureFormatException {
        super(x509Mgr, signedNode);
    }
    
    @Override
    public DSSignature signEnveloped(final Element element, final XAdESSignatureCreateOptions sigOptions) 
            throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509NoActiveKeyException, 
                CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509CertificateNotValidException, 
                CCX509OCSPException, IllegalArgumentException, CCX509TimeStampException {
        // Passing null as the signable data makes the signature cover the given element instead of
        // external files; the new signature is returned and not added to signatureList here.
        DSSignature sig =  DSSignature.create(this, element, null, sigOptions);
        
        return sig;
    }
    
}
