/*
 * Holds an optional Id and a non-null byte value for a PKI data element, and converts it to and
 * from a DOM element whose text is the Base64 of the value. An instance either wraps a node read
 * by unmarshal or starts with none. marshal builds the node only in the second case, while
 * updateValue rewrites the text of whatever node is bound, so thisNode decides what each call
 * does.
 */
package com.lorrivel.ccx509.core.xades;

import java.util.Base64;
import java.util.Objects;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Класс для упаковки PKI-данных.
 * Атрибут Id и сами данные.
 */
public class EncapsulatedPKIDataType {
	/**
	 * Null until marshal creates the element or unmarshal supplies it; once set, marshal leaves it
	 * alone.
	 */
	protected Element thisNode;
	protected final String id;
	protected final byte[] value;

	public EncapsulatedPKIDataType(String id, byte[] value) {
		this(null, id, value);
	}
	
	protected EncapsulatedPKIDataType(Element thisNode, String id, byte[] value) {
		this.thisNode = thisNode;
		this.id = id;
		this.value = Objects.requireNonNull(value);
	}
	
	public Element getNode() { return thisNode; }
	
	public String getId() {
		return this.id;
	}
	
	public byte[] getValue() {
		return this.value;
	}

	static public EncapsulatedPKIDataType unmarshal(Element thisNode) throws MarshalException {

		// DOM getAttribute gives an empty string rather than null when Id is absent, so
		// unmarshalled instances hold "" there.
		String id = thisNode.getAttribute("Id");

		String valueBase64 = thisNode.getTextContent();
		if(null == valueBase64 || valueBase64.isEmpty())
			throw new MarshalException(String.format("Відсутнє або пусте значення елемента %s.", thisNode.getNodeName()));

		try {
			// The basic decoder rejects whitespace, so Base64 split over lines fails here and is
			// rethrown as MarshalException naming the element.
			byte[] value = Base64.getDecoder().decode(valueBase64);
			
			return new EncapsulatedPKIDataType(thisNode, id, value);
		} catch (Exception e) {
			throw new MarshalException(String.format("Помилка у форматі значення елемента %s: %s", thisNode.getNodeName(), e.getLocalizedMessage()), e);
		}
	}

	public boolean marshal(Document doc, String ns, String name) {
		// Returns true only when this call built the node; a bound node is neither rebuilt nor
		// refreshed, so later value changes need updateValue.
		boolean wasCreated = (null == thisNode);
		if(wasCreated) {
			thisNode = doc.createElementNS(ns, name);
			if(null != id)
				thisNode.setAttribute("Id", id);
			
			String valueBase64 = Base64.getEncoder().encodeToString(getValue());
			thisNode.setTextContent(valueBase64);
		}
		
		return wasCreated;
	}

	/** 
	 * Обновляет значение ноды, если элемент уже связан с блоком ноды
	 */
	public void updateValue() {
		if (null != thisNode) {
			String valueBase64 = Base64.getEncoder().encodeToString(getValue());
			thisNode.setTextContent(valueBase64);			
		}		
	}
}
