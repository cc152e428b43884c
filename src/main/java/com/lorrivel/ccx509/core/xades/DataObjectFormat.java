package com.lorrivel.ccx509.core.xades;

import java.util.Objects;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Структура елемента DataObjectFormat розширеного формату підпису XAdES
 */
public class DataObjectFormat {
    
    /** Власна XML нода з елементом. */
    private Element thisNode;
    
    /** Атрибут ObjectReference. */
    private final String objectReference;
    
    /** Елемент Description. */
    private final String description;
    
    /** Елемент ObjectIdentifier. */
    private final ASN1ObjectIdentifier oid;
    
    /** Елемент MimeType. */
    private final MimeType mimeType;
    
    /** Елемент Encoding. */
    private final String encoding;

    
    /**
     * Builds a structure that is not yet tied to any XML node, so a later marshal call will create
     * the element. Only objectReference is required; the other parts may be null and are then left
     * out.
     */
    public DataObjectFormat(String objectReference,
                            String description,
                            ASN1ObjectIdentifier oid,
                            MimeType mimeType,
                            String encoding) {
        this(null, objectReference, description, oid, mimeType, encoding);
    }
    
    /**
     * Supplying a non-null node makes marshal a no-op that returns false, because the object
     * already counts as backed by that element. A null objectReference fails here with
     * NullPointerException, before any XML is built.
     */
    public DataObjectFormat(Element thisNode,
                            String objectReference,
                            String description,
                            ASN1ObjectIdentifier oid,
                            MimeType mimeType,
                            String encoding) {
        this.thisNode = thisNode;
        this.objectReference = Objects.requireNonNull(objectReference); //NOT NULL
        this.description = description;
        this.oid = oid;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }
    
    /**
     * Shortcut for the common case where only the reference and the MIME type are known.
     * Description, ObjectIdentifier and Encoding stay null and are omitted when marshalled.
     */
    public DataObjectFormat(String objectReference,
                            MimeType mimeType) {
        this(objectReference, null, null, mimeType, null);
    }
    
    
    // === Методи доступу ===
    
    /**
     * Повертає власну XML ноду з елементом, або {@code null}, якщо структура не була прочитана з ноди або не була відмаршалена.
     */
    public Element getNode() {
        return thisNode;
    }
    
    /**
     * Повертає текст атрибуту ObjectReference.
     */
    public String getObjectRef() {
        return objectReference;
    }

    /**
     * Повертає опис MIME-типу для даних підпису.
     */
    public MimeType getMimeType() {
        return mimeType;
    }

    
    /**
     * Читає зміст елемента та, в разі необхідності, дочірніх елементів
     * для створення відповідних об'єктів з XML документу. Виконує демаршалінг.
     * @param dofNode  вузол з елементом
     * @return  подання елемента в вигляді об'єкта структури
     * @throws javax.xml.crypto.MarshalException  якщо виникла помилка при демаршалінгу компонентів об'єкта
     */
    public static DataObjectFormat unmarshal(Node dofNode)
            throws MarshalException {
        
        // атрибут ObjectReference [1]
        String objectReference = MyXMLUtils.getNodeAttributeString(dofNode, "ObjectReference");
        // An empty ObjectReference is rejected the same way as a missing one, since the element is
        // meaningless without a target reference.
        if (null == objectReference || objectReference.isEmpty()) {
            throw new MarshalException("Відсутній або має неприпустиме значення атрибут ObjectReference.");
        }
        
        String description = null; //!< Description [0|1]
        ASN1ObjectIdentifier oid = null; //!< ObjectIdentifier [0|1]
        MimeType mimeType = null; //!< MimeType [0|1]
        String encoding = null; //!< Encoding [0|1]
        
        // читання даних елемента Description
        Node descNode = MyXMLUtils.getChildWithLocalNameNSUri(dofNode, "http://uri.etsi.org/01903/v1.3.2#", "Description");
        // Description is optional and is taken as-is, so an empty text is accepted here.
        // ObjectIdentifier and Encoding are stricter and reject empty text.
        if (null != descNode) {
            description = descNode.getTextContent();
        }
        
        // читання даних елемента ObjectIdentifier
        Node oidNode = MyXMLUtils.getChildWithLocalNameNSUri(dofNode, "http://uri.etsi.org/01903/v1.3.2#", "ObjectIdentifier");
        if (null != oidNode) {
            String oidStr = oidNode.getTextContent();
            // A present but empty ObjectIdentifier element is an error rather than an absent
            // value, so a malformed document is not silently read as having no OID.
            if (null == oidStr || oidStr.isEmpty()) {
                throw new MarshalException("Відсутнє або пусте значення елемента ObjectIdentifier.");
            }
            // Any parse failure from the OID constructor is wrapped as MarshalException, so
            // callers only need to handle the declared checked exception.
            try {
                oid = new ASN1ObjectIdentifier(oidStr);
            }
            catch (Exception e) {
                throw new MarshalException(String.format("Помилка у форматі значення елемента ObjectIdentifier ('%s'): %s", oidStr, e.getLocalizedMessage()), e);
            }
        }
        
        // читання даних елемента MimeType
        mimeType = MimeType.unmarshal(dofNode);
        
        // читання даних елемента Encoding
        Node encodingNode = MyXMLUtils.getChildWithLocalNameNSUri(dofNode, "http://uri.etsi.org/01903/v1.3.2#", "Encoding");
        if (null != encodingNode) {
            encoding = encodingNode.getTextContent();
            if (null == encoding || encoding.isEmpty()) {
                throw new MarshalException("Відсутнє або пусте значення елемента Encoding.");
            }
        }
        
        // The result keeps the source node, so getNode returns it and a later marshal reuses
        // dofNode instead of creating a fresh element.
        Element srcNode = dofNode instanceof Element ? (Element) dofNode : null;
        return new DataObjectFormat(srcNode, objectReference, description, oid, mimeType, encoding);
    }
    
    /**
     * Створює відповідні елементи XAdES/XML з об'єктів поданих в цій структурі.
     * @param doc   XML документ
     * @return  {@code true}, якщо елемент було таки створено (він не існував раніше), {@code false} - якщо елемент вже існував
     */
    public boolean marshal(Document doc) {
        // Marshalling happens only once. Later calls keep the first element and do not reflect any
        // other state.
        boolean wasCreated = null == thisNode;
        if (wasCreated) {
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:DataObjectFormat");
            
            // встановлення значення атрибута ObjectReference
            if (null != objectReference)
                thisNode.setAttribute("ObjectReference", objectReference);
            
            // формування елемента Description
            if (null != description) {
                Element descNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:Description");
                descNode.setTextContent(description);
                thisNode.appendChild(descNode);
            }
            
            // формування елемента ObjectIdentifier
            if (null != oid) {
                Element oidNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:ObjectIdentifier");
                oidNode.setTextContent(oid.getId());
                thisNode.appendChild(oidNode);
            }
            
            // формування елемента MimeType
            if (null != mimeType) {
                // The MimeType builds its own element. It is appended only if it reports a node,
                // and it goes after Description and ObjectIdentifier to keep the child order
                // Description, ObjectIdentifier, MimeType, Encoding.
                mimeType.marshal(doc);
                Element el = mimeType.getNode();
                if (null != el)
                    thisNode.appendChild(el);
            }
            
            // формування елемента Encoding
            if (null != encoding) {
                Node encNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:Encoding");
                encNode.setTextContent(encoding);
                thisNode.appendChild(encNode);
            }
        }
        return wasCreated;
    }
    
}
