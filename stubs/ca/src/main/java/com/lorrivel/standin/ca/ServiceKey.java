/*
 * Stand-in for the CA's servers, which can't be had here: the key of the CA or of one of its services.
 */
package com.lorrivel.standin.ca;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.jce.CipherJCEProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.gen.KeyAlgorithmIdentifier;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

import java.io.File;
import java.util.Properties;

import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The key of the CA or of one of its services, a DSTU 4145 key container of the program's own kind
 * in a file, holding the key and its certificate.
 */
public final class ServiceKey {

	/** Makes the certificate of a new key, signing with the container's keys where it must. */
	interface Certifier {
		CCX509Certificate certify(KeyMediaProvider provider, PublicKeyWithKeyId key) throws Exception;
	}

	static {
		// as the library's context does before it opens a key container
		CipherJCEProvider.init();
	}

	public final CCX509Certificate certificate;
	private final CCX509Certificate issuer;
	private final KeyMediaBase media;
	private final AlgorithmIdentifier algorithm;

	private ServiceKey(KeyMediaBase media, CCX509Certificate certificate, CCX509Certificate issuer) throws Exception {
		this.media = media;
		this.certificate = certificate;
		this.issuer = issuer == null ? certificate : issuer;
		algorithm = new AlgorithmIdentifier(signer().getSigAlgorithmOid());
	}

	/**
	 * Opens the key container kept in the file, or makes it there with a new key certified by the
	 * certifier; the issuer's certificate (none: self-signed) is what the key's context trusts.
	 */
	static ServiceKey open(File file, String password, CCX509Certificate issuer, Certifier certifier) throws Exception {
		CCX509FileContainerIO io = new CCX509FileContainerIO(file.getPath());
		if (file.exists()) {
			KeyMediaBase media = (KeyMediaBase) KeyMediaFactory.getInstance(new Properties(), io, password);
			return new ServiceKey(media, media.getKeyProvider().getCertificateList().iterator().next(), issuer);
		}
		CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
		KeyMediaBase media = (KeyMediaBase) KeyMediaFactory.createNew(io, password);
		KeyMediaProvider provider = media.getKeyProvider();
		KeyAlgorithmIdentifier keyAlg = new KeyAlgorithmIdentifier(cryptoConfig, new AlgorithmIdentifier(
				DSTUObjectIdentifiers.dstu4145_pb_le, new DERSequence(DSTUObjectIdentifiers.dstu4145_pb_le_nc_257)));
		PublicKeyWithKeyId key = provider.generateAsymKey(AsymKeyGenerationParameters.getBuilder()
				.setAlgorithm((KeyGenAlgorithm) keyAlg).setKeyType(KeyType.SIGNATURE).build());
		CCX509Certificate certificate = certifier.certify(provider, key);
		provider.addCertificate(certificate, true);
		provider.flush(true);
		return new ServiceKey(media, certificate, issuer);
	}

	/** A library context over the service's key container, to sign CMS with; it trusts the issuer. */
	public CCX509Context context() throws Exception {
		CCX509Context ctx = new CCX509Context(new Properties(), media, null);
		ctx.addCertificate(issuer, true, false);
		return ctx;
	}

	/** Signs data with the service key, as a certificate body is signed. */
	public byte[] sign(byte[] data) throws Exception {
		SignatureProvider signer = signer();
		signer.update(data);
		return signer.sign();
	}

	public AlgorithmIdentifier algorithm() {
		return algorithm;
	}

	SignatureProvider signer() throws Exception {
		KeyMediaProvider provider = media.getKeyProvider();
		return provider.initSign(provider.getCryptoConfig().getSigAlgOidFromKey(certificate.getPublicKey()),
				certificate.getSubjectKeyId());
	}
}
