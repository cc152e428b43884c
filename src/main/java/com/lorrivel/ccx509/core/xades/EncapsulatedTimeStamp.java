/*
 * Specializes the Base64-wrapped PKI element for xades:EncapsulatedTimeStamp in the XAdES v1.3.2
 * namespace. It repeats the parent's read and write logic with a fixed element name. On reading,
 * it removes all whitespace before decoding.
 */
package com.lorrivel.ccx509.core.xades;

import java.util.Base64;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncapsulatedTimeStamp extends EncapsulatedPKIDataType {

	public EncapsulatedTimeStamp(String id, byte[] value) {
		super(id, value);
	}

	public EncapsulatedTimeStamp(Element thisNode, String id, byte[] value) {
		super(thisNode, id, value);
	}

	static public EncapsulatedTimeStamp unmarshal(Element thisNode) throws MarshalException {
		String id = thisNode.getAttribute("Id");

		String valueBase64 = thisNode.getTextContent();
		if(null == valueBase64 || valueBase64.isEmpty())
			throw new MarshalException(String.format("Відсутнє або пусте значення елемента %s.", thisNode.getNodeName()));

		try {
			// Stripping every whitespace character first lets line-wrapped Base64 decode with the
			// basic decoder, which would otherwise reject it; any remaining format error becomes a
			// MarshalException with the element name.
			byte[] value = Base64.getDecoder().decode(valueBase64.replaceAll("\\s", ""));
			
			return new EncapsulatedTimeStamp(thisNode, id, value);
		} catch (Exception e) {
			throw new MarshalException(String.format("Помилка у форматі значення елемента %s: %s", thisNode.getNodeName(), e.getLocalizedMessage()), e);
		}
	}

	public boolean marshal(Document doc) {
		// A node already bound, including one from unmarshal, makes this a no-op that returns
		// false.
		boolean wasCreated = (null == thisNode);
		if(wasCreated) {
			thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:EncapsulatedTimeStamp");
			if(null != id)
				thisNode.setAttribute("Id", id);
			
			String valueBase64 = Base64.getEncoder().encodeToString(getValue());
			thisNode.setTextContent(valueBase64);
		}
		
		return wasCreated;
	}
}
