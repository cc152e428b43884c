/*
 * Inspects and edits the content of a key media: it reports supported features, the active key for
 * each KeyType, stored certificates, certification requests and private key identifiers, removes
 * items by KeyIdentifier, and saves or wipes the media.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;

import java.util.Collection;
import java.util.Set;

public interface KeyMediaManagement {
	
	public Set<? extends KeyMediaProviderFeature> getFeatures();

	public KeyIdentifier getActiveKeyId(KeyType keyType);

	/**
	 * Сертифікати, що зберігаються на носії.
	 * 
	 * @return перелік сертифікатів.
	 */
	public Collection<? extends CCX509Certificate> getMediaCertificateList();

	public Collection<? extends CertificateRequestContainer> getCertificationRequests();

	public Set<KeyIdentifier> getPrivateKeyIds();

	public Collection<KeyIdentifier> getPendingKeyIds();

	
	
	
	/**
	 * Removals, flush and purge report failure through CCX509KeyContainerException. They take the
	 * same KeyIdentifier type that getPrivateKeyIds and getActiveKeyId return.
	 */
	public void removeCertificateFromMedia(KeyIdentifier identifier) throws CCX509KeyContainerException;
	public void removeCertificationRequest(KeyIdentifier identifier, boolean asRemoved) throws CCX509KeyContainerException;
	public void removePrivateKey(KeyIdentifier identifier) throws CCX509KeyContainerException;
	
	public void flush(boolean attrReadyRequest) throws CCX509KeyContainerException;
	public void purgeMedia() throws CCX509KeyContainerException;

}
