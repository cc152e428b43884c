package com.lorrivel.ccx509.core.xades;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Трансформація
 */
public class XMLTransform {
    
	private Element thisNode;
	/**
	 * Алгоритм трансформації
	 */
    private final String algorithm;
    /**
     * Отримати екземпляр
     * @param thisNode
     * @return
     * @throws MarshalException
     */
    public static XMLTransform getInstance(Element thisNode) throws MarshalException { 
    	  // Algorithm is required; null or empty is rejected.
    	  String algorithm = MyXMLUtils.getNodeAttributeString(thisNode, "Algorithm");
    	  if ((null == algorithm) || algorithm.isEmpty())
    		  throw new MarshalException ("Відсутній або пустий атрибут з алгоритмом у Transform.");
    	
    	  return new XMLTransform(thisNode, algorithm) ;
    }
    /**
     * Конструктор
     * @param thisNode
     * @param algorithm
     */
    public XMLTransform(Element thisNode, String algorithm) {
    	this.thisNode = thisNode;
        this.algorithm = algorithm;
    }

    /**
     * Конструктор
     * @param algorithm
     */
    public XMLTransform(String algorithm) {
    	this(null, algorithm);
    }

    /**
     * Повернути елемент
     * @return
     */
    public Element getNode() { return thisNode; }
    
    /**
     * Повернути алгоритм трансформації
     * @return
     */
    public String getAlgorithm() { return algorithm; } 

    /**
     * Формування розмітки DOM
     * @param doc
     * @return true, якщо xml-сутність створена зараз
     */
    public boolean marshal(Document doc) {
    	// Creates the ds:Transform element only once; true means it was made by this call.
    	boolean wasCreated = null == thisNode;
    	if (wasCreated) {
    		thisNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Transform");
    		thisNode.setAttribute("Algorithm", this.algorithm);
    	}
    	return wasCreated;
    }
   
}
