/*
 * Holds an ordered, read-only list of CCX509Certificate objects and converts it to and from an
 * ASN.1 SEQUENCE of certificates. The static parse overloads feed into each other: bytes are
 * wrapped in a stream, and the stream is read as one ASN.1 object. Each element of that object is
 * then turned into a certificate by CCX509Certificate.getInstance. getInstance picks a parser by
 * the argument's type and wraps the result in a PkiPath. Each constructor copies its input into a
 * fresh list, makes it unmodifiable and caches its hash, so equals and hashCode agree for the
 * object's whole life.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * List of chain of certificates in PKCS#7/CMS compatible form.
 * 
 * @see CCX509Certificate
 *
 */
public class PkiPath extends ASN1Encodable {

	/**
	 * After construction this is always an unmodifiable copy, and getCertificates returns it
	 * directly, so callers cannot change it.
	 */
	private List<CCX509Certificate> pkiPath;
	
	/**
	 * Computed once, because the sealed list can no longer be resized or have elements replaced.
	 */
	private final int hashCodeValue;
	
	public static List<? extends CCX509Certificate> parse(DEREncodable obj) 
		throws IllegalArgumentException, CertificateParsingException {

		// Anything other than a sequence is rejected here, and that includes null. An empty
		// sequence yields an empty list.
		if (!(obj instanceof ASN1Sequence)) {
			throw new IllegalArgumentException("PkiPath: Неприпустимий формат списку сертифікатів");
		}
		
		ASN1Sequence seq = (ASN1Sequence) obj;
		ArrayList<CCX509Certificate> certList = new ArrayList<>();
		Enumeration<DEREncodable> en = seq.getObjects();
		
		while (en.hasMoreElements()) {
			DEREncodable o = en.nextElement();
			// Sequence order is kept, so index 0 of the result is the first encoded certificate.
			CCX509Certificate cert = CCX509Certificate.getInstance(o);
			certList.add(cert);
		}
		
		return certList;
	}
	
	public static List<? extends CCX509Certificate> parse(InputStream is) 
			throws IllegalArgumentException, IOException, CertificateParsingException {

		ASN1InputStream ais = new ASN1InputStream(is);
		
		try {
			// Only the first ASN.1 object is read, and any bytes after it are ignored.
			DERObject obj = ais.readObject();
			return parse(obj);
			
		}
		finally {
			// Runs even when parsing fails, so the ASN1InputStream is closed on every path out of
			// this method.
			ais.close();
		}
	}
	
	public static List<? extends CCX509Certificate> parse(byte[] bytes) 
		throws IllegalArgumentException, CertificateParsingException {

		try {
			return parse(new ByteArrayInputStream(bytes));
		}
		catch (IOException e) {
			// The IOException is turned into IllegalArgumentException, so byte-array callers see
			// only format errors and CertificateParsingException.
			throw new IllegalArgumentException(
					"Неприпустимий формат списку сертифікатів PkiPath.", e);
		}
	}
	
	public static PkiPath getInstance(Object obj) 
			throws IllegalArgumentException, CertificateParsingException {
		
		// A null argument comes back as null rather than throwing. An existing PkiPath is returned
		// as is, not copied.
		if (null == obj || obj instanceof PkiPath) {
			return (PkiPath) obj;
		}
		
		// Streams are checked first, then DEREncodable, then byte[]. Any other type reaches the
		// exception below.
		if (obj instanceof InputStream) {
			try {
				List<? extends CCX509Certificate> certList = parse((InputStream) obj);
				return new PkiPath(certList);
			}
			catch (IOException e) {
				throw new IllegalArgumentException(
						"Неприпустимий формат списку сертифікатів PkiPath.", e);
			}
		}
		
		if (obj instanceof DEREncodable) {
			List<? extends CCX509Certificate> certList = parse((DEREncodable) obj);
			return new PkiPath(certList);
		}
		
		if (obj instanceof byte[]) {
			List<? extends CCX509Certificate> certList = parse((byte[]) obj);
			return new PkiPath(certList);
		}
		
		throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці PkiPath: " + 
				obj.getClass().getName());
	}
	
	public PkiPath() {
		pkiPath = new ArrayList<CCX509Certificate>();
		pkiPath = Collections.unmodifiableList(pkiPath);
		
		hashCodeValue = pkiPath.hashCode();
	}
	
	public PkiPath(Collection<? extends CCX509Certificate> path) {
		
		pkiPath = new ArrayList<CCX509Certificate>(path);
		pkiPath = Collections.unmodifiableList(pkiPath);
		
		hashCodeValue = pkiPath.hashCode();
	}
	
	public PkiPath(Collection<? extends CCX509Certificate> path, CCX509Certificate endUserCert) {
		
		pkiPath = new ArrayList<CCX509Certificate>(path);
		
		// The end-user certificate is appended after the given path, so it is always the last
		// element.
		pkiPath.add(endUserCert);
		pkiPath = Collections.unmodifiableList(pkiPath);
		
		hashCodeValue = pkiPath.hashCode();
	}
	
	public List<? extends CCX509Certificate> getCertificates() {
		return pkiPath;
	}

	/**
	 * A list of zero or one certificates counts as sorted. For [A, B], the list is sorted only
	 * when B's issuer name equals A's subject, so a sorted list runs from issuer toward the
	 * certificate it issued.
	 */
	public boolean isSorted() {
		
		if (pkiPath.size() < 2) {
			return true;
		}
		
		// Each certificate must be the issuer of the next one.
		
		for (int i = 0; i < pkiPath.size() - 1; i++) {
			
			CCX509Certificate cert = pkiPath.get(i);
			CCX509Certificate certNext = pkiPath.get(i+1);
			
			X500Principal subject = cert.getSubjectX500Principal();
			X500Principal issuer = certNext.getIssuerX500Principal();
			
			if (!issuer.equals(subject)) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean equals(Object other) {
		
		if (other == null || !(other instanceof PkiPath)) {
			return false;
		}
		
		PkiPath right = (PkiPath) other;
		// Compares element by element, so two paths holding the same certificates in a different
		// order are not equal.
		return pkiPath.equals(right.pkiPath);
	}
	
	/*
	 PKCS#7:
	 
	   ExtendedCertificatesAndCertificates ::= 
		 			SEQUENCE OF ExtendedCertificateOrCertificate
		 			
	   ExtendedCertificateOrCertificate ::= CHOICE {
			certificate Certificate, 
		 				-- X.509
			extendedCertificate [0] IMPLICIT 
			 				 ExtendedCertificate }
	 */
	@Override
	public DERObject toASN1Object() {
		
		// Writes the certificates in list order as a DER SEQUENCE, the shape that
		// parse(DEREncodable) reads back.
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		for (CCX509Certificate cert : pkiPath) {
			v.add(cert);
		}
		
		return new DERSequence(v);
	}

	@Override
	public int hashCode() {
		return hashCodeValue;
	}
	
	
}
