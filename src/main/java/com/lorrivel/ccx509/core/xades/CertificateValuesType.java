/*
 * Models a XAdES CertificateValues element: an insertion-ordered set of certificates, each stored
 * as base64 DER text in an EncapsulatedX509Certificate child. Parsing skips children with empty
 * text and logs and skips those that fail to decode. marshal builds the element once from the set,
 * and addCertificateValues then keeps the set and an existing element in step.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CertificateValuesType {

    /**
     * Children are looked up by the prefixed name. Entries with empty text are ignored, and
     * decoding or parsing errors are only logged, so the set can hold fewer certificates than
     * there are child elements. Certificates equal to one already added are collapsed by the set.
     */
    public static CertificateValuesType unmarshalFromNode(Element thisNode) {
        LinkedHashSet<CCX509Certificate> certList = new LinkedHashSet<>();
        List<Element> certNodesList = MyXMLUtils.getChildsWithFullName(thisNode, "xades:EncapsulatedX509Certificate");
        for(Element encapCertNode : certNodesList) {
            String base64Cert = encapCertNode.getTextContent();
            if (! base64Cert.isEmpty()) {
                try {
                    byte[] certBytes = Base64.getDecoder().decode(base64Cert);
                    CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
                    certList.add(cert);
                } catch (IllegalArgumentException | CertificateParsingException e) {
                    DebugHelper.println("CertificateValuesType: error parsing certificate: " + e.getLocalizedMessage());
                }
            }
        }
        return new CertificateValuesType(thisNode, certList);
    }

    /**
     * Returns null when the parent has no CertificateValues child.
     */
    public static CertificateValuesType unmarshal(Element parentNode) {
        LinkedHashSet<CCX509Certificate> certList = new LinkedHashSet<>();

        Element thisNode = MyXMLUtils.getChildWithFullName(parentNode, "xades:CertificateValues");
        if (null == thisNode) {
            return null;
        }
        return unmarshalFromNode(thisNode);
    }

    private CertificateValuesType(Element thisNode, Collection<? extends CCX509Certificate> certValues) {
        this.thisNode = thisNode;
        // The certificates are copied into a new set, so later changes to the caller's collection
        // do not affect this object.
        this.certValues = new LinkedHashSet<>(certValues);
    }

    public CertificateValuesType(Collection<? extends CCX509Certificate> certValues) {
        this(null, certValues);
    }

    public Element getNode() {
        return this.thisNode;
    }

    public Set<? extends CCX509Certificate> getCertValues() {
        // Read-only view of the live set.
        return Collections.unmodifiableSet(this.certValues);
    }

    public boolean marshal(Document doc) {
        boolean wasCreated = null == this.thisNode;
        // An empty set creates no element and returns false, even when thisNode is null. getNode
        // then stays null.
        if (this.certValues.isEmpty()) {
            // Объект не создавался.
            return false;
        }
        if (wasCreated) {
            if (! this.certValues.isEmpty()) {
                this.thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:CertificateValues");
                for (CCX509Certificate cert : this.certValues) {
                    String certBase64 = Base64.getEncoder().encodeToString(cert.getDEREncoded());
                    Element encapCert = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:EncapsulatedX509Certificate");
                    encapCert.setTextContent(certBase64);
                    this.thisNode.appendChild(encapCert);
                }
            }
        }

        return wasCreated;
    }

    /**
     * Only certificates not already in the set are added. When the element already exists, each
     * new certificate is also appended to it as a child in the same owner document. Before
     * marshal, only the set changes, and marshal later writes every certificate.
     */
    public void addCertificateValues(Collection<? extends CCX509Certificate> certsToAdd) {
        ArrayList<CCX509Certificate> newCertList = new ArrayList<>();
        for (CCX509Certificate cert : certsToAdd) {
            if (! this.certValues.contains(cert)) {
                this.certValues.add(cert);
                newCertList.add(cert);
                // Обновляем DOM.
                if (null != this.thisNode) {
                    Document doc = this.thisNode.getOwnerDocument();
                    String certBase64 = Base64.getEncoder().encodeToString(cert.getDEREncoded());
                    Element encapCert = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:EncapsulatedX509Certificate");
                    encapCert.setTextContent(certBase64);
                    this.thisNode.appendChild(encapCert);
                }
            }
        }
    }

    private Element thisNode;
    private final LinkedHashSet<CCX509Certificate> certValues;
}
