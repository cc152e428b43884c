/*
 * A certificate store that asks a CMP server at a fixed URL for certificates by subject key
 * identifier. It then filters the server's answer with the caller's selector. It holds no
 * connection between calls, so close has nothing to release.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public class CMPCertStore implements ICertStore {

	private final String cmpServerUrl;
	
	public CMPCertStore(String cmpServerUrl) {
		
		this.cmpServerUrl = Objects.requireNonNull(cmpServerUrl);
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.core.certs.ICertStore#getCertificates(com.lorrivel.ccx509.core.pkix.CertificateSelector)
	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException {
		
		KeyIdentifier keyId = selector.getSubjectKeyId();
		// A selector without a subject key identifier gets an empty set, and no request is sent.
		if (null == keyId) {
			return Collections.emptySet();
		}
		
		try {
			Set<? extends CCX509Certificate> certList = IITCMPCertRequestor.loadCertificates(
					cmpServerUrl, 
					keyId);
			
			Set<? extends CCX509Certificate> matches = selector.getMatches(certList);
			return matches;
			
		} catch (IOException e) {
			// Failures while loading are reported as CCX509CertificateLoadException, with the
			// IOException as the cause.
			throw new CCX509CertificateLoadException(e);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.core.certs.ICertStore#close()
	 */
	@Override
	public void close() {
	}
}
