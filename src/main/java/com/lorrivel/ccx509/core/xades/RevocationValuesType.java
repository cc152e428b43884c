/*
 * Reads and writes the xades:RevocationValues element, using only the OCSP responses under its
 * OCSPValues child. unmarshal finds that element in a parent node, and unmarshalFromNode
 * Base64-decodes and parses each EncapsulatedOCSPValue, logging and skipping entries that fail.
 * Objects built from a collection have no node until marshal creates RevocationValues, OCSPValues
 * and one EncapsulatedOCSPValue per response in the XAdES 1.3.2 namespace. With an empty list
 * marshal writes nothing and returns false.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RevocationValuesType {

    public static final String NODE_NAME = "RevocationValues";

    /**
     * Шукає дочірній елемент xades:RevocationValues у parentNode. Повертає null, якщо його немає.
     */
    public static RevocationValuesType unmarshal(Node parentNode) {
        // Looks only among the direct children of parentNode for the local name in the XAdES
        // namespace.
        Element revValuesNode = MyXMLUtils.getChildWithLocalNameNSUri(
                parentNode,
                "http://uri.etsi.org/01903/v1.3.2#",
                NODE_NAME);
        if (null == revValuesNode) {
            return null;
        }
        return unmarshalFromNode(revValuesNode);
    }

    /**
     * Парсинг елемента RevocationValues. Відповіді OCSP, які не вдалося розібрати, пропускаються.
     *
     * @param revValuesNode Нода RevocationValues
     */
    public static RevocationValuesType unmarshalFromNode(Element revValuesNode) {
        Objects.requireNonNull(revValuesNode);

        ArrayList<CCX509OCSPResponse> ocspResponses = new ArrayList<>();

        // search for <OCSPValues>
        Element ocspValuesNode = MyXMLUtils.getChildWithLocalNameNSUri(
                revValuesNode,
                "http://uri.etsi.org/01903/v1.3.2#",
                "OCSPValues");
        // A missing OCSPValues element is not an error; the result then holds an empty list.
        if (null != ocspValuesNode) {
            // traverse for <EncapsulatedOCSPValue>
            List<Element> encapOcspValueNodes = MyXMLUtils.getChildsWithLocalNameNSUri(
                    ocspValuesNode,
                    "http://uri.etsi.org/01903/v1.3.2#",
                    "EncapsulatedOCSPValue");
            for (Element encapOcspValueNode : encapOcspValueNodes) {
                String base64OcspValue = encapOcspValueNode.getTextContent();
                // Elements with empty text are skipped without logging.
                if (!base64OcspValue.isEmpty()) {
                    try {
                        // Whitespace and line breaks are removed first; the basic decoder throws
                        // IllegalArgumentException on any other character outside the Base64
                        // alphabet.
                        byte[] ocspRespBytes = Base64.getDecoder().decode(base64OcspValue.replaceAll("\\s+", ""));

                        // парсимо
                        CCX509OCSPResponse ocspResp = CCX509OCSPResponse.getInstance(ocspRespBytes);
                        ocspResponses.add(ocspResp);
                    } catch (IllegalArgumentException | CCX509OCSPException e) {
                        DebugHelper.error("RevocationValuesType: error parsing EncapsulatedOCSPValue: " + e.getLocalizedMessage());
                    }
                }
            }
        }
        // The parsed element is kept, so marshal on this object returns false without writing.
        return new RevocationValuesType(revValuesNode, ocspResponses);
    }

    private Element thisNode;
    private final List<CCX509OCSPResponse> ocspResponses;

    private RevocationValuesType(Element thisNode, Collection<? extends CCX509OCSPResponse> ocspResponses) {
        this.thisNode = thisNode;
        // The responses are copied into a new list, so later changes to the caller's collection do
        // not reach this object.
        this.ocspResponses = new ArrayList<>(ocspResponses);
    }

    public RevocationValuesType(Collection<? extends CCX509OCSPResponse> ocspResponses) {
        this(null, ocspResponses);
    }

    public Element getNode() {
        return thisNode;
    }

    /**
     * Callers get a read-only view of the stored list.
     */
    public List<? extends CCX509OCSPResponse> getOcspResponses() {
        return Collections.unmodifiableList(ocspResponses);
    }

    /**
     * Builds a new list with one entry per stored response, in the same order, from each
     * response's getBasicOcspResponse.
     */
    public List<? extends BasicOcspResponse> getBasicOcspResponses() {
        if (ocspResponses.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<BasicOcspResponse> basicRespList = new ArrayList<>(ocspResponses.size());
        ocspResponses.forEach((resp) -> {
            basicRespList.add(resp.getBasicOcspResponse());
        });
        return basicRespList;
    }

    /**
     * Відповідно до RevocationValues (XAdES v.1.3.2)<br>
     * <pre>
     *     &lt;xsd:complexType>
     *       ...
     *       &lt;xsd:element name="OCSPValues" minOccurs="0">
     *         &lt;xsd:complexType>
     *           &lt;xsd:sequence>
     *             &lt;xsd:element name="EncapsulatedOCSPValue" type="EncapsulatedPKIDataType" maxOccurs="unbounded"/>
     *           &lt;/xsd:sequence>
     *         &lt;/xsd:complexType>
     *       &lt;/xsd:element>
     *     &lt;/xsd:complexType>
     * </pre>
     */
    public boolean marshal(Document doc) {
        // Returns true only when it created the element; the new element is not inserted into the
        // document, the caller attaches it via getNode.
        boolean wasCreated = null == thisNode;
        if (wasCreated) {
            // Returning false leaves thisNode null, so a later call after responses exist would
            // still find nothing stored, as the list itself cannot change.
            if (ocspResponses.isEmpty()) {
                // немає OCSP-відповідей - вузол не створюємо
                return false;
            }
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:" + NODE_NAME);

            // OCSPValues
            Element ocspValuesNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:OCSPValues");

            // OCSP Responses
            for (CCX509OCSPResponse ocspResp : ocspResponses) {
                Element encapOcspValueNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:EncapsulatedOCSPValue");
                // Each response's DER encoding is written as single-line Base64 from the basic
                // encoder, which parsing accepts again after stripping whitespace.
                String ocspValueStr = Base64.getEncoder().encodeToString(ocspResp.getDEREncoded());
                encapOcspValueNode.setTextContent(ocspValueStr);
                ocspValuesNode.appendChild(encapOcspValueNode);
            }

            // OCSPValues is attached only after all encapsulated values have been added to it.
            thisNode.appendChild(ocspValuesNode);
        }
        return wasCreated;
    }

}
