/*
 * Reads and writes a XAdES time-stamp property: an optional Id, a required XML-DSig
 * CanonicalizationMethod with its Algorithm, and a required EncapsulatedTimeStamp holding the
 * base64 token. unmarshal validates these parts, decodes the token to raw bytes and keeps the
 * source element. marshal builds a new xades:SignatureTimeStamp element only while no element is
 * held, mirroring the optional Id attributes on the way out.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;

import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TimeStampProperty {

    /**
     * The element that was parsed or built; marshal creates a new one only while this is null.
     */
    private Element thisNode;
    private String id;
    private String canonicalizationMethodAlgorithm;
    private String encapsulatedTimeStampId;
    /**
     * The decoded token bytes; the getter returns this same array, not a copy.
     */
    private byte[] encapsulatedTimeStampBytes;

    /**
     * Розумаршалізація структури позначки часу на основі thisNode, що вміщує параметри:
     *      - CanonicalizationMethod
     *      - EncapsulatedTimeStamp
     *
     * @param thisNode
     * @return
     * @throws CCX509InvalidSignatureFormatException
     */
    public static TimeStampProperty unmarshal(final Element thisNode) throws CCX509InvalidSignatureFormatException {
        // Read without a presence check and used only for storage, error messages and the Id
        // attribute on output.
        final String Id = MyXMLUtils.getNodeAttributeString(thisNode, "Id");

        // CanonicalizationMethod is matched in the XML-DSig namespace, while EncapsulatedTimeStamp
        // below is matched in the XAdES namespace; both are required.
        final Node canonicalizationMethodNode = MyXMLUtils.getChildWithLocalNameNSUri(thisNode, "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
        if (null == canonicalizationMethodNode) {
            throw new CCX509InvalidSignatureFormatException(
                    String.format("Відсутній параметр CanonicalizationMethod в структурі позначки часу %s.",
                            thisNode.getNodeName()));
        }
        final String canonicalizationMethodAlgorithm = MyXMLUtils.getNodeAttributeString(canonicalizationMethodNode, "Algorithm");
        if (null == canonicalizationMethodAlgorithm) {
            throw new CCX509InvalidSignatureFormatException(
                    String.format("Відсутній атрибут Algorithm в CanonicalizationMethod в структурі позначки часу %s.",
                            thisNode.getNodeName()));
        }
        
        final Node encapsulatedTimeStampNode = MyXMLUtils.getChildWithLocalNameNSUri(thisNode, "http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp");
        if (null == encapsulatedTimeStampNode) {
            throw new CCX509InvalidSignatureFormatException(
                    String.format("Відсутня структура значення позначки часу EncapsulatedTimeStamp в %s.",
                            thisNode.getNodeName()));
        }
        final String encapsulatedTimeStampId = MyXMLUtils.getNodeAttributeString(encapsulatedTimeStampNode, "Id");
        // getTextContent includes any whitespace; it is removed before decoding, so wrapped
        // content is accepted.
        String encapsulatedTimeStampBase64 = encapsulatedTimeStampNode.getTextContent().replaceAll("\\s", "");
        
        final byte[] encapsulatedTimeStampBytes;
        try {
            // The basic decoder rejects characters outside the base64 alphabet or bad padding;
            // after whitespace removal, text "AQ ID" becomes "AQID" and decodes to bytes 1, 2, 3.
            encapsulatedTimeStampBytes = Base64.getDecoder().decode(encapsulatedTimeStampBase64);
        } catch (Exception e) {
            throw new CCX509InvalidSignatureFormatException(String.format(
                            "Помилка у форматі значення позначки часу %s з Id=%s",
                    thisNode.getNodeName(), Id));
        }

        return new TimeStampProperty(thisNode, Id, canonicalizationMethodAlgorithm, encapsulatedTimeStampId, encapsulatedTimeStampBytes);
    }

    /**
     * Створює загальну структуру позначки часу.
     *
     * @param thisNode
     * @param id
     * @param canonicalizationMethodAlgorithm
     * @param encapsulatedTimeStampId
     * @param encapsulatedTimeStampBytes
     */
    private TimeStampProperty(Element thisNode, String id, String canonicalizationMethodAlgorithm, String encapsulatedTimeStampId, byte[] encapsulatedTimeStampBytes) {
        this.thisNode = thisNode;
        
        this.id = id;

        this.canonicalizationMethodAlgorithm = canonicalizationMethodAlgorithm;

        this.encapsulatedTimeStampId = encapsulatedTimeStampId;
        this.encapsulatedTimeStampBytes = encapsulatedTimeStampBytes;
    }

    /**
     * @return Id
     */
    public String getId() {
        return id;
    }

    /**
     * 
     * @return canonicalizationMethodAlgorithm
     */
    public String getCanonicalizationMethod() {
        return canonicalizationMethodAlgorithm;
    }

    /**
     * 
     * @return encapsulatedTimeStampId
     */
    public String getEncapsulatedTimeStampId() {
        return encapsulatedTimeStampId;
    }

    /**
     * 
     * @return encapsulatedTimeStampBytes
     */
    public byte[] getEncapsulatedTimeStampBytes() {
        return encapsulatedTimeStampBytes;
    }

    /**
     * Записує до XML структуру даних
     * 
     * @param doc
     * @return {@code true}, якщо структура була створена, {@code false} - якщо вже існувала
     */
    public boolean marshal(final Document doc) {
        // An existing node, whether parsed or built before, is left alone, so marshal writes at
        // most once and returns false afterwards.
        boolean wasCreated = null == thisNode;
        
        if (wasCreated) {

            // The element is created in doc but not inserted anywhere by this method.
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SignatureTimeStamp");
            // The Id attributes are written only when non-null, matching their optional treatment
            // when parsed.
            if (null != id) {
                thisNode.setAttribute("Id", id);
            }

            final Element canonAlgNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:CanonicalizationMethod");
            canonAlgNode.setAttribute("Algorithm", canonicalizationMethodAlgorithm);
            thisNode.appendChild(canonAlgNode);

            final Element encapTimeStampNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:EncapsulatedTimeStamp");
            if (null != encapsulatedTimeStampId) {
                encapTimeStampNode.setAttribute("Id", encapsulatedTimeStampId);
            }
            // The token is written as one unwrapped base64 line; because unmarshal strips
            // whitespace, wrapped and unwrapped text read back to the same bytes.
            final String tsBase64 = Base64.getEncoder().encodeToString(getEncapsulatedTimeStampBytes());
            encapTimeStampNode.setTextContent(tsBase64);
            thisNode.appendChild(encapTimeStampNode);
        }
        
        return wasCreated;
    }
}
