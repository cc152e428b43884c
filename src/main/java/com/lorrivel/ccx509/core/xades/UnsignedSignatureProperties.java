/*
 * Reads and writes the XAdES unsigned signature properties element, which holds signature time
 * stamps, certificate values, revocation values and archive time stamps, each in its own list.
 * unmarshal parses an existing element and keeps a reference to it. The public constructors
 * instead build an object with no element yet. marshal writes the lists into an element, reusing
 * the one already held or creating a new one. Once an element exists, the add and remove methods
 * keep the held element and the lists in step. Archive time stamps live in the v1.4.1 namespace
 * and everything else in v1.3.2.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnsignedSignatureProperties {

    /**
     * The DOM element behind this object. It is null for objects built by the public constructors
     * until marshal produces a non-empty element. When it is set, the add and remove methods edit
     * this tree directly.
     */
    private Element thisNode;
    private final List<XAdESTimeStampType> signatureTimeStamps;
    private List<CertificateValuesType> certificateValuesList;
    private List<RevocationValuesType> revocationValuesList;
    private final List<XAdESTimeStampType> archiveTimeStamps;

    /**
     * Returns null when the parent has no UnsignedSignatureProperties child in the v1.3.2
     * namespace, so callers must handle a missing element. Each child kind is parsed in document
     * order into its own list. Parse errors in either time stamp kind are wrapped in
     * CCX509InvalidSignatureFormatException naming that element, so the first bad time stamp
     * aborts the whole parse.
     */
    public static UnsignedSignatureProperties unmarshal(Element parentNode) throws CCX509InvalidSignatureFormatException {
        Element unsignedSignaturePropertiesNode = MyXMLUtils.getChildWithLocalNameNSUri(parentNode,
                "http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");

        if (null == unsignedSignaturePropertiesNode) {
            return null;
        }

        ArrayList<XAdESTimeStampType> signatureTimeStampList = new ArrayList<>();

        List<Element> signatureTimeStampNodes = MyXMLUtils.getChildsWithName(unsignedSignaturePropertiesNode,
                "SignatureTimeStamp");
        try {
            for (Element signatureTimeStampNode : signatureTimeStampNodes) {
                XAdESTimeStampType signatureTimeStamp =
                        XAdESTimeStampType.unmarshal(signatureTimeStampNode);
                signatureTimeStampList.add(signatureTimeStamp);
            }
        } catch (MarshalException | CCX509UnsupportedAlgorithmException e) {
            throw new CCX509InvalidSignatureFormatException("Помилка у форматі SignatureTimeStamp: " +
                    e.getLocalizedMessage(), e);
        }

        List<CertificateValuesType> certificateValuesList = new ArrayList<>();
        List<Element> certValuesNodes = MyXMLUtils.getChildsWithLocalNameNSUri(unsignedSignaturePropertiesNode,
                "http://uri.etsi.org/01903/v1.3.2#", "CertificateValues");
        for (Element element : certValuesNodes) {
            CertificateValuesType certificateValues = CertificateValuesType.unmarshalFromNode(element);
            certificateValuesList.add(certificateValues);
        }

        List<RevocationValuesType> revocationValuesList = new ArrayList<>();
        List<Element> revocationValuesNodes = MyXMLUtils.getChildsWithLocalNameNSUri(unsignedSignaturePropertiesNode,
                "http://uri.etsi.org/01903/v1.3.2#", "RevocationValues");
        for (Element element : revocationValuesNodes) {
            RevocationValuesType revocationValues = RevocationValuesType.unmarshalFromNode(element);
            revocationValuesList.add(revocationValues);
        }

        List<XAdESTimeStampType> archiveTimeStamps = new ArrayList<>();

        // Archive time stamps are looked up in the v1.4.1 namespace, not in v1.3.2 like the
        // properties above.
        List<Element> archiveTimeStampNodes = MyXMLUtils.getChildsWithLocalNameNSUri(unsignedSignaturePropertiesNode,
                "http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp");

        try {
            for (Element archiveTimeStampNode : archiveTimeStampNodes) {
                XAdESTimeStampType archiveTimeStamp =
                        XAdESTimeStampType.unmarshal(archiveTimeStampNode);
                archiveTimeStamps.add(archiveTimeStamp);
            }
        } catch (MarshalException | CCX509UnsupportedAlgorithmException e) {
            throw new CCX509InvalidSignatureFormatException("Помилка у форматі ArchiveTimeStamp: " +
                    e.getLocalizedMessage(), e);
        }

        // The parsed element is kept, so later add and remove calls edit that same tree rather
        // than a copy.
        return new UnsignedSignatureProperties(unsignedSignaturePropertiesNode,
                signatureTimeStampList, certificateValuesList, revocationValuesList,
                archiveTimeStamps);
    }

    /**
     * Copies each collection into a fresh ArrayList and turns null into an empty list. As a result
     * the four lists are never null, and later changes to the caller's collections do not reach
     * this object.
     */
    private UnsignedSignatureProperties(Element unsignedSignaturePropertiesNode,
                                        Collection<? extends XAdESTimeStampType> signatureTimeStampList,
                                        Collection<? extends CertificateValuesType> certificateValuesList,
                                        Collection<? extends RevocationValuesType> revocationValuesList,
                                        Collection<? extends XAdESTimeStampType> archiveTimeStamps) {
        this.thisNode = unsignedSignaturePropertiesNode;
        this.signatureTimeStamps = (signatureTimeStampList == null) ?
                new ArrayList<XAdESTimeStampType>() : new ArrayList<>(signatureTimeStampList);
        this.certificateValuesList = (certificateValuesList == null) ?
                new ArrayList<CertificateValuesType>() : new ArrayList<>(certificateValuesList);
        this.revocationValuesList = (revocationValuesList == null) ?
                new ArrayList<RevocationValuesType>() : new ArrayList<>(revocationValuesList);
        this.archiveTimeStamps = (archiveTimeStamps == null) ?
                new ArrayList<XAdESTimeStampType>() : new ArrayList<>(archiveTimeStamps);
    }

    /**
     * Builds a detached object with no element; nothing is written until marshal is called.
     */
    public UnsignedSignatureProperties(Collection<? extends XAdESTimeStampType> signatureTimeStampList,
                                       Collection<? extends CertificateValuesType> certificateValuesList,
                                       Collection<? extends RevocationValuesType> revocationValuesList,
                                       Collection<? extends XAdESTimeStampType> archiveTimeStamps) {
        this(null, signatureTimeStampList, certificateValuesList, revocationValuesList, archiveTimeStamps);
    }

    public UnsignedSignatureProperties() {
        this(null, null, null, null, null);
    }

    public Element getNode() {
        return thisNode;
    }

    /**
     * Returns a read-only view, so changes must go through the add, remove and replace methods,
     * which also update the DOM tree.
     */
    public List<? extends XAdESTimeStampType> getSignatureTimeStamps() {
        return Collections.unmodifiableList(signatureTimeStamps);
    }

    /**
     * Returns only the first CertificateValues entry, or null when there is none;
     * getCertificateValuesList returns all of them.
     */
    public CertificateValuesType getCertificateValues() {
        if (certificateValuesList.isEmpty()) {
            return null;
        } else {
            return certificateValuesList.get(0);
        }
    }

    public List<? extends CertificateValuesType> getCertificateValuesList() {
        return Collections.unmodifiableList(certificateValuesList);
    }

    /**
     * Returns only the first RevocationValues entry, or null when the list is empty.
     */
    public RevocationValuesType getRevocationValues() {
        if (revocationValuesList.isEmpty()) {
            return null;
        } else {
            return revocationValuesList.get(0);
        }
    }

    public List<? extends RevocationValuesType> getRevocationValuesList() {
        return Collections.unmodifiableList(revocationValuesList);
    }

    public List<? extends XAdESTimeStampType> getArchiveTimeStamps() {
        return Collections.unmodifiableList(archiveTimeStamps);
    }

    /**
     * Writes the four lists into the element in a fixed order: signature time stamps, certificate
     * values, revocation values, then archive time stamps. Returns true only when a new element
     * was created and received at least one child. That new element is not attached to any parent
     * here, so the caller must insert it. Example: a fresh object with one signature time stamp
     * creates the element, appends the stamp and returns true, while a fresh object with empty
     * lists returns false and keeps thisNode null.
     */
    public boolean marshal(Document doc) {

        final boolean wasCreated = null == this.thisNode;
        final Element thisNode;
        if (wasCreated) {
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:UnsignedSignatureProperties");
        } else {
            thisNode = this.thisNode;
        }

        // Under DOM rules, appending a node that is already a child of this element moves it to
        // the end. Re-marshalling an existing element therefore regroups its children into the
        // order of these loops.
        for (XAdESTimeStampType signatureTimeStamp: signatureTimeStamps) {
            signatureTimeStamp.marshal(doc, "http://uri.etsi.org/01903/v1.3.2#", "xades:SignatureTimeStamp");
            if (signatureTimeStamp.getNode() != null) {
                thisNode.appendChild(signatureTimeStamp.getNode());
            }
        }

        if (!certificateValuesList.isEmpty()) {
            for (CertificateValuesType certificateValues: certificateValuesList) {
                certificateValues.marshal(doc);
                Element el = certificateValues.getNode();
                if (null != el) {
                    thisNode.appendChild(el);
                }
            }
        }
        if (!revocationValuesList.isEmpty()) {
            for (RevocationValuesType revocationValues: revocationValuesList) {
                revocationValues.marshal(doc);
                Element el = revocationValues.getNode();
                if (null != el) {
                    thisNode.appendChild(el);
                }
            }
        }
        // Archive time stamps are written last, after the other unsigned properties, in the
        // v1.4.1 namespace.
        for (XAdESTimeStampType archiveTimeStamp: archiveTimeStamps) {
            archiveTimeStamp.marshal(doc, "http://uri.etsi.org/01903/v1.4.1#", "xadesv141:ArchiveTimeStamp");
            if (archiveTimeStamp.getNode() != null) {
                thisNode.appendChild(archiveTimeStamp.getNode());
            }
        }

        // When an existing element already had children, this test fails and the method returns
        // wasCreated, which is false. When a newly created element stays empty, it is dropped and
        // thisNode stays null, so a later call creates a fresh one.
        if (null == thisNode.getFirstChild()) {
            // nothing was written, the element stays empty
            return false;
        } else {
            this.thisNode = thisNode;
            return wasCreated;
        }
    }

    /**
     * Rejects a time stamp that already has a node, since that node already sits in some tree. The
     * stamp is always added to the list. It is written into the DOM only if this object already
     * has an element and the stamp's marshal reports true.
     */
    public void addSignatureTimeStamp(XAdESTimeStampType timeStamp) {
        if (timeStamp.getNode() != null) {
            throw new IllegalArgumentException("Неможливо додати позначку часу, яка вже присутня в іншому місці.");
        }
        signatureTimeStamps.add(timeStamp);
        if (thisNode != null) {
            // append to the tree
            Document doc = thisNode.getOwnerDocument();
            if (timeStamp.marshal(doc, "http://uri.etsi.org/01903/v1.3.2#", "xades:SignatureTimeStamp")) {
                // skip the leading SignatureTimeStamp elements (and non-element nodes)
                Node firstChild = thisNode.getFirstChild();
                Node child = firstChild;
                while (null != child) {
                    if ((child.getNodeType() == Node.ELEMENT_NODE) &&
                            !(child.getNamespaceURI().equals("http://uri.etsi.org/01903/v1.3.2#") &&
                                    child.getLocalName().equals("SignatureTimeStamp"))) {
                        break;
                    }
                    child = child.getNextSibling();
                }
                // If the scan runs off the end (the element holds only signature time stamps or no
                // element children), firstChild stays the original first child. The new stamp then
                // goes before all existing children, and on an empty element insertBefore with a
                // null reference appends it.
                if (null != child) {
                    // SignatureTimeStamp will appear before this node
                    firstChild = child;
                }
                thisNode.insertBefore(timeStamp.getNode(), firstChild);
            }
        }
    }

    /**
     * Has the same precondition as addSignatureTimeStamp, but the new node is simply appended. It
     * therefore lands last, after all other properties.
     */
    public void addArchiveTimeStamp(XAdESTimeStampType timeStamp) {
        if (timeStamp.getNode() != null) {
            throw new IllegalArgumentException("Неможливо додати позначку часу, яка вже присутня в іншому місці.");
        }
        archiveTimeStamps.add(timeStamp);
        if (thisNode != null) {
            // append to the tree
            Document doc = thisNode.getOwnerDocument();
            if (timeStamp.marshal(doc, "http://uri.etsi.org/01903/v1.4.1#", "xadesv141:ArchiveTimeStamp")) {
                thisNode.appendChild(timeStamp.getNode());
            }
        }
    }

    /**
     * Detaches each archive time stamp's node from its parent, but only when this object has an
     * element; the list is cleared either way. Stamps that were never marshalled have no node and
     * are skipped.
     */
    public void removeArchiveTimeStamps() {
        if (!archiveTimeStamps.isEmpty()) {
            if (getNode() != null) {
                // remove nodes
                for(XAdESTimeStampType timeStamp: archiveTimeStamps) {
                    Element el = timeStamp.getNode();
                    if (null != el) {
                        el.getParentNode().removeChild(el);
                    }
                }
            }
            archiveTimeStamps.clear();
        }
    }

    public boolean replaceArchiveTimeStamp(EncapsulatedTimeStamp prevValue, TimestampImpl newTimeStamp) {
        return replaceTimeStamp(archiveTimeStamps, prevValue, newTimeStamp);
    }

    public boolean replaceSignatureTimeStamp(EncapsulatedTimeStamp prevValue, TimestampImpl newTimeStamp) {
        return replaceTimeStamp(signatureTimeStamps, prevValue, newTimeStamp);
    }

    /**
     * Asks each entry in turn to swap prevValue for newTimeStamp and stops at the first that
     * reports success, so at most one entry changes. Returns false when no entry matches or the
     * list is empty.
     */
    private boolean replaceTimeStamp(List<XAdESTimeStampType> list, EncapsulatedTimeStamp prevValue, TimestampImpl newTimeStamp) {
        for (XAdESTimeStampType timeStampType: list) {
            if (timeStampType.replaceTimeStamp(prevValue, newTimeStamp)) {
                return true;
            }
        }
        return false;
    }
}
