/*
 * Keeps a read-only copy of the trust-anchor certificates given at construction and returns that
 * same collection on every call.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.TrustedAnchorList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Клас, що є контейнером списку сертифікатів ЦЗО
 * {@link com.lorrivel.ccx509.TrustedAnchorList}.
 * 
 */
public class TrustedAnchorListImpl implements TrustedAnchorList {

	private Collection<? extends CCX509Certificate> trustedAnchors;

	public TrustedAnchorListImpl(Collection<? extends CCX509CertificateInfo> trustedAnchorList) {

		ArrayList<CCX509Certificate> list = new ArrayList<CCX509Certificate>();

		for (CCX509CertificateInfo cert : trustedAnchorList) {
			// Each element is cast to CCX509Certificate, so any other CCX509CertificateInfo
			// implementation fails with ClassCastException here; later changes to the caller's
			// collection are not seen.
			list.add((CCX509Certificate) cert);
		}

		trustedAnchors = Collections.unmodifiableCollection(list);
	}
	
	/**
	 * Повертає список сертифікатів відомих ЦЗО
	 * 
	 * @return - незмінний список сертифікатів
	 */
	@Override
	public Collection<? extends CCX509Certificate> getCertificates() {
		return trustedAnchors;
	}

}
