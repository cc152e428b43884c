/*
 * Wraps an xades:Include element that carries a URI and an optional referencedData flag, either
 * taken from an existing node or built fresh by marshal. The flag is a Boolean so that null can
 * stand for an absent attribute; marshal then omits it.
 */
package com.lorrivel.ccx509.core.xades;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Класс-обертка для &lt;xades:Include&gt;
 */
public class IncludeType {
	private Element thisNode;
	
	private final String uri;
	private final Boolean referencedData;
	
	public IncludeType(Element thisNode, String uri, Boolean referencedData) {
		this.thisNode = thisNode;
		this.uri = uri;
		this.referencedData = referencedData;
	}
	
	public Element getNode() {return thisNode;}
	
	public String getUri() {
		return uri;
	}

	public Boolean getReferencedData() {
		return referencedData;
	}
	
	static public IncludeType unmarshal(Element thisNode) throws MarshalException {
		String uri = thisNode.getAttribute("URI");
		if(null == uri)
			throw new MarshalException("Елемент Include повинен мати атрибут URI.");
		
		// referencedData may be null here, which marshal treats as leaving the attribute out.
		Boolean referencedData = MyXMLUtils.getAttributeBoolean(thisNode, "referencedData");
		
		return new IncludeType(thisNode, uri, referencedData);
	}

	public boolean marshal(Document doc) {
		// Only an instance without a bound node builds one; the result tells the caller whether a
		// new element needs attaching.
		boolean wasCreated = (null == thisNode);
		if(wasCreated) {
			thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "Include");
			thisNode.setAttribute("URI", this.uri);
			if(null != referencedData)
				thisNode.setAttribute("referencedData", referencedData ? "true" : "false");
		}
		
		return wasCreated;
	}
}
