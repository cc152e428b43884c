/*
 * Holds one signing-certificate reference that pairs a certificate digest with issuer-and-serial
 * data. It is either parsed from the XAdES Cert child of a given element or built directly from
 * the two parts. Parsing requires Cert, CertDigest and IssuerSerial, and reports any that is
 * absent as a signature-format exception.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;

import org.w3c.dom.Element;

/**
 * Дані про сертифікат, наприклад {@code http://uri.etsi.org/01903/v1.3.2#}Cert,  
 * та про засвідчуючий сертифікат, наприклад {@code http://uri.etsi.org/01903/v1.3.2#}IssuerSerial
 * 
 */
public class SigningCertificate {
    
    // Дайджест сертифікату
    private final CertDigest certDigest;
    // Видавець сертифікату
    private final XmlX509IssuerSerial issuerSerial;

    /**
     * Розумаршалізація структури {@code http://uri.etsi.org/01903/v1.3.2#}Cert
     * @param signingCertificateNode
     * @return
     * @throws CCX509InvalidSignatureFormatException 
     */
    private static SigningCertificate unmarshal(Element signingCertificateNode) throws CCX509InvalidSignatureFormatException {
        String NS_XADES = "http://uri.etsi.org/01903/v1.3.2#";
        
        // Cert is matched by namespace URI and local name, so any prefix bound to that namespace
        // is accepted.
        Element certNode = MyXMLUtils.getChildWithLocalNameNSUri(signingCertificateNode, NS_XADES, "Cert");
        if (null == certNode) {
            throw new CCX509InvalidSignatureFormatException("SigningCertificate: відсутній параметр Cert.");
        }
        
        CertDigest certDigest = null;
        // CertDigest is read from inside the Cert element, not from the outer node.
        certDigest = CertDigest.unmarshal(certNode);
        if (null == certDigest) {
            throw new CCX509InvalidSignatureFormatException("SigningCertificate: відсутній параметр CertDigest.");
        }
        
        // Any exception raised inside this block is rewrapped as a format exception, with its
        // message appended and the exception kept as cause.
        try {
            XmlX509IssuerSerial issuerSerial = XmlX509IssuerSerial.unmarshal(certNode);
            if (null == issuerSerial) {
                throw new CCX509InvalidSignatureFormatException("SigningCertificate: відсутній параметр IssuerSerial.");
            }
            
            return new SigningCertificate(certDigest, issuerSerial);
            
        } catch (Exception e) {
            throw new CCX509InvalidSignatureFormatException(
                    "Помилка у форматі X509SerialNumber в структурі SigningCertificate: " + e.getLocalizedMessage(), e);
        }
        
    }

    /**
     * The constructor stores both parts as given, with no null checks, so direct callers must
     * supply them.
     */
    public SigningCertificate(CertDigest certDigest, XmlX509IssuerSerial issuerSerial) {
        this.certDigest = certDigest;
        this.issuerSerial = issuerSerial;
    }

    public CertDigest getCertDigest() {
        return certDigest;
    }

    public XmlX509IssuerSerial getIssuerSerial() {
        return issuerSerial;
    }
    
}
