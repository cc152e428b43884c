/*
 * Wraps the optional xades:MimeType element, read as a child of a given parent or built by
 * marshal. Both unmarshal and the constructor accept a value only if it is non-empty and contains
 * '/', so 'text/plain' passes and 'text' is rejected. unmarshal returns null when the element is
 * absent.
 */
package com.lorrivel.ccx509.core.xades;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Класс-обертка для &lt;xades:MimeType&gt;
 */
public class MimeType {
	private Element thisNode;
	private final String mimeType;

	/**
	 * Десериализация из XML-блока. 
	 */
	public static MimeType unmarshal(Node parentNode) throws MarshalException {
		Element mimeTypeNode = MyXMLUtils.getChildWithLocalNameNSUri(parentNode, 
				"http://uri.etsi.org/01903/v1.3.2#", "MimeType");
		if(null == mimeTypeNode)
			return null; // не обязательный элемент

		String mimeType = mimeTypeNode.getTextContent();
		// Checking here reports bad values as MarshalException before the constructor's
		// IllegalArgumentException checks can run, so callers of unmarshal only see the checked
		// exception.
		if(null == mimeType || mimeType.isEmpty())
			throw new MarshalException("Пусте або відсутнє значення MimeType.");
		if(mimeType.indexOf('/') < 0)
			throw new MarshalException(String.format("Неприпустиме значення mimeType: '%s'.", mimeType));
		
		return new MimeType(mimeTypeNode, mimeType);
	}
	
	public MimeType(Element thisNode, String mimeType) {
		this.thisNode = thisNode;
		// A null mimeType fails on isEmpty with NullPointerException rather than
		// IllegalArgumentException.
		if(mimeType.isEmpty() || mimeType.indexOf('/') < 0)
			throw new IllegalArgumentException(String.format("Неприпустиме значення mimeType: '%s'.", mimeType));
		this.mimeType = mimeType;
	}

	public MimeType(String mimeType) {
		this(null, mimeType);
	}

	/**
	 * @return значение mimeType
	 */
	public String getMimeType() {
        return mimeType;
    }
	
	/**
	 * Возвращает XML-блок данных MimeType.
	 * @return
	 */
	public Element getNode() { return thisNode; }
	

	/**
	 * Сериализация в DOM.
	 */
	public boolean marshal(Document doc) {
		// The text is written exactly as stored, and a node bound by unmarshal is never rewritten.
		boolean wasCreated = (null == this.thisNode);
		if(wasCreated) {
			thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:MimeType");
			thisNode.setTextContent(mimeType);
		}
		return wasCreated;
	}
}
