/*
 * Holds the ds:Transforms list of a reference and maps it to and from DOM. getInstance looks for a
 * Transforms child of the given parent and reads each Transform in it; when there is no such
 * child, it returns an unbound instance with an empty list. marshal writes a ds:Transforms
 * element, with one child for each transform that produced a node, only when the object is unbound
 * and the list is non-empty.
 */
package com.lorrivel.ccx509.core.xades;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Трансформації
 */
public class XMLTransforms {

	/**
	 * Null when the parsed parent had no Transforms child, or before marshal has written the
	 * element.
	 */
	private Element thisNode;
	/*колекція трансформацій, виконуються всі незалежно від кількості*/
	private final ArrayList<XMLTransform> transforms;
	
	// получить экземпляр
    public static XMLTransforms getInstance(Element parentNode) throws MarshalException { 
  	  ArrayList<XMLTransform> transforms = new ArrayList<XMLTransform>();
  	  Element nodeTransforms = MyXMLUtils.getChildWithLocalNameNSUri(parentNode, "http://www.w3.org/2000/09/xmldsig#", "Transforms");
  	  if (null != nodeTransforms) {
  		 Collection<Element> transformNodes = MyXMLUtils.getChildsWithLocalNameNSUri(nodeTransforms, "http://www.w3.org/2000/09/xmldsig#", "Transform");
  		 for(Element current : transformNodes) {
			 if(current.getNodeType() == Node.ELEMENT_NODE) {
		        if (current.getLocalName().equals("Transform")) {
			      XMLTransform transform = XMLTransform.getInstance(current);
			      transforms.add(transform);
		        } else
		        	throw new MarshalException(String.format("Неочікуваний елемент у структурі Transforms: %s", current.getNodeName()));
			 }		
  		 }    		 
  	  }
  	  
  	  // nodeTransforms is null when the parent has no Transforms element, so the result is unbound
  	  // and holds an empty list.
  	  return new XMLTransforms(nodeTransforms, transforms);
    }
	
    /**
     * Використовується при формуванні
     */
    public XMLTransforms() {
    	this(null, new ArrayList<XMLTransform>());
    }

    /**
     * Конструктор
     * @param thisNode
     * @param transforms
     */
    public XMLTransforms(Element thisNode, ArrayList<XMLTransform> transforms) {
    	this.thisNode = thisNode;
    	// The list is stored as given, not copied, and getTransforms returns it directly, so
    	// changes the caller makes to it are visible here.
    	this.transforms = transforms;
    }

    /**
     * Конструктор
     * @param transforms
     */
    public XMLTransforms(ArrayList<XMLTransform> transforms) {
    	this(null, transforms);
    }
    
    /**
     * Конструктор
     * @param transform
     */
    public XMLTransforms(XMLTransform transform) {
    	// The one transform is wrapped in a new list, so this object owns that list.
    	thisNode = null;
    	this.transforms = new ArrayList<>();
    	transforms.add(transform);
    }

    /**
     * Повернути елемент
     * @return
     */
    public Element getNode() { return thisNode; };
    
    /**
     * Повернути список трансформації
     * @return
     */
    public Collection<? extends XMLTransform> getTransforms() {
        return transforms;
    }

    /**
     * Формування розмітки DOM
     * @param doc
     * @return true, якщо xml-сутність створена зараз
     */
    public boolean marshal(Document doc) {
    	boolean wasCreated = null == thisNode;
    	if (wasCreated) {
    		// A null or empty list writes nothing, returns false and leaves thisNode null, so no
    		// empty Transforms element appears.
    		if ((null == this.transforms) || this.transforms.isEmpty())
    			return false;
    		thisNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Transforms");
		    for(XMLTransform transform : this.transforms) {
			    transform.marshal(doc);
			    if (transform.getNode() != null)
			    	this.thisNode.appendChild(transform.getNode());
		    }
    	}
		// False also when an element was already bound.
		return wasCreated;
    }
}
