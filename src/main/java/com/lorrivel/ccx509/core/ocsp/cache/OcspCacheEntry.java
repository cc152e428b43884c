/*
 * Wraps one BasicOcspResponse together with a fixed expiry time, which is computed once from the
 * response's producedAt time.
 */
package com.lorrivel.ccx509.core.ocsp.cache;

import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;

import java.time.Instant;

/**
 * Запис кеша з OCSP-відповіддю та часом її придатності.
 */
public final class OcspCacheEntry {
	
	private final BasicOcspResponse ocspResp;
	
	private final Instant producedAtTime;
	
	private final Instant expirationTime;
	
	public OcspCacheEntry(BasicOcspResponse ocspResp, int secondsToLive) {
		this.ocspResp = ocspResp;
		this.producedAtTime = ocspResp.getProducedAt().toInstant();
		// For example, a response produced at time T with secondsToLive 60 expires at T plus 60
		// seconds.
		this.expirationTime =  producedAtTime.plusSeconds(secondsToLive);
	}
	
	public final BasicOcspResponse getResponse() {
		return this.ocspResp;
	}
	
	public final Instant getProducedAt() {
		return this.producedAtTime;
	}
	
	public final Instant getExpirationTime() {
		return this.expirationTime;
	}
	
	public final boolean isExpired() {
		Instant now = Instant.now();
		// The entry counts as expired at exactly expirationTime and at any later moment.
		return !now.isBefore(this.expirationTime);
	}
	
	@Override
	public int hashCode() {
		return this.ocspResp.hashCode();
	}
}
