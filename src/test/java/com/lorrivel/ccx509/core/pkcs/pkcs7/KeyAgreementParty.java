/*
 * Builds one party for the encryption tests. It creates a new in-memory key container with
 * password "password1", generates a key agreement key in it using the algorithm taken from the
 * CA's certificate, and has the CA's key provider issue a certificate for that key. The
 * certificate has subject "CN=<name>,O=Test,C=UA" and a critical keyUsage of keyAgreement. The key
 * must exist before the certificate can be issued for it. The certificate is then stored in the
 * party's own provider, and both the media and the certificate are returned.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Test helper: a party of the encryption job, a new PKCS#12 key container (password "password1") with a
 * key agreement key and its certificate from a test CA.
 */
public final class KeyAgreementParty
{
	public final KeyMediaBase media;
	public final CCX509Certificate certificate;

	private KeyAgreementParty(KeyMediaBase media, CCX509Certificate certificate)
	{
		this.media = media;
		this.certificate = certificate;
	}

	public static KeyAgreementParty create(SelfSignedKeyMedia ca, String name) throws Exception
	{
		KeyMediaBase media = (KeyMediaBase) KeyMediaFactory.createNew(new ByteArrayContainerIO(), "password1");
		KeyMediaProvider provider = media.getKeyProvider();
		PublicKeyWithKeyId key = provider.generateAsymKey(AsymKeyGenerationParameters.getBuilder()
				.setAlgorithm(ca.certificate).setKeyType(KeyType.KEY_AGREEMENT).build());

		X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
		extensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyAgreement));
		// The CA signs with its own provider; its key is identified by public key and subject key
		// id, and the issuer name is the subject of the CA certificate.
		CCX509Certificate certificate = SelfSignedKeyMedia.issue(((KeyMediaBase) ca.keyMedia).getKeyProvider(),
				new PublicKeyWithKeyId(ca.certificate.getPublicKey(), ca.certificate.getSubjectKeyId()),
				ca.certificate.getCertificate().getSubject(), new X509Name("CN=" + name + ",O=Test,C=UA"), key, extensions);
		provider.addCertificate(certificate, true);
		return new KeyAgreementParty(media, certificate);
	}
}
