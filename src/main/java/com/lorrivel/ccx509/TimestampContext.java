/*
 * Hashes data in one of two modes fixed at construction: building a timestamp request, or checking
 * data against an existing timestamp. Callers feed bytes through update and then call the finalize
 * method that matches the mode; the other finalize method throws. Creation uses the caller's
 * digest algorithm. Verification uses the algorithm named in the stamp's message imprint, so both
 * sides hash the data the same way.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.Arrays;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class TimestampContext {
	protected Hash hasher;
	/**
	 * True selects request creation; false selects verification against stamp.
	 */
	protected boolean creating_ts;
	/**
	 * Set once the digest is finished; after that, update rejects any further data.
	 */
	protected boolean done;
	protected TimestampImpl stamp;
	protected CCX509TimeStampRequest request;
	private final boolean requestCertificates;

	// конструктор контекста формування штампу
	TimestampContext(AlgorithmIdentifier digestAlgId, boolean requestCertificates) throws CCX509UnsupportedAlgorithmException {
        this.hasher = DigestFactory.getInstance(digestAlgId);
        this.creating_ts = true;
        this.done = false;
        this.requestCertificates = requestCertificates;
		
	}
	
	// конструктор контекста перевірки штампу
	TimestampContext(TimestampImpl stamp) throws CCX509UnsupportedAlgorithmException {
		AlgorithmIdentifier digestAlgId = stamp.getMessageImprint().getHashAlgorithm();    	
	    this.hasher = DigestFactory.getInstance(digestAlgId);
	    this.creating_ts = false;
	    this.done = false;
	    this.stamp = stamp;
	    this.requestCertificates = false;
	}
	
	public void update(byte[] data, int offset, int length) {
		if (this.done) {
			throw new CCX509RuntimeException("Гешування даних позначки часу вже було завершено.");
		}
		this.hasher.update(data, offset, length);   
	}
	
	public CCX509TimeStampRequest finalize_create() {
		if (!this.creating_ts) {
			throw new CCX509RuntimeException("Спроба виробити запит на позначку часу під час перевірки позначки часу.");
		}			
		// A repeated call returns the same request instead of finishing the hash a second time.
		if (this.done) {
			return this.request;
		}
		
		this.done = true;
		
		byte[] digestValue = this.hasher.doFinal();		
		AlgorithmIdentifier digestAlgId = this.hasher.getAlgId();
		this.request = new CCX509TimeStampRequest(digestAlgId, digestValue, this.requestCertificates);
		return this.request;
	}
	
	public boolean finalize_verify() {
		if (this.creating_ts) {
			throw new IllegalStateException("Спроба перевірити позначки часу під час вироблення запиту на позначку часу.");
		}
		
		byte[] digestValue = this.hasher.doFinal();
		this.done = true;
		byte[] timestampDigest = this.stamp.getMessageImprint().getHashedMessage();
		// The recomputed digest must match the imprint byte for byte; arrays of different lengths
		// also give false.
		if (Arrays.equals(digestValue, timestampDigest)) {
			return true;			
		}
		return false;
	}
}
