/*
 * Declares an in-memory certificate store that takes one certificate, a collection, an array or a
 * whole certification path at a time. It can be queried by issuer and serial, by serial alone, by
 * subject key identifier, by subject principal or by selector.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public interface CertificateCache {
	
	public int getMaxSize();
	public int getSize();
	
	public void add(CCX509Certificate cert, boolean putInFixedCache);
	public void addAll(Collection<? extends CCX509Certificate> certs, boolean putInFixedCache);
	public void putAll(CCX509Certificate[] certs, boolean putInFixedCache);
	public void put(CertificationPath certPath, boolean putInFixedCache);
	
	/**
	 * Lookups by a single key return one certificate, while lookups by subject or selector, and
	 * getAll, return sets.
	 */
	public CCX509Certificate get(IssuerAndSerial issuerAndSerial);
	public CCX509Certificate get(BigInteger serial);
	public CCX509Certificate get(KeyIdentifier subjectKeyId);
	public Set<? extends CCX509Certificate> get(X500Principal subject);
	public Set<? extends CCX509Certificate> getAll();
	public Set<? extends CCX509Certificate> get(CertificateSelector selector);

	public void clear();
}
