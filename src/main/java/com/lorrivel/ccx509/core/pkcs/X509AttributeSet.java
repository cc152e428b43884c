/*
 * Holds attributes in an ArrayList, searched by type in list order and encoded on demand into a
 * DER set. A set built from a decoded ASN1Set keeps that set, and toASN1Set returns it unchanged
 * until add, removeFirst or removeAll clears it. The copy constructor carries the kept set over;
 * the other constructors and fromAttributeList start without one. Type lookups compare with
 * equals, so the first match is the attribute added or decoded earliest.
 */
package com.lorrivel.ccx509.core.pkcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.pkcs.Attribute;

/**
 * Ordered list of attributes (SET OF Attribute). Several attributes of one type may stand side by
 * side; an attribute object that is already held is not added a second time.
 */
public class X509AttributeSet
	extends ASN1Encodable
	implements Iterable<X509Attribute>
{
	/**
	 * List order is the order getFirst, getAll and removeFirst search and the order elements go
	 * into a newly built set.
	 */
	private final ArrayList<X509Attribute>	attributes;
	/**
	 * The set as it was decoded. It is kept while the list is unchanged, so a decoded set is
	 * encoded again with its original bytes.
	 */
	private ASN1Set							encodedSet;
	
	public X509AttributeSet()
	{
		this.attributes = new ArrayList<X509Attribute>();
		this.encodedSet = null;
	}
	
	/**
	 * The new list holds the same attribute objects as right, so later adds or removes on one set
	 * do not show in the other, but values added to a shared attribute show in both.
	 */
	public X509AttributeSet(X509AttributeSet right)
	{
		this.attributes = new ArrayList<X509Attribute>(right.attributes);
		this.encodedSet = right.encodedSet;
	}
	
	public X509AttributeSet(Collection<? extends X509Attribute> attributes)
	{
		this.attributes = new ArrayList<X509Attribute>(attributes);
		this.encodedSet = null;
	}
	
	/**
	 * Every element goes through X509Attribute.getInstance, and the decoded set is kept so
	 * toASN1Set can return it as is.
	 */
	public X509AttributeSet(ASN1Set set)
	{
		this.attributes = new ArrayList<X509Attribute>();
		Enumeration<?> en = set.getObjects();
		while (en.hasMoreElements())
		{
			this.attributes.add(X509Attribute.getInstance(en.nextElement()));
		}
		this.encodedSet = set;
	}
	
	/**
	 * Null gives null, and an X509AttributeSet is returned as the same object, not a copy.
	 */
	public static X509AttributeSet getInstance(Object obj)
	{
		if (null == obj || obj instanceof X509AttributeSet)
			return (X509AttributeSet) obj;
		else if (obj instanceof ASN1Set)
			return new X509AttributeSet((ASN1Set) obj);
		else
			throw new IllegalArgumentException(
					"X509AttributeSet: непідтримуваний об'єкт у фабриці: " +
					obj.getClass().getName());
	}
	
	/**
	 * Adds straight to the list without add's check, so one Attribute passed twice yields two
	 * entries.
	 */
	public static X509AttributeSet fromAttributeList(Collection<? extends Attribute> attributes)
	{
		X509AttributeSet set = new X509AttributeSet();
		for (Attribute attr : attributes)
		{
			set.attributes.add(new X509Attribute(attr));
		}
		return set;
	}
	
	public boolean isEmpty()
	{
		return this.attributes.isEmpty();
	}
	
	/**
	 * The duplicate check is by reference: an equal but distinct attribute object is still
	 * appended. The kept encoding is dropped on both paths.
	 */
	public boolean add(X509Attribute attr)
	{
		for (X509Attribute held : this.attributes)
		{
			if (held == attr)
			{
				// The attribute may have gained values since it was added.
				this.encodedSet = null;
				return false;
			}
		}
		this.attributes.add(attr);
		this.encodedSet = null;
		return true;
	}
	
	/**
	 * Goes through add, so attributes already held by reference are skipped. An empty right leaves
	 * the kept encoding in place.
	 */
	public void addAll(X509AttributeSet right)
	{
		for (X509Attribute attr : right.attributes)
		{
			add(attr);
		}
	}
	
	public boolean containsAttribute(ASN1ObjectIdentifier type)
	{
		return null != getFirst(type);
	}
	
	public X509Attribute getFirst(ASN1ObjectIdentifier type)
	{
		for (X509Attribute attr : this.attributes)
		{
			if (attr.getType().equals(type))
				return attr;
		}
		return null;
	}
	
	/**
	 * Returns a new list, empty when nothing matches; changing it does not change the set.
	 */
	public List<X509Attribute> getAll(ASN1ObjectIdentifier type)
	{
		ArrayList<X509Attribute> found = new ArrayList<X509Attribute>();
		for (X509Attribute attr : this.attributes)
		{
			if (attr.getType().equals(type))
				found.add(attr);
		}
		return found;
	}
	
	/**
	 * Removes only the earliest match; when nothing matches it returns null and the kept encoding
	 * stays.
	 */
	public X509Attribute removeFirst(ASN1ObjectIdentifier type)
	{
		for (Iterator<X509Attribute> it = this.attributes.iterator(); it.hasNext();)
		{
			X509Attribute attr = it.next();
			if (attr.getType().equals(type))
			{
				it.remove();
				this.encodedSet = null;
				return attr;
			}
		}
		return null;
	}
	
	/**
	 * The kept encoding is dropped only when at least one attribute was removed.
	 */
	public boolean removeAll(ASN1ObjectIdentifier type)
	{
		boolean removed = false;
		for (Iterator<X509Attribute> it = this.attributes.iterator(); it.hasNext();)
		{
			if (it.next().getType().equals(type))
			{
				it.remove();
				removed = true;
			}
		}
		if (removed)
			this.encodedSet = null;
		return removed;
	}
	
	/**
	 * Without a kept encoding each call builds a new DERSet from attr.toASN1() of every attribute.
	 */
	public ASN1Set toASN1Set()
	{
		if (null != this.encodedSet)
			return this.encodedSet;
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (X509Attribute attr : this.attributes)
		{
			v.add(attr.toASN1());
		}
		return new DERSet(v);
	}
	
	@Override
	public DERObject toASN1Object()
	{
		return toASN1Set();
	}
	
	@Override
	public Iterator<X509Attribute> iterator()
	{
		return this.attributes.iterator();
	}
}
