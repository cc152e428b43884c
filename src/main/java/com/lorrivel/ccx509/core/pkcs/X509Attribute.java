/*
 * Holds one attribute as a type OID plus an ordered list of values, built from any of three
 * library Attribute classes or from a raw two-element SEQUENCE, and encodes it back as SEQUENCE {
 * type, SET OF values }. The value list is the working copy, while valuesSet caches the ASN1Set
 * form: it is kept from the source when parsed and otherwise built on first encoding. addValue
 * clears that cache so the next encoding includes the new value. Equality, hashing and ordering
 * look only at the type OID, so instances can be keyed or sorted by type.
 */
package com.lorrivel.ccx509.core.pkcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.x509.Attribute;

public class X509Attribute
	implements Comparable<X509Attribute>, Iterable<DEREncodable>
{
	private ASN1ObjectIdentifier	attrType;
	private ArrayList<DEREncodable>	attrValues;
	/**
	 * Cached ASN1Set form of the values; null means it must be rebuilt from attrValues before
	 * encoding.
	 */
	private	ASN1Set					valuesSet;
	
	public X509Attribute(ASN1ObjectIdentifier attrType)
	{
		this.attrType = attrType;
		this.attrValues = new ArrayList<DEREncodable>();
		this.valuesSet = null;
	}
	
	public X509Attribute(ASN1ObjectIdentifier attrType, DEREncodable value)
	{
		this.attrType = attrType;
		this.attrValues = new ArrayList<DEREncodable>();
		this.attrValues.add(value);
		this.valuesSet = null;
	}
	
	/**
	 * Copies the value list into a new list but shares the cached set, so adding to the copy
	 * clears only the copy's cache.
	 */
	public X509Attribute(X509Attribute right)
	{
		this.attrType = right.attrType;
		this.attrValues = new ArrayList<DEREncodable>(right.attrValues);
		this.valuesSet = right.valuesSet;
	}
	
	/**
	 * Expects exactly { OID, SET }; a wrong element type raises ClassCastException, which is
	 * rethrown as IllegalArgumentException with the cause attached.
	 */
	public X509Attribute(ASN1Sequence seq)
	{
		if (seq.size() != 2)
            throw new IllegalArgumentException(
            		"X509Attribute: неприпустима довжина послідовності: " + seq.size());
        try
        {
            this.attrType = new ASN1ObjectIdentifier(((ASN1ObjectIdentifier)seq.getObjectAt(0)).getId());
            this.attrValues = new ArrayList<DEREncodable>();
            this.valuesSet = (ASN1Set)seq.getObjectAt(1);
            
            for (int index = 0; index < this.valuesSet.size(); ++index)
            {
            	DEREncodable v = this.valuesSet.getObjectAt(index);
            	this.attrValues.add(v);
            }
        }
        catch (IllegalArgumentException | ClassCastException e)
        {
        	throw new IllegalArgumentException(
        			"X509Attribute: помилка у форматі: " + e.getLocalizedMessage(), e);
        }
	}
	
	public X509Attribute(Attribute attr)
	{
		this.attrType = attr.getAttrType();
		this.attrValues = new ArrayList<DEREncodable>();
		// The source's value set is kept as the cache, so encoding an unchanged attribute reuses
		// it instead of building a new set.
		this.valuesSet = attr.getAttrValues();
		
        for (int index = 0; index < this.valuesSet.size(); ++index)
        {
        	DEREncodable v = this.valuesSet.getObjectAt(index);
        	this.attrValues.add(v);
        }
	}
	
	public X509Attribute(ply.bouncycastle.asn1.cms.Attribute attr)
	{
		this.attrType = new ASN1ObjectIdentifier(attr.getAttrType().getId());
		this.attrValues = new ArrayList<DEREncodable>();
		this.valuesSet = attr.getAttrValues();
		
        for (int index = 0; index < this.valuesSet.size(); ++index)
        {
        	DEREncodable v = this.valuesSet.getObjectAt(index);
        	this.attrValues.add(v);
        }
	}
	
	public X509Attribute(ply.bouncycastle.asn1.pkcs.Attribute attr)
	{
		this.attrType = new ASN1ObjectIdentifier(attr.getAttrType().getId());
		this.attrValues = new ArrayList<DEREncodable>();
		this.valuesSet = attr.getAttrValues();
		
        for (int index = 0; index < this.valuesSet.size(); ++index)
        {
        	DEREncodable v = this.valuesSet.getObjectAt(index);
        	this.attrValues.add(v);
        }
	}
	
	/**
	 * Null passes through as null. The x509 Attribute check comes before the cms and pkcs ones,
	 * and any other type throws.
	 */
	public static X509Attribute getInstance(Object o)
	{
		if (null == o || o instanceof X509Attribute)
			return (X509Attribute) o;
		else if (o instanceof Attribute)
			return new X509Attribute((Attribute) o);
		else if (o instanceof ply.bouncycastle.asn1.cms.Attribute)
			return new X509Attribute((ply.bouncycastle.asn1.cms.Attribute) o);
		else if (o instanceof ply.bouncycastle.asn1.pkcs.Attribute)
			return new X509Attribute((ply.bouncycastle.asn1.pkcs.Attribute) o);
		else if (o instanceof ASN1Sequence)
			return new X509Attribute((ASN1Sequence) o);
		else
			throw new IllegalArgumentException(
					"X509Attribute: непідтримуваний об'єкт у фабриці: " +
					o.getClass().getName());
	}
	
	public ASN1ObjectIdentifier getType()
	{
		return this.attrType;
	}
	
	/**
	 * Returns the internal list itself; changes made through it do not reset valuesSet, unlike
	 * addValue.
	 */
	public Collection<DEREncodable> getValues()
	{
		return this.attrValues;
	}
	
	/**
	 * Null when there are no values; otherwise the first value in insertion or parse order.
	 */
	public DEREncodable getFirstValue()
	{
		if (this.isEmpty())
			return null;
		else
			return this.attrValues.iterator().next();
	}
	
	public boolean isEmpty()
	{
		return this.attrValues.isEmpty();
	}
	
	/**
	 * A value equal to an existing one is not added and leaves the cache intact; a new value is
	 * appended and clears valuesSet.
	 */
	public boolean addValue(ASN1Encodable newValue)
	{
		if (this.attrValues.contains(newValue))
			return false;
		else
		{
			this.attrValues.add(newValue);
			this.valuesSet = null;
			
			return true;
		}
	}
	
	/**
	 * Only the type OID is compared, so two attributes of the same type with different values
	 * count as equal. hashCode likewise uses only the type.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (null == obj || !(obj instanceof X509Attribute))
			return false;
		
		X509Attribute right = (X509Attribute) obj;
		
		if (!this.attrType.equals(right.attrType))
			return false;
		
		return true;
	}

	@Override
	public int hashCode()
	{
		return this.attrType.hashCode();
	}
	
	/**
	 * Compares the dotted OID strings as text, so "1.2.10" sorts before "1.2.9". The result is 0
	 * exactly when the ids match, which agrees with equals.
	 */
	@Override
	public int compareTo(X509Attribute right)
	{
		return this.attrType.getId().compareTo(right.attrType.getId());
	}
	
	@Override
	public Iterator<DEREncodable> iterator()
	{
		return this.attrValues.iterator();
	}
	
	/**
	 * Builds a DERSet from the values on first use and caches it. DER set ordering means the
	 * encoded order may differ from the order of attrValues.
	 */
	public ASN1Set getValuesASN1Set()
	{
		if (null != this.valuesSet)
			return this.valuesSet;
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (DEREncodable value : this.attrValues)
		{
			v.add(value);
		}
		
		this.valuesSet = new DERSet(v);
		return this.valuesSet;
	}
	
	public ASN1Sequence toASN1()
	{
		ASN1Set values = this.getValuesASN1Set();
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(this.attrType);
		v.add(values);
		
		return new DERSequence(v);
	}
	
	@Override
	public String toString()
	{
		// Shows the OID and the value count, for example "{1.2.3: 2}" for two values.
		return String.format("{%s: %d}", this.attrType.getId(), this.attrValues.size());
	}
}
