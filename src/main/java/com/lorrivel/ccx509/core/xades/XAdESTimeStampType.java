/*
 * Reads and writes an XAdES time-stamp element, whose children are Include, ReferenceInfo, an
 * optional ds:CanonicalizationMethod and one or more EncapsulatedTimeStamp entries. unmarshal
 * turns an existing DOM element into an instance bound to that same element, and marshal builds a
 * new element only while no element is bound. The bound element is state shared by the methods:
 * once it is set, marshal leaves the DOM alone and addSignatureTimeStamp appends new time-stamp
 * nodes straight to it. replaceTimeStamp swaps one entry in the time-stamp list for a new value
 * built on the old entry's node.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Позначка часу сутністі XAdES-T
 */
public class XAdESTimeStampType {
    
	/**
	 * Null for an object built for writing, and reset to null when marshal produces no children;
	 * while non-null it is the DOM element this object mirrors, and marshal will not rebuild it.
	 */
	private Element thisNode;
	/**
	 * Атрибут Id
	 */
	private final String id;
	/**
	 * Список об'єктів (елемент Include)
	 */
	private final List<IncludeType> includeList;
	/**
	 * Список посилань (елемент ReferenceInfo)
	 */
    private final List<ReferenceInfoType> referenceInfoList;
    /**
     * Метод канонізації
     */
    private final String canonicalizationMethod;
    /**
     * Значення позначки часу
     */
    private List<EncapsulatedTimeStamp> encapTimeStampValueList;
    /**
     * Конструктор
     * @param thisNode
     * @param id
     * @param includeList
     * @param referenceInfoList
     * @param canonicalizationMethod
     * @param timeStampBytes
     */
    public XAdESTimeStampType(Element thisNode, String id, Collection<? extends IncludeType> includeList
    		, Collection<? extends ReferenceInfoType> referenceInfoList
    		, String canonicalizationMethod, EncapsulatedTimeStamp timeStampBytes)
    {
    	this.thisNode = thisNode;
    	this.id = id;
    	// The collection is copied, so later changes to the caller's collection do not reach this
    	// object; null stays null and marshal then skips this group.
    	this.includeList = includeList == null ? null : new ArrayList<>(includeList);
    	this.referenceInfoList = referenceInfoList == null ? null : new ArrayList<>(referenceInfoList);
    	// Canonicalization method is mandatory in this constructor; null here fails with
    	// NullPointerException.
    	this.canonicalizationMethod = Objects.requireNonNull(canonicalizationMethod);
    	// A single time stamp becomes a one-element list; null leaves the list null, so marshal
    	// writes no EncapsulatedTimeStamp and addSignatureTimeStamp creates the list on first use.
    	if (timeStampBytes != null) {
    		this.encapTimeStampValueList = new ArrayList<>();
    		encapTimeStampValueList.add(timeStampBytes);
    	} else 
    		this.encapTimeStampValueList = null;
    }

    /**
     * Конструктор
     * @param thisNode
     * @param id
     * @param includeList
     * @param referenceInfoList
     * @param canonicalizationMethod
     * @param timeStampBytesList
     */
    public XAdESTimeStampType(Element thisNode, String id, Collection<? extends IncludeType> includeList
    		, Collection<? extends ReferenceInfoType> referenceInfoList
    		, String canonicalizationMethod, Collection<EncapsulatedTimeStamp> timeStampBytesList)
    {
    	this.thisNode = thisNode;
    	this.id = id;
    	this.includeList = includeList == null ? null : new ArrayList<>(includeList);
    	this.referenceInfoList = referenceInfoList == null ? null : new ArrayList<>(referenceInfoList);
    	// Canonicalization method is optional here, as in the element; null means none.
    	this.canonicalizationMethod = canonicalizationMethod;
    	// Null stays null, while an empty collection gives an empty list; marshal writes nothing
    	// for either.
    	this.encapTimeStampValueList = timeStampBytesList == null ? null : new ArrayList<>(timeStampBytesList);
    }
    
	public Element getNode() { return thisNode; }

