package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.core.xades.dom.DOMSubTreeData;

import java.util.Objects;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Node;

/**
 * Dereferencer дозволяє обробляти attached елементи в документах підписів стилю XAdES
 */
public final class Dereferencer implements URIDereferencer {

    /** Вузол, в межах якого шукаються елементи за посиланнями */
    private final Node node;
    
    /** Дереференсер посилань на інші ресурси. */
    private LocalResourceDereferencer localResDeref;
    
    
    /**
     * Конструктор. Посилання, що не вказують на елементи документа, не оброблятимуться.
     * @param node вузол, в межах якого шукаються елементи за посиланнями
     */
    public Dereferencer(Node node) {
        // localResDeref stays null, so references that are not local make dereference throw
        // URIReferenceException.
        this.node = node;
    }

    
    /**
     * Конструктор з дереференсером посилань, що не вказують на елементи документа.
     * @param node  вузол, в межах якого шукаються елементи за посиланнями
     * @param localResDereferencer  дереференсер інших посилань
     */
    public Dereferencer(Node node, LocalResourceDereferencer localResDereferencer) {
        this.node = node;
        this.localResDeref = Objects.requireNonNull(localResDereferencer);
    }
    
    /**
     * Порівнює вказаний вузол з ідентифікатором згідно правил посилань на
     * локальні ресурси XML документа типу #Id
     * @param node одиничний вузол
     * @param nodeName задана локальна назва елемента, або {@code null}
     * @param nodeId задане значення атрибута Id, або {@code null}
     * @return {@code true}, якщо вузол відповідає вказаним ідентифікаторам
     */
    protected boolean compareNode(Node node, String nodeName, String nodeId) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (null != nodeName) {
                // getLocalName is called without a null check, so the element must be
                // namespace-aware.
                if (!node.getLocalName().equals(nodeName))
                    return false;
            }
            // With a null nodeId, nothing ever matches, whatever the name. An Id is always
            // required for a hit.
            if (null != nodeId) {
                String id = MyXMLUtils.getNodeAttributeString(node, "Id");
                if (null != id && id.equals(nodeId))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Шукає серед вузла та його нащадків елемент, вказаний згідно правил посилань на
     * локальні ресурси XML документа типу #Id
     * @param rootNode вузол, з якого починається пошук
     * @param nodeName задана локальна назва елемента, або {@code null}
     * @param nodeId задане значення атрибута Id, або {@code null}
     * @return шуканий вузол, або {@code null}, якщо він відсутній
     */
    protected Node findNode(Node rootNode, String nodeName, String nodeId) {
        if (compareNode(rootNode, nodeName, nodeId))
            return rootNode;
        Node child = rootNode.getFirstChild();
        while (null != child) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Node found = findNode(child, nodeName, nodeId);
                if (null != found)
                    return found;
            }
            child = child.getNextSibling();
        }
        return null;
    }
    
    
    /**
     * Creates a <code>Data</code> object from the dereferenced data that
     * <code>URIReference</code> specifies.
     *
     * @param uriReference a <code>URIReference</code>
     * @param context a <code>XMLCryptoContext</code>
     * @return a <code>Data</code> object from the dereferenced data
     * @exception URIReferenceException if an exception occurs while
     *    dereferencing
     *
     */
    @Override
    public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
        
        String uri = uriReference.getURI();
        String uriType = uriReference.getType();
        
        // An empty URI with no type selects the whole owner document, not just the subtree under
        // node.
        if (uri.isEmpty() && (null == uriType || uriType.isEmpty())) {
            // порожнє посилання без типу - весь документ
            return new DOMSubTreeData(node.getOwnerDocument(), true);
        }
        // Plain '#id' references and any typed reference are resolved inside node. Everything
        // else, such as an external URI without a type, is handed to localResDeref.
        if ((null != uriType && !uriType.isEmpty()) || (uri.isEmpty() || uri.charAt(0) == (byte)'#')) {
            // посилання з типом, або на елемент поточного документа
            
            // шукаємо ідентифікатор елемента
            int index = uri.indexOf((byte)'#');
            String id;
            // With no '#', the whole URI is used as the id. For example, "#obj1" gives "obj1", and
            // "obj1" with a type also gives "obj1".
            if (index < 0)
                id = uri;
            else
                id = uri.substring(index+1);
            
            // перевіряємо, чи є специфікація типа об'єкту
            String typeLeftPart;
            String requestedNodeType;
            if (null != uriType && !uriType.isEmpty()) {
                index = uriType.indexOf((byte)'#');
                if (index >= 0) {
                    typeLeftPart = uriType.substring(0, index);
                    requestedNodeType = uriType.substring(index+1);
                }
                else {
                    typeLeftPart = uriType;
                    requestedNodeType = null;
                }
            }
            else {
                typeLeftPart = "";
                requestedNodeType = null;
            }

            // назва елемента враховується лише для типів ETSI
            if (!typeLeftPart.equals("http://uri.etsi.org/01903"))
                requestedNodeType = null;
            
            // The search includes node itself and walks descendant elements depth-first in
            // document order, so the first matching Id wins when Ids are duplicated.
            Node foundNode = findNode(node, requestedNodeType, id);
            if (null == foundNode)
                throw new URIReferenceException(String.format("Не знайден затребуваний елемент: uri='%s' type='%s'", uri, requestedNodeType));
            return new DOMSubTreeData(foundNode, true);
        }
        else {
            // інші посилання передаються дереференсеру локальних ресурсів
            if (null == localResDeref)
                throw new URIReferenceException("Не встановлено localResourceDereferencer.");
            return localResDeref.dereference(uriReference, context);
        }
    }
    
}
