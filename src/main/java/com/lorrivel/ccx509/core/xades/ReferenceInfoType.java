/*
 * Holds the Id, URI and digest of a xades:ReferenceInfo element, either read from an existing
 * element by unmarshal or given to the constructor and written out by marshal. marshal creates the
 * element in the XAdES 1.3.2 namespace only when none is held and appends the digest method and
 * value to it.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Модель елемента xades:ReferenceInfo (атрибути Id, URI та DigestMethod/DigestValue).
 */
public class ReferenceInfoType {

    private Element thisNode;
    private final String id;
    private final String uri;
    private final DigestMethodAndValue digestMethodAndValue;

    public ReferenceInfoType(Element thisNode, String id, String uri, DigestMethodAndValue digestMethodAndValue) {
        this.thisNode = thisNode;
        this.id = id;
        this.uri = uri;
        this.digestMethodAndValue = digestMethodAndValue;
    }

    public Element getNode() {
        return thisNode;
    }

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public DigestMethodAndValue getDigest() {
        return digestMethodAndValue;
    }

    /**
     * Unlike Reference.getInstance, a missing Id or URI yields an empty string from getAttribute,
     * not null. Digest parsing exceptions propagate unwrapped, and the element is kept, so a later
     * marshal writes nothing.
     */
    public static ReferenceInfoType unmarshal(Element thisNode) throws CCX509UnsupportedAlgorithmException, MarshalException {
        // Id attr
        String id = thisNode.getAttribute("Id");

        // URI attr
        String uri  = thisNode.getAttribute("URI");

        // DigestMethod/Value
        DigestMethodAndValue digest = DigestMethodAndValue.unmarshal(thisNode);
        return new ReferenceInfoType(thisNode,id,uri,digest);
    }

    /**
     * Returns true only when it created the element, which is left for the caller to insert; null
     * id or uri is omitted as an attribute.
     */
    public boolean marshal(Document doc) {
        boolean wasCreated = null == thisNode;
        if (wasCreated) {
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:ReferenceInfo");
            if (null != id) {
                thisNode.setAttribute("Id", id);
            }
            if (null != uri) {
                thisNode.setAttribute("URI", uri);
            }
            digestMethodAndValue.marshal(doc,thisNode);
        }
        return wasCreated;
    }
}