    /**
     * Повернути список об'єктів (елемент Include))
     * @return
     */
    public List<IncludeType> getInclude() {
        // Callers get a read-only view that still reflects later additions made through this
        // object.
        if (null != this.includeList)
    	    return Collections.unmodifiableList(this.includeList);
        return null;
    }
    /**
     * Повернути метод канонізації
     * @return
     */
    public String getCanonicalizationMethod() { return this.canonicalizationMethod; }

    /**
     * Значення позначки часу
     * @return
     */
    public List<EncapsulatedPKIDataType> getTimeStampValues() { 
    	// The read-only view is typed as a list of the supertype, so callers cannot put other
    	// EncapsulatedPKIDataType kinds into it.
    	if (null != encapTimeStampValueList)
        return Collections.unmodifiableList(encapTimeStampValueList);
    	return null;
    }
    
    /**
     * The lists built here are never null, even when no matching children exist, so a parsed
     * object has empty rather than null Include and ReferenceInfo lists; MarshalException is
     * raised for a CanonicalizationMethod without Algorithm or for zero EncapsulatedTimeStamp
     * children.
     */
    public static XAdESTimeStampType unmarshal(Element thisNode) throws MarshalException, CCX509UnsupportedAlgorithmException {
		String id = MyXMLUtils.getNodeAttributeString(thisNode, "Id");
		String canonicalizationMethod = null;
    	ArrayList<IncludeType> includeList = new ArrayList<>();
    	ArrayList<ReferenceInfoType> referenceInfoList = new ArrayList<>();
    	ArrayList<EncapsulatedTimeStamp> encapTimeStampValueList = new ArrayList<>();
    	
		List<Element> includeNodeList = MyXMLUtils.getChildsWithLocalNameNSUri(thisNode, "http://uri.etsi.org/01903/v1.3.2#", "Include");
		if (!includeNodeList.isEmpty()) {
			for (Element includeNode : includeNodeList) {
				IncludeType include = IncludeType.unmarshal(includeNode);
				includeList.add(include);
			}
		}
		
		List<Element> referenceInfoNodes = 
				MyXMLUtils.getChildsWithLocalNameNSUri(thisNode, "http://uri.etsi.org/01903/v1.3.2#", "ReferenceInfo");
		for(Element referenceInfoNode : referenceInfoNodes) {
			ReferenceInfoType referenceInfo = ReferenceInfoType.unmarshal(referenceInfoNode);
			referenceInfoList.add(referenceInfo);
		}
		
		Element canonMethodNode = 
				MyXMLUtils.getChildWithLocalNameNSUri(thisNode, "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
		// CanonicalizationMethod is optional in the element, but if present it must carry
		// Algorithm. When absent the value stays null and no CanonicalizationMethod element is
		// written by marshal().
		if (null != canonMethodNode) {
			canonicalizationMethod = MyXMLUtils.getNodeAttributeString(canonMethodNode, "Algorithm");
			if (null == canonicalizationMethod)
				throw new MarshalException("Відсутній атрибут Algorithm в елементі CanonicalizationMethod.");
		}
		List<Element> encapTimeStampNodes;
		encapTimeStampNodes = MyXMLUtils.getChildsWithLocalNameNSUri(thisNode, "http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp");				
		// At least one time-stamp value is required, so an element without any is rejected instead
		// of yielding an empty list.
		if (encapTimeStampNodes.isEmpty())
			throw new MarshalException("Відсутні значення позначок часу EncapsulatedeTimeStamp.");
		for (Element encapTimeStampNode : encapTimeStampNodes) {
			EncapsulatedTimeStamp timeStampValue = EncapsulatedTimeStamp.unmarshal(encapTimeStampNode);
			encapTimeStampValueList.add(timeStampValue);
		}

    	// The parsed element itself is passed in, so the result is bound and its marshal returns
    	// false without touching the DOM.
    	return new XAdESTimeStampType(thisNode, id, includeList, referenceInfoList, canonicalizationMethod, encapTimeStampValueList);
    }
    /**
     * 
     * @param doc
     * @param ns - ns
     * @param name - ім'я елемента
     * @return
     */
    public boolean marshal(Document doc, String ns, String name)
    {
    	// True only when no element is bound yet; this value is also the normal return value.
    	boolean wasCreated = null == thisNode;
    	if (wasCreated) {
    		// The namespace and element name come from the caller, so one class can write the time
    		// stamp under whichever element name is needed.
    		thisNode = doc.createElementNS(ns, name);
    		if (null != this.id)
    			thisNode.setAttribute("Id", this.id);

    		if (null != includeList) {
    		   for(IncludeType include : this.includeList) {
    			  include.marshal(doc);
    			  // A child is appended only if it has a node after its own marshal; under DOM
    			  // rules, appending a node that already has a parent moves it here.
    			  if (include.getNode() != null)
    		        thisNode.appendChild(include.getNode());
    		   }
    		}
    		if (null != this.referenceInfoList) {
    		   for(ReferenceInfoType referenceInfo : this.referenceInfoList) {
       		       referenceInfo.marshal(doc);
       		       if (referenceInfo.getNode() != null)
                     thisNode.appendChild(referenceInfo.getNode());
    		   }
    		}
    		if (null != this.canonicalizationMethod) {
    		   // The qualified name carries the ds prefix, bound to the xmldsig namespace, as the
    		   // element is created.
    		   Element canonMethodNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:CanonicalizationMethod"); 
    		   canonMethodNode.setAttribute("Algorithm", this.canonicalizationMethod);
    		   thisNode.appendChild(canonMethodNode);
    		}
    		if (null != this.encapTimeStampValueList) {
    		   for(EncapsulatedTimeStamp encapTimeStampValue : this.encapTimeStampValueList) {
      			   encapTimeStampValue.marshal(doc);
     			   if (encapTimeStampValue.getNode() != null)
    		          thisNode.appendChild(encapTimeStampValue.getNode());
    		   }
    		}
    		// If no child was written, for example when all lists are null or empty and there is
    		// no canonicalization method, the element is dropped and an Id alone does not keep it;
    		// thisNode goes back to null, so a later call tries again.
    		if (null == thisNode.getFirstChild()) {
    			thisNode = null;
    			return false;
    		}
    	}
    	
		return wasCreated;
    }   
    /**
     * Добавити позначку часу
     * @param encapTimeStampValue
     */
    public void addSignatureTimeStamp(EncapsulatedTimeStamp encapTimeStampValue) {
    	// The list is created lazily for an object built with a null time-stamp value.
    	boolean listCreated = encapTimeStampValueList == null;
    	if (listCreated)
    		encapTimeStampValueList = new ArrayList<>();
		encapTimeStampValueList.add(encapTimeStampValue);
		// For a bound object, the new value is marshalled into the same owner document and
		// appended only when its marshal reports that it created its node now; an unbound object
		// only updates the list, which is written at the next marshal.
		if (null != thisNode) {
			Document doc = thisNode.getOwnerDocument();
			if (encapTimeStampValue.marshal(doc))
	    	  thisNode.appendChild(encapTimeStampValue.getNode());
		}
    } 

    /**
     * Замінити позначку часу
     * @param prevValue - попереднє значення позначки часу
     * @param newTimeStamp - нова позначка часу - контейнер
     * @return
     */
    public boolean replaceTimeStamp (EncapsulatedPKIDataType prevValue, TimestampImpl newTimeStamp) {

		// Searches by object identity; an equal but distinct object is not found and the method
		// returns false.
		for (int i = 0; i < this.encapTimeStampValueList.size(); i++) {
			EncapsulatedPKIDataType value = this.encapTimeStampValueList.get(i);
			
			if (value == prevValue) { // порівняння за посиланням на об'єкт
				byte[] encoded = newTimeStamp.getDEREncoded();
				// The replacement keeps the old entry's node and Id, so no DOM element is created
				// or moved here; only the DER bytes from the new time stamp differ.
				EncapsulatedTimeStamp newValue = new EncapsulatedTimeStamp(value.getNode(), value.getId(), encoded);
				// Removing and then inserting at index i keeps the entry at the same position in
				// the list.
				this.encapTimeStampValueList.remove(i);
				this.encapTimeStampValueList.add(i, newValue);
				newValue.updateValue();
  		        return true;
			}
		}
		return false;
    }
}
