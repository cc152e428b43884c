/*
 * Models the XAdES SigningCertificateV2 list of certificate identifiers, which comes from one of
 * two sources. Either it is parsed from a child of a parent element, or it is built from
 * certificates by computing an ESSCertIDv2 for each one. thisNode records whether the XML element
 * exists. Parsed objects already have it, and built objects get it on the first successful
 * marshal, which then appends one child per entry. The first list entry is treated as the signer's
 * certificate, so list order is significant throughout.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Дані про сертифікат, наприклад {@code http://uri.etsi.org/01903/v1.3.2#}Cert,  
 */
public class SigningCertificateV2 {
    
    /**
     * Null until the element is parsed or marshalled; marshal treats null as the sign that the
     * element still has to be built.
     */
    private Element thisNode;
    
    // Ідентифікатори сертифікатів
    private final ArrayList<CertIDTypeV2> certList;
    
    /**
     * Розумаршалізація елементу SigningCertificateV2, який вміщує зазначений параметр parentNode
     * @param parentNode
     * @return
     * @throws CCX509InvalidSignatureFormatException 
     */
    public static SigningCertificateV2 unmarshal(Element parentNode) throws CCX509InvalidSignatureFormatException {
        String NS_XADES = "http://uri.etsi.org/01903/v1.3.2#";
        
        // This element is found by a different helper than the Cert children, which are matched by
        // namespace URI and local name.
        Element scv2Node = MyXMLUtils.getChildWithName(parentNode, "SigningCertificateV2");
        if (null == scv2Node) {
            // не обов'язковий елемент. Помилку не видаємо
            return null;
        }
        
        ArrayList<CertIDTypeV2> certList = new ArrayList<>();
        List<Element> certNodes = MyXMLUtils.getChildsWithLocalNameNSUri(scv2Node, NS_XADES, "Cert");
        // Each Cert child becomes one entry, in the order the helper returns them; getSignerCertID
        // later takes the first.
        for (Element certNode : certNodes) {
            CertIDTypeV2 certId = CertIDTypeV2.unmarshal(certNode);
            
            certList.add(certId);
        }
        
        // A SigningCertificateV2 element that is present but empty is a format error, whereas a
        // missing one returned null above.
        if (certList.isEmpty()) {
            throw new CCX509InvalidSignatureFormatException("Відсутня інформація про сертифікати в SigningCertificateV2.");
        }
        
        return new SigningCertificateV2(scv2Node, certList);
    }
    
    /**
     * Безпосередній створювач за списком сертифікатів
     * @param certList
     */
    public SigningCertificateV2(Element thisNode, Collection<CertIDTypeV2> certList) {
        this.thisNode = thisNode;
        // The collection is copied into a new ArrayList, so later changes to the caller's
        // collection do not reach this object.
        this.certList = new ArrayList<>(certList);
    }
    
    /**
     * Безпосередній створювач за списком сертифікатів
     * @param certList
     */
    public SigningCertificateV2(Collection<CertIDTypeV2> certList) {
        this(null, certList);
    }
    
    /**
     * Створює об'єкт за списком сертифікатів
     * @param cryptoConfig
     * @param sigOptions
     * @param certList
     * @return
     * @throws CCX509UnsupportedAlgorithmException 
     */
    public static SigningCertificateV2 getInstance(CryptoConfig cryptoConfig, XAdESSignatureCreateOptions sigOptions, Collection<? extends CCX509Certificate> certList) 
            throws CCX509UnsupportedAlgorithmException {
        
        ArrayList<CertIDTypeV2> certIdList = new ArrayList<>();
        
        AlgorithmIdentifier digestAlgId;
        // A digest OID string from the options overrides the crypto configuration for every
        // certificate, and its parameters are encoded as an explicit NULL.
        if (sigOptions.getDigestAlgorithm() != null) {
            // Заданий вказаний алгоритм 
            ASN1ObjectIdentifier digestAlgOid = new ASN1ObjectIdentifier(sigOptions.getDigestAlgorithm());
            digestAlgId = new AlgorithmIdentifier(digestAlgOid, DERNull.INSTANCE);
        } else {
            digestAlgId = null;
        }
        
        // One identifier per certificate, keeping input order, so the first certificate passed in
        // becomes the signer entry.
        for (CCX509Certificate cert : certList) {
            ESSCertIDv2 essCertId;
            if (digestAlgId == null) {
                essCertId = cert.get_ESSCertIDv2(cryptoConfig);
            } else {
                essCertId = cert.get_ESSCertIDv2(digestAlgId);
            }
            
            CertIDTypeV2 certId = new CertIDTypeV2(essCertId);
            certIdList.add(certId);
        }
        
        
        // Built without a node, so the first marshal call creates the XML.
        return new SigningCertificateV2(certIdList);
    }
    
    /**
     * Повертає вказівник на елемент XML або null у разі, якщо відсутній
     * @return 
     */
    public Element getNode() {
        return thisNode;
    }
    
    /**
     * Повертає список сертифікатів
     * @return 
     */
    public List<? extends CertIDTypeV2> getCertList() {
        return Collections.unmodifiableList(certList);
    }
    
    /**
     * Повертає сертифікат підписувача
     * @return 
     */
    public CertIDTypeV2 getSignerCertID() {
        // Requires a non-empty list. unmarshal guarantees this, but the public constructors accept
        // an empty collection, and then get(0) throws IndexOutOfBoundsException.
        return certList.get(0);
    }
    
    /**
     * Записує до XML структуру даних
     * @param doc
     * @return {@code true}, якщо структуру створено; {@code false}, якщо структура вже існує
     */
    public boolean marshal(final Document doc) {
        // Marshalling runs at most once: an existing node, parsed or built earlier, is left
        // untouched and false is returned.
        boolean wasCreated = null == thisNode;
        if (wasCreated) {
            
            if (certList.isEmpty()) {
                return false;
            }
            
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SigningCertificateV2");
            
            // Each entry marshals itself; an entry that yields no node is skipped rather than
            // failing the whole element.
            for (CertIDTypeV2 certId : certList) {
                certId.marshal(doc);
                if (certId.getNode() != null) {
                    thisNode.appendChild(certId.getNode());
                }
            }
            
            // If no entry produced a child, the empty element is dropped and thisNode reset to
            // null, so the result is false and a later call can try again.
            if (null == thisNode.getFirstChild()) {
                thisNode = null;
                return false;
            }
            
        }
        
        return wasCreated;
    }
}
