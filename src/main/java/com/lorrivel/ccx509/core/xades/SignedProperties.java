/*
 * Holds the XAdES SignedProperties element, which combines the signed signature properties with
 * the optional signed data object properties. unmarshal finds the element under a parent node and
 * hands it to each part's own unmarshal, while the three-argument constructor leaves the node null
 * so marshal can later build it from the parts.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignedProperties {

    /**
     * Null until marshal builds it, unless the instance came from unmarshal or was given an
     * element.
     */
    private Element thisNode;

    private final String id;

    private final SignedSignatureProperties signedSignatureProperties;

    private final SignedDataObjectProperties signedDataObjectProperties;

    /**
     * Returns null rather than throwing when the parent has no SignedProperties child; a missing
     * Id attribute yields an empty string from DOM getAttribute.
     */
    public static SignedProperties unmarshal(final Element parentNode) throws CCX509InvalidSignatureFormatException {
        final Element signedPropertiesNode = MyXMLUtils.getChildWithLocalNameNSUri(parentNode, "http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
        if (null == signedPropertiesNode) {
            return null;
        }
        final String id = signedPropertiesNode.getAttribute("Id");
        // Throws if SignedSignatureProperties or its SigningCertificateV2 is missing, so a parsed
        // instance always has this part.
        final SignedSignatureProperties signedSignatureProperties = SignedSignatureProperties.unmarshal(signedPropertiesNode);
        final SignedDataObjectProperties signedDataObjectProperties = SignedDataObjectProperties.unmarshal(signedPropertiesNode);
        return new SignedProperties(signedPropertiesNode, id, signedSignatureProperties, signedDataObjectProperties);
    }

    public SignedProperties(
            final Element signedPropertiesNode, final String id,
            final SignedSignatureProperties signedSignatureProperties,
            final SignedDataObjectProperties signedDataObjectProperties
    ) {
        this.thisNode = signedPropertiesNode;
        this.id = id;
        this.signedSignatureProperties = signedSignatureProperties;
        this.signedDataObjectProperties = signedDataObjectProperties;
    }

    public SignedProperties(
            final String id,
            final SignedSignatureProperties signedSignatureProperties,
            final SignedDataObjectProperties signedDataObjectProperties
    ) {
        this(null, id, signedSignatureProperties, signedDataObjectProperties);
    }

    public String getId() {
        return id;
    }

    public SignedSignatureProperties getSignedSignatureProperties() {
        return signedSignatureProperties;
    }

    @SuppressWarnings("unused")
    public SignedDataObjectProperties getSignedDataObjectProperties() {
        return signedDataObjectProperties;
    }

    public Element getNode() {
        return thisNode;
    }

    @Override
    public String toString() {
        // Only the Id and the signature properties are shown; the data object properties are left
        // out.
        String s = String.format("{ Id=%s, signedSignatureProperties=%s }", id, signedSignatureProperties);
        return s;
    }

    /**
     * Returns true only when this call creates a non-empty element; it returns false if an element
     * already exists, if there are no signature properties, or if the new element ends up empty.
     */
    public boolean marshal(final Document doc) {
        final boolean wasCreated = null == thisNode;
        if (null == signedSignatureProperties) return false;
        if (wasCreated) {
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SignedProperties");
            // Id is written only when non-null, so an empty string still produces an empty Id
            // attribute.
            if (null != id) {
                thisNode.setAttribute("Id", id);
            }
            signedSignatureProperties.marshal(doc);
            if (signedSignatureProperties.getNode() != null) {
                thisNode.appendChild(signedSignatureProperties.getNode());
            }
            if (null != signedDataObjectProperties) {
                signedDataObjectProperties.marshal(doc);
                if (signedDataObjectProperties.getNode() != null) {
                    thisNode.appendChild(signedDataObjectProperties.getNode());
                }
            }
            // an element without any children is not kept
            if (null == thisNode.getFirstChild()) {
                // Resetting to null lets a later call try to build the element again.
                thisNode = null;
                return false;
            }
        }
        return wasCreated;
    }

}
