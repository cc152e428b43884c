/*
 * Keeps the outcome of one archive time-stamp check: the certificates, revocation entries and
 * unsigned attributes that matched an ATSHashIndexV3 hash index, together with that time-stamp.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;

import java.util.ArrayList;
import java.util.List;

public class ATSValidationResult {

	/**
	 * {@link CCX509Certificate}(s);
	 */
	private final List<CCX509Certificate> validatedCerts;
	/**
	 * {@link RevocationInfoChoice}(s);
	 */
	private final List<RevocationInfoChoice> validatedRevInfo;
	/**
	 * {@link X509AttributeSet};
	 */
	private final X509AttributeSet validatedUnsignedAttrs;
	
	private final TimestampImpl archiveTimeStamp;
	
	
	/**
	 * The certificate and revocation lists are copied into new ArrayLists, so later changes to the
	 * source result do not show here; a null validationResult or null list throws
	 * NullPointerException.
	 */
	public ATSValidationResult(ATSHashIndexV3.ValidationResult validationResult, TimestampImpl archiveTimeStamp) {
		validatedCerts = new ArrayList<>(validationResult.getValidatedCerts());
		validatedRevInfo = new ArrayList<>(validationResult.getValidatedRevInfo());
		validatedUnsignedAttrs = new X509AttributeSet(validationResult.getValidatedUnsignedAttributes());
		this.archiveTimeStamp = archiveTimeStamp;
	}
	
	/**
	 * Returns the internal list itself; the wildcard type blocks adding elements but not removing
	 * them.
	 */
	public final List<? extends CCX509Certificate> getValidatedCerts() {
		return this.validatedCerts;
	}
	
	public final List<? extends RevocationInfoChoice> getValidatedRevInfo() {
		return this.validatedRevInfo;
	}

	public final X509AttributeSet getValidatedUnsignedAttributes() {
		return this.validatedUnsignedAttrs;
	}
	
	public final TimestampImpl getATS() {
		return this.archiveTimeStamp;
	}
	
}
