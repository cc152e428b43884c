package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.gen.KeyAlgorithmIdentifier;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTCTime;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Test helper: an in-memory key container holding a DSTU 4145 (257-bit curve) signing key and a
 * self-signed certificate for it, both made by the library's own key media and signer.
 */
public final class SelfSignedKeyMedia {

	public final KeyMedia keyMedia;
	public final CCX509Certificate certificate;

	private SelfSignedKeyMedia(KeyMedia keyMedia, CCX509Certificate certificate) {
		this.keyMedia = keyMedia;
		this.certificate = certificate;
	}

	public static SelfSignedKeyMedia create(X509Name subject, Map<ASN1ObjectIdentifier, byte[]> extraExtensions)
			throws Exception {
		CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
		KeyMediaBase keyMedia = (KeyMediaBase) KeyMediaFactory.createNew(new ByteArrayContainerIO(), "password1");
		KeyMediaProvider provider = keyMedia.getKeyProvider();

		KeyAlgorithmIdentifier keyAlg = new KeyAlgorithmIdentifier(cryptoConfig, new AlgorithmIdentifier(
				DSTUObjectIdentifiers.dstu4145_pb_le, new DERSequence(DSTUObjectIdentifiers.dstu4145_pb_le_nc_257)));
		PublicKeyWithKeyId publicKey = provider.generateAsymKey(AsymKeyGenerationParameters.getBuilder()
				.setAlgorithm((KeyGenAlgorithm) keyAlg).setKeyType(KeyType.SIGNATURE).build());

		X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
		extensions.addExtension(X509Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyCertSign));
		extensions.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		extensions.addExtension(X509Extension.subjectKeyIdentifier, false,
				new SubjectKeyIdentifier(publicKey.getKeyId().getBytes()));
		extensions.addExtension(X509Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(publicKey.getKeyId().getBytes()));
		for (Map.Entry<ASN1ObjectIdentifier, byte[]> ext : extraExtensions.entrySet())
			extensions.addExtension(ext.getKey(), false, ext.getValue());

		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
		tbsGen.setIssuer(subject);
		tbsGen.setSubject(subject);
		tbsGen.setSerialNumber(new DERInteger(BigInteger.valueOf(now)));
		tbsGen.setStartDate(new DERUTCTime(new Date(now - 3600_000L)));
		tbsGen.setEndDate(new DERUTCTime(new Date(now + 30 * 86400_000L)));
		tbsGen.setSubjectPublicKeyInfo(JCEHelper.getSpkiFromPublicKey(publicKey.getPubKey()));
		tbsGen.setExtensions(extensions.generate());

		SignatureProvider signer = provider.initSign(cryptoConfig.getSigAlgOidFromKeyGenAlg(keyAlg), publicKey.getKeyId());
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
		return new SelfSignedKeyMedia(keyMedia, certificate);
	}

	/**
	 * A context over this key media (no network services configured) that trusts the certificate.
	 */
	public CCX509Context openContext() throws Exception {
		CCX509Context ctx = new CCX509Context(new Properties(), keyMedia, null);
		ctx.addCertificate(certificate, true, false);
		return ctx;
	}
}
