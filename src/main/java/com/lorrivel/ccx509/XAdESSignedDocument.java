package com.lorrivel.ccx509;

import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Особистий підпис XAdES.
 */
public interface XAdESSignedDocument {

    /**
     * Ітератор підписів у документі
     *
     * @return список підписів
     */
    Collection<? extends XAdESSignature> getSignatures();

    /**
     * Отримання Document для збереження
     *
     * @return Document
     */
    Document getDocument();

    /**
     * Створення підпису, вкладеного в елемент документа
     *
     * @param element підписуваний елемент
     * @param sigOptions параметри підпису
     * @return створений підпис
     */
    XAdESSignature signEnveloped(Element element, XAdESSignatureCreateOptions sigOptions)
            throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509NoActiveKeyException,
            CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509CertificateNotValidException,
            CCX509OCSPException, IllegalArgumentException, CCX509TimeStampException;
}
