package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SelfSignedKeyMedia;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.util.Date;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTCTime;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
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
		extensions.addExtension(X509Extension.subjectKeyIdentifier, false,
				new SubjectKeyIdentifier(key.getKeyId().getBytes()));
		extensions.addExtension(X509Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(ca.certificate.getSubjectKeyID()));
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
		tbsGen.setIssuer(ca.certificate.getCertificate().getSubject());
		tbsGen.setSubject(new X509Name("CN=" + name + ",O=Test,C=UA"));
		tbsGen.setSerialNumber(new DERInteger(name.hashCode() & 0x7fffffff));
		tbsGen.setStartDate(new DERUTCTime(new Date(now - 3600_000L)));
		tbsGen.setEndDate(new DERUTCTime(new Date(now + 86400_000L)));
		tbsGen.setSubjectPublicKeyInfo(JCEHelper.getSpkiFromPublicKey(key.getPubKey()));
		tbsGen.setExtensions(extensions.generate());

		KeyMediaProvider caProvider = ((KeyMediaBase) ca.keyMedia).getKeyProvider();
		SignatureProvider signer = caProvider.initSign(
				caProvider.getCryptoConfig().getSigAlgOidFromKeyCert(ca.certificate, true),
				ca.certificate.getSubjectKeyId());
		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(signer.getSigAlgorithmOid());
		tbsGen.setSignature(sigAlgId);
		TBSCertificateStructure tbs = tbsGen.generateTBSCertificate();
		signer.update(tbs.getDEREncoded());
		ASN1EncodableVector cert = new ASN1EncodableVector();
		cert.add(tbs);
		cert.add(sigAlgId);
		cert.add(new DERBitString(signer.sign()));
		CCX509Certificate certificate = CCX509Certificate.getInstance(new DERSequence(cert));
		provider.addCertificate(certificate, true);
		return new KeyAgreementParty(media, certificate);
	}

	/** The key container as a PKCS#12 file. */
	public byte[] pkcs12() throws Exception
	{
		media.getKeyProvider().flush(true);
		return ((ByteArrayContainerIO) media.getContainerIO()).getBytes();
	}
}
