package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Клас для представлення даних SafeBag, закодованих у форматі ASN.1.
 *
 */
public class SafeContents implements DEREncodable, Cloneable {

	// Список об'єктів SafeBag.
	protected ArrayList<SafeBag> bagList;

	/**
	 * Повернути об'єкт <code>SafeContents</code>, який відповідає
	 * переданому ASN1Encodable.
	 *
	 * @param safeBagList
	 * 			список об'єктів <code>SafeBag</code>
	 *
	 * @return об'єкт SafeContents, що відповідає переданому
	 * 			ASN1Encodable.
	 */
	public static SafeContents getInstance(Object safeBagList)
	{
		if ( null == safeBagList )
			return null;
		if ( safeBagList instanceof SafeContents )
			return (SafeContents)safeBagList;
		// Each element of the sequence is decoded as a SafeBag in the constructor, so a bad bag
		// fails the whole call.
		if ( safeBagList instanceof ASN1Sequence )
			return new SafeContents( (ASN1Sequence)safeBagList );
		throw new IllegalArgumentException("SafeContents: непідтримуваний тип об'єкту у фабриці: " +
				safeBagList.getClass().getName());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SafeContents sc = (SafeContents)super.clone();
		// The list is copied so that adding or removing bags in the clone does not affect the
		// original; the SafeBag objects themselves are still shared.
		sc.bagList = new ArrayList<SafeBag>( bagList );
		return sc;
	}

	/**
	 * Конструктор копіювання.
	 * @param right початковий об'єкт <code>SafeContents</code>.
	 */
	public SafeContents(SafeContents right) {
		// A shallow copy: the new list holds the same SafeBag instances as the source.
		bagList = new ArrayList<SafeBag>( right.bagList );
	}

	/**
	 * Конструктор.
	 */
	public SafeContents() {
		bagList = new ArrayList<SafeBag>();
	}

	/**
	 * Конструктор.
	 * @param bagList список об'єктів типу <code>SafeBag</code>.
	 */
	public SafeContents(Collection<? extends SafeBag> bagList) {
		this.bagList = new ArrayList<SafeBag>( bagList );
	}

	/**
	 * Конструктор.
	 * @param safeBagList закодовані об'єкти типу <code>SafeBag</code>.
	 *
	 * @throws IllegalArgumentException при помилці у форматі.
	 */
	public SafeContents(ASN1Sequence safeBagList) {
		bagList = new ArrayList<SafeBag>();
		Enumeration<?> en = safeBagList.getObjects();
		while ( en.hasMoreElements() ) {
			try {
				// Each element must itself be a sequence; a failure on any element aborts the
				// whole parse with no partial result.
				ASN1Sequence bagSeq = ASN1Sequence.getInstance(en.nextElement());
				SafeBag bag = SafeBagFactory.getInstance(bagSeq);
				bagList.add(bag);
			}
			catch ( IllegalArgumentException e ) {
				throw new IllegalArgumentException("Неприпустимий формат SafeBag.", e);
			}
		}
	}

	/**
	 * Повернути список об'єктів SafeBag у об'єкті.
	 * @return список об'єктів SafeBag.
	 *
	 */
	public List<SafeBag> getBagList() {
		// Returns the internal list itself, so changes made through it alter this object and its
		// encoding.
		return bagList;
	}

	/**
	 * Повернути об'єкт у представленні ASN.1.
	 *
	 * @see ply.bouncycastle.asn1.DEREncodable#getDERObject()
	 *
	 * @return представлення об'єкту у базовому --- ASN.1 форматі.
	 */
	@Override
	public DERObject getDERObject() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		Iterator<? extends SafeBag> it = bagList.iterator();
		// Bags are encoded in list order, which keeps the order read from the input sequence.
		while ( it.hasNext() )
			v.add( it.next() );
		return new DERSequence(v);
	}
}
