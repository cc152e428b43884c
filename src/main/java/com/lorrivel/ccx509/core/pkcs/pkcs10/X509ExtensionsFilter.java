package com.lorrivel.ccx509.core.pkcs.pkcs10;

import com.lorrivel.ccx509.core.certs.X509ExtensionEx;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * Static helpers that build a new X509Extensions from an existing one; the input set is only read,
 * never modified.
 */
public class X509ExtensionsFilter
{
	private X509ExtensionsFilter()
	{
	}
	/**
	 * Фильтрация массива расширений, значения которых исключены.
	 * @param extensions оригинальный массив расширений.
	 * @param excludedOids OID исключаемых расширений.
	 * @return Отфильтрованный массив расширений.
	 */
	public static X509Extensions exclude( X509Extensions extensions, ASN1ObjectIdentifier[] excludedOids )
	{
		Vector<ASN1ObjectIdentifier> filteredOrdering = new Vector<ASN1ObjectIdentifier>();
		Vector<X509Extension> filteredValues = new Vector<X509Extension>();

		Enumeration oids = extensions.oids();
		nextOid:
		while ( oids.hasMoreElements() )
		{
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) oids.nextElement();
			// Linear scan per OID, so cost is extensions times excluded OIDs; an empty array keeps
			// every extension and duplicates in it are harmless.
			for ( ASN1ObjectIdentifier excludedOid : excludedOids ) if ( oid.equals( excludedOid ) )
				continue nextOid;
			X509Extension ext = extensions.getExtension( oid );
			filteredOrdering.add( oid );
			filteredValues.add( ext );
		}
		// Original order is preserved for the remaining OIDs; if every OID is excluded the result
		// is an empty set.
		return new X509Extensions( filteredOrdering, filteredValues );
	}
	/**
	 * Фильтрация массива расширений, значения которых исключены.
	 * @param extensions оригинальный массив расширений.
	 * @param excludedOids OID исключаемых расширений.
	 * @return Отфильтрованный массив расширений.
	 */
	public static X509Extensions exclude( X509Extensions extensions, Collection<? extends ASN1ObjectIdentifier> excludedOids )
	{
		Vector<ASN1ObjectIdentifier> filteredOrdering = new Vector<ASN1ObjectIdentifier>();
		Vector<X509Extension> filteredValues = new Vector<X509Extension>();

		Enumeration oids = extensions.oids();
		while ( oids.hasMoreElements() )
		{
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) oids.nextElement();
			// Membership uses the collection's contains, so a HashSet gives constant-time lookup
			// while a List scans; matching relies on OID equality.
			if ( !excludedOids.contains( oid ) )
			{
				X509Extension ext = extensions.getExtension( oid );
				filteredOrdering.add( oid );
				filteredValues.add( ext );
			}
		}
	
		return new X509Extensions( filteredOrdering, filteredValues );
	}
	/**
	 * Создание набора расширений с замещением значений.
	 * @param extensions оригинальный набор расширений.
	 * @param replacements новые значения расширений.
	 * @return Набор расширений с замещёнными и добавленными значениями.
	 */
	public static X509Extensions replace( X509Extensions extensions, LinkedHashMap<? extends ASN1ObjectIdentifier, ? extends X509Extension> replacements )
	{
		Vector<ASN1ObjectIdentifier> filteredOrdering = new Vector<ASN1ObjectIdentifier>();
		Hashtable<ASN1ObjectIdentifier, X509Extension> filteredValues = new Hashtable<ASN1ObjectIdentifier, X509Extension>();		
		// Working copy so that removing consumed entries below never alters the caller's map.
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> newValues = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>( replacements );
		
		for ( Enumeration en = extensions.oids(); en.hasMoreElements(); )
		{
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) en.nextElement();
			// Every original OID keeps its original position whether or not it is replaced.
			filteredOrdering.add( oid );				
			X509Extension extension = newValues.get( oid );
			if ( null != extension )
			{
				// Removing the consumed entry leaves in newValues only OIDs absent from the
				// original, which are appended afterwards.
				newValues.remove( oid );
				filteredValues.put( oid, extension );
			}
			else
			{
				// Вариант возврата исходного значения.
				extension = extensions.getExtension( oid );
				filteredValues.put( oid, extension );
			}
		}
		
		// дополнить входящими значениями, отсутствующими в оригинальном размещении.
		Set<Map.Entry<ASN1ObjectIdentifier, X509Extension>> set = newValues.entrySet();
		// Appended OIDs follow the LinkedHashMap insertion order, after all original ones; e.g.
		// original A,B with replacements B,C gives order A,B,C with B replaced.
		for ( Iterator<Map.Entry<ASN1ObjectIdentifier,X509Extension>> it = set.iterator(); it.hasNext(); )
		{
			Map.Entry<ASN1ObjectIdentifier, X509Extension> entry = it.next();
			filteredOrdering.add( entry.getKey() );
			filteredValues.put( entry.getKey(), entry.getValue() );
		}
		
		return new X509Extensions( filteredOrdering, filteredValues );
	}
	/**
	 * Создание набора расширений с замещением значений.
	 * @param extensions оригинальный набор расширений.
	 * @param replacements новые значения расширений.
	 * @return Набор расширений с замещёнными и добавленными значениями.
	 */
	public static X509Extensions replace( X509Extensions extensions, Collection<? extends X509ExtensionEx> replacements )
	{
		Vector<ASN1ObjectIdentifier> filteredOrdering = new Vector<ASN1ObjectIdentifier>();
		Hashtable<ASN1ObjectIdentifier, X509Extension> filteredValues = new Hashtable<ASN1ObjectIdentifier, X509Extension>();
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> newValues = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>();
		// Null elements are skipped; when two elements share an id, the later one wins.
		for ( X509ExtensionEx ex : replacements )
			if ( null != ex ) newValues.put( ex.getId(), ex.getExtension() );
		
		for ( Enumeration en = extensions.oids(); en.hasMoreElements(); )
		{
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) en.nextElement();
			filteredOrdering.add( oid );				
			X509Extension extension = newValues.get( oid );
			if ( null != extension )
			{
				newValues.remove( oid );
				filteredValues.put( oid, extension );
			}
			else
			{
				// Вариант возврата исходного значения.
				extension = extensions.getExtension( oid );
				filteredValues.put( oid, extension );
			}
		}
		
		// дополнить входящими значениями, отсутствующими в оригинальном размещении.
		Set<Map.Entry<ASN1ObjectIdentifier, X509Extension>> set = newValues.entrySet();
		for ( Iterator<Map.Entry<ASN1ObjectIdentifier,X509Extension>> it = set.iterator(); it.hasNext(); )
		{
			Map.Entry<ASN1ObjectIdentifier, X509Extension> entry = it.next();
			filteredOrdering.add( entry.getKey() );
			filteredValues.put( entry.getKey(), entry.getValue() );
		}
		
		return new X509Extensions( filteredOrdering, filteredValues );
	}
}
