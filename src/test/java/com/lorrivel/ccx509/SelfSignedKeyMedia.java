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
import java.util.Collections;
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

	/** Serial number of the last certificate issued: each one gets its own. */
	private static long serial = System.currentTimeMillis();

	public final KeyMedia keyMedia;
	public final CCX509Certificate certificate;

	private SelfSignedKeyMedia(KeyMedia keyMedia, CCX509Certificate certificate) {
		this.keyMedia = keyMedia;
		this.certificate = certificate;
	}

	public static SelfSignedKeyMedia create(X509Name subject, Map<ASN1ObjectIdentifier, byte[]> extraExtensions)
			throws Exception {
		return create(subject, extraExtensions, false);
	}

	/** As above, with the extra extensions marked critical or not. */
	public static SelfSignedKeyMedia create(X509Name subject, Map<ASN1ObjectIdentifier, byte[]> extraExtensions,
			boolean critical) throws Exception {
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
		for (Map.Entry<ASN1ObjectIdentifier, byte[]> ext : extraExtensions.entrySet())
			extensions.addExtension(ext.getKey(), critical, ext.getValue());
		CCX509Certificate certificate = issue(provider, publicKey, subject, subject, publicKey, extensions);
		provider.addCertificate(certificate, true);
		return new SelfSignedKeyMedia(keyMedia, certificate);
	}

	/**
	 * A new key container whose signing key is certified by the issuer's key, with the given
	 * extensions: it holds that certificate in place of its self-signed one.
	 */
	public static SelfSignedKeyMedia issuedBy(SelfSignedKeyMedia issuer, X509Name subject,
			X509ExtensionsGenerator extensions) throws Exception {
		SelfSignedKeyMedia media = create(subject, Collections.emptyMap());
		CCX509Certificate certificate = issue(((KeyMediaBase) issuer.keyMedia).getKeyProvider(),
				new PublicKeyWithKeyId(issuer.certificate.getPublicKey(), issuer.certificate.getSubjectKeyId()),
				issuer.certificate.getCertificate().getSubject(), subject,
				new PublicKeyWithKeyId(media.certificate.getPublicKey(), media.certificate.getSubjectKeyId()), extensions);
		KeyMediaProvider provider = ((KeyMediaBase) media.keyMedia).getKeyProvider();
		provider.removeCertificate(media.certificate.getSubjectKeyId());
		provider.addCertificate(certificate, true);
		return new SelfSignedKeyMedia(media.keyMedia, certificate);
	}

	/** A signer with this container's key, as a certificate body is signed. */
	public SignatureProvider signer() throws Exception {
		KeyMediaProvider provider = ((KeyMediaBase) keyMedia).getKeyProvider();
		return provider.initSign(provider.getCryptoConfig().getSigAlgOidFromKey(certificate.getPublicKey()),
				certificate.getSubjectKeyId());
	}

	/**
	 * Issues a certificate for the subject's key, with the given extensions and the key identifiers:
	 * its body is signed with the issuer's key held by the signer's key container.
	 */
	public static CCX509Certificate issue(KeyMediaProvider signerProvider, PublicKeyWithKeyId issuerKey, X509Name issuer,
			X509Name subject, PublicKeyWithKeyId subjectKey, X509ExtensionsGenerator extensions) throws Exception {
		extensions.addExtension(X509Extension.subjectKeyIdentifier, false,
				new SubjectKeyIdentifier(subjectKey.getKeyId().getBytes()));
		extensions.addExtension(X509Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(issuerKey.getKeyId().getBytes()));
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
		tbsGen.setIssuer(issuer);
		tbsGen.setSubject(subject);
		tbsGen.setSerialNumber(new DERInteger(BigInteger.valueOf(++serial)));
		tbsGen.setStartDate(new DERUTCTime(new Date(now - 3600_000L)));
		tbsGen.setEndDate(new DERUTCTime(new Date(now + 30 * 86400_000L)));
		tbsGen.setSubjectPublicKeyInfo(JCEHelper.getSpkiFromPublicKey(subjectKey.getPubKey()));
		tbsGen.setExtensions(extensions.generate());

		SignatureProvider signer = signerProvider.initSign(
				signerProvider.getCryptoConfig().getSigAlgOidFromKey(issuerKey.getPubKey()), issuerKey.getKeyId());
		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(signer.getSigAlgorithmOid());
		tbsGen.setSignature(sigAlgId);
		TBSCertificateStructure tbs = tbsGen.generateTBSCertificate();
		signer.update(tbs.getDEREncoded());

		ASN1EncodableVector cert = new ASN1EncodableVector();
		cert.add(tbs);
		cert.add(sigAlgId);
		cert.add(new DERBitString(signer.sign()));
		return CCX509Certificate.getInstance(new DERSequence(cert));
	}

	/** The key container written out, as its file holds it. */
	public static byte[] containerBytes(KeyMedia media) throws Exception {
		((KeyMediaBase) media).getKeyProvider().flush(true);
		return ((ByteArrayContainerIO) ((KeyMediaBase) media).getContainerIO()).getBytes();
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
