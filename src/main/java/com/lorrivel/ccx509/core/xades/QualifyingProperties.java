package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES QualifyingProperties: the Target attribute (a reference to the ds:Signature), the
 * SignedProperties and the UnsignedProperties.
 */
public class QualifyingProperties {

    /**
     * Null for an object built in memory until marshal creates the node. It is set by unmarshal
     * for an object read from a document.
     */
    private Element thisNode;

    private final String target;

    private final SignedProperties signedProperties;

    /**
     * Not final, because the first time stamp added to a signature without unsigned properties
     * creates this object.
     */
    private UnsignedProperties unsignedProperties;

    /**
     * Розумаршалізація структури QualifyingProperties з вузла ds:Object.
     *
     * @param objectNode вузол ds:Object
     * @return об'єкт QualifyingProperties
     * @throws CCX509InvalidSignatureFormatException елемент відсутній або має невірний формат
     */
    public static QualifyingProperties unmarshal(final Element objectNode) throws CCX509InvalidSignatureFormatException {
        // Only the XAdES v1.3.2 namespace is looked up, so QualifyingProperties in any other
        // namespace count as absent.
        final Element qpNode = MyXMLUtils.getChildWithLocalNameNSUri(objectNode, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
        if (null == qpNode) {
            throw new CCX509InvalidSignatureFormatException("Відсутня структура QualifyingProperties у ds:Object.");
        }
        // Target is optional. A missing attribute gives null, and marshal then writes no Target.
        final String target = MyXMLUtils.getNodeAttributeString(qpNode, "Target");
        final SignedProperties signedProperties = SignedProperties.unmarshal(qpNode);
        final UnsignedProperties unsignedProperties = UnsignedProperties.unmarshal(qpNode);
        return new QualifyingProperties(qpNode, target, signedProperties, unsignedProperties);
    }

    public QualifyingProperties(final Element thisNode, final String target,
            final SignedProperties signedProperties, final UnsignedProperties unsignedProperties) {
        this.thisNode = thisNode;
        this.target = target;
        this.signedProperties = signedProperties;
        this.unsignedProperties = unsignedProperties;
    }

    public Element getNode() {
        return thisNode;
    }

    public String getTarget() {
        return target;
    }

    public SignedProperties getSignedProperties() {
        return signedProperties;
    }

    public UnsignedProperties getUnsignedProperties() {
        return unsignedProperties;
    }

    /**
     * Записує до XML структуру даних
     * @param doc
     * @return {@code true}, якщо структуру створено; {@code false}, якщо структура вже існує
     */
    public boolean marshal(final Document doc) {
        // An existing node means the structure was read from the document or already written. In
        // that case nothing is rebuilt, even if the signed properties changed since.
        final boolean wasCreated = null == thisNode;
        if (wasCreated) {
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:QualifyingProperties");
            if (null != target) {
                thisNode.setAttribute("Target", target);
            }
            // A child whose marshal leaves no node, for example properties that are still empty,
            // is left out.
            if (null != signedProperties) {
                signedProperties.marshal(doc);
                if (null != signedProperties.getNode()) {
                    thisNode.appendChild(signedProperties.getNode());
                }
            }
            if (null != unsignedProperties) {
                unsignedProperties.marshal(doc);
                if (null != unsignedProperties.getNode()) {
                    thisNode.appendChild(unsignedProperties.getNode());
                }
            }
        }
        return wasCreated;
    }

    /**
     * Додавання позначки SignatureTimeStamp; UnsignedProperties створюється за потреби.
     */
    public void addSignatureTimeStamp(final XAdESTimeStampType timeStamp) {
        if (null == unsignedProperties) {
            unsignedProperties = new UnsignedProperties();
        }
        unsignedProperties.addSignatureTimeStamp(timeStamp);
        appendUnsignedProperties();
    }

    /**
     * Додавання позначки ArchiveTimeStamp; UnsignedProperties створюється за потреби.
     */
    public void addArchiveTimeStamp(final XAdESTimeStampType timeStamp) {
        if (null == unsignedProperties) {
            unsignedProperties = new UnsignedProperties();
        }
        unsignedProperties.addArchiveTimeStamp(timeStamp);
        appendUnsignedProperties();
    }

    /**
     * UnsignedProperties not in the document yet (new, or left out while they were empty) of an
     * object already in the document are written at once; otherwise the next marshal writes them.
     */
    private void appendUnsignedProperties() {
        // Only UnsignedProperties without a node are marshalled and appended, so a node already in
        // the tree is never appended a second time.
        if (null != thisNode && null == unsignedProperties.getNode() && unsignedProperties.marshal(thisNode.getOwnerDocument())) {
            thisNode.appendChild(unsignedProperties.getNode());
        }
    }
}
