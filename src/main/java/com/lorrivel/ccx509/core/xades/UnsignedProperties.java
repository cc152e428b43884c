package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Структура {@code http://uri.etsi.org/01903/v1.3.2#}UnsignedProperties 
 * (Містить елемент UnsignedSignatureProperties)
 */
public class UnsignedProperties {
    
    /**
     * A null value means the element has not been written yet; marshal creates it and keeps the
     * reference.
     */
    private Element thisNode;
    
    // Непідписані властивості підпису
    private UnsignedSignatureProperties signatureProperties;
    
    /**
     * Розумаршалізація елементу UnsignedProperties, який вміщує зазначений параметр parentNode
     * @param parentNode
     * @return
     * @throws CCX509InvalidSignatureFormatException 
     */
    public static UnsignedProperties unmarshal(Element parentNode) throws CCX509InvalidSignatureFormatException {
        String NS_XADES = "http://uri.etsi.org/01903/v1.3.2#";
        
        Element unsignedPropertiesNode = MyXMLUtils.getChildWithLocalNameNSUri(parentNode, NS_XADES, "UnsignedProperties");
        if (null == unsignedPropertiesNode) {
            // не обов'язковий елемент. Помилку не видаємо
            return null;
        }
        
        // This may return null when the child is absent; the object is still created, and the
        // later add methods create the properties on demand.
        UnsignedSignatureProperties signatureProperties = UnsignedSignatureProperties.unmarshal(unsignedPropertiesNode);
        
        return new UnsignedProperties(unsignedPropertiesNode, signatureProperties);
    }
    
    /**
     * Безпосередній створювач за елементом XML та властивостями підпису
     * @param signatureProperties
     */
    private UnsignedProperties(Element thisNode, UnsignedSignatureProperties signatureProperties) {
        this.thisNode = thisNode;
        this.signatureProperties = signatureProperties;
    }
    
    /**
     * Для використання в режимі маршалізації
     * @param signatureProperties
     */
    public UnsignedProperties(UnsignedSignatureProperties signatureProperties) {
        this(null, signatureProperties);
    }
    
    /**
     * Для використання в режимі маршалізації (порожні signatureProperties)
     */
    public UnsignedProperties() {
        this(null, null);
    }
    
    /**
     * Повертає вказівник на елемент XML або null у разі, якщо відсутній
     * @return 
     */
    public Element getNode() {
        return thisNode;
    }
    
    /**
     * Повертає структуру UnsignedSignatureProperties
     * @return 
     */
    public UnsignedSignatureProperties getSignatureProperties() {
        return signatureProperties;
    }
    
    /**
     * Записує до XML структуру даних
     * @param doc
     * @return {@code true}, якщо структуру створено; {@code false}, якщо структура вже існує
     */
    public boolean marshal(final Document doc) {
        boolean wasCreated = null == thisNode;
        if (wasCreated) {
            
            // With no signature properties there is nothing to write, so no empty
            // UnsignedProperties element is produced.
            if (null == signatureProperties) {
                return false;
            }
            
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:UnsignedProperties");
            
            signatureProperties.marshal(doc);
            if (signatureProperties.getNode() != null) {   
                thisNode.appendChild(signatureProperties.getNode());
            }
            
            if (null == thisNode.getFirstChild()) {
                thisNode = null;
                return false;
            }
            
        }
        
        return wasCreated;
    }
    
    /**
     * Додавання позначки SignatureTimeStamp.
     * 
     * @param timeStamp
     */
    public void addSignatureTimeStamp(final XAdESTimeStampType timeStamp) {
        
        boolean sigPropsCreated = null == signatureProperties;
        if (sigPropsCreated) {
            signatureProperties = new UnsignedSignatureProperties();
        }
        signatureProperties.addSignatureTimeStamp(timeStamp);
        
        // When this object is already in the document but had no child properties, the new child
        // is built and appended at once; otherwise the next marshal writes it.
        if (sigPropsCreated && thisNode != null) {
            Document doc = thisNode.getOwnerDocument();
            
            if (signatureProperties.marshal(doc)) {
                Element el = signatureProperties.getNode();
                if (null != el) {
                    thisNode.appendChild(el);
                }
            }
        }
    }
    
    /**
     * Додавання позначки ArchiveTimeStamp; формат XAdES-A
     * 
     * @param timeStamp
     */
    public void addArchiveTimeStamp(final XAdESTimeStampType timeStamp) {
        
        boolean sigPropsCreated = null == signatureProperties;
        if (sigPropsCreated) {
            signatureProperties = new UnsignedSignatureProperties();
        }
        signatureProperties.addArchiveTimeStamp(timeStamp);
        
        if (sigPropsCreated && thisNode != null) {
            Document doc = thisNode.getOwnerDocument();
            
            if (signatureProperties.marshal(doc)) {
                Element el = signatureProperties.getNode();
                if (null != el) {
                    thisNode.appendChild(el);
                }
            }
        }
    }
    
    /**
     * Метод переконується, що в UnsignedProperties існує елемент  {@code http://uri.etsi.org/01903/v1.3.2#}UnsignedSignatureProperties.
     * @return {@code UnsignedSignatureProperties}
     */
    public UnsignedSignatureProperties ensureExistUnsignedSignatureProperties() { 
        
        boolean sigPropsCreated = null == signatureProperties;
        if (sigPropsCreated) {
            signatureProperties = new UnsignedSignatureProperties();
        }
        
        if (sigPropsCreated && thisNode != null) {
            Document doc = thisNode.getOwnerDocument();
            
            if (signatureProperties.marshal(doc)) {
                // Unlike the add methods, the node is not checked for null; this depends on
                // marshal returning true only after it has created a node.
                thisNode.appendChild(signatureProperties.getNode());
            }
        }

        return signatureProperties;
    }
}
