/*
 * Stand-in for the CA's servers, which can't be had here: the certificate authority.
 */
package com.lorrivel.standin.ca;

import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.JCEHelper;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTCTime;
import ply.bouncycastle.asn1.x509.AccessDescription;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityInformationAccess;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The certificate authority. Its DSTU 4145 key container ({@code ca.key}) and self-signed
 * certificate ({@code ca.cer}) are kept in its folder, so that a restart keeps the same CA; every
 * certificate it issues to others is recorded in {@code issued/}.
 */
public final class CertificateAuthority {

	public static final String DEFAULT_PASSWORD = "stand-in-ca";
	static final X509Name NAME = new X509Name("CN=Stand-in CA,O=Stand-in,C=UA");
	private static final long DAY = 86400_000L;

	private final File folder;
	private final String password;
	private final String ocspUrl;
	private final Map<BigInteger, CCX509Certificate> issued = new TreeMap<>();
	private final ServiceKey key;
	private long serial = System.currentTimeMillis();

	private CertificateAuthority(File folder, String password, String ocspUrl) throws Exception {
		this.folder = folder;
		this.password = password;
		this.ocspUrl = ocspUrl;
		File records = new File(folder, "issued");
		records.mkdirs();
		for (File f : records.listFiles()) {
			CCX509Certificate c = CCX509Certificate.getInstance(Files.readAllBytes(f.toPath()));
			issued.put(c.getSerialNumber(), c);
			serial = Math.max(serial, c.getSerialNumber().longValue());
		}
		key = ServiceKey.open(new File(folder, "ca.key"), password, null, (provider, k) -> {
			X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
			extensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			extensions.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
			return make(provider.initSign(provider.getCryptoConfig().getSigAlgOidFromKey(k.getPubKey()), k.getKeyId()),
					k.getKeyId(), NAME, JCEHelper.getSpkiFromPublicKey(k.getPubKey()), extensions, 3650);
		});
		Files.write(new File(folder, "ca.cer").toPath(), key.certificate.getEncoded());
	}

	/**
	 * Loads the CA kept in the folder, or makes it there, with the password of the key containers and
	 * the address of the CA's OCSP responder that the certificates it issues name (none if null).
	 */
	public static CertificateAuthority open(File folder, String password, String ocspUrl) throws Exception {
		folder.mkdirs();
		return new CertificateAuthority(folder, password, ocspUrl);
	}

	public CCX509Certificate getCertificate() {
		return key.certificate;
	}

	/**
	 * Issues and records a certificate for the key, valid for two years, with the key identifiers as
	 * the library computes them and the address of the CA's OCSP responder.
	 */
	public synchronized CCX509Certificate issue(X509Name subject, SubjectPublicKeyInfo subjectKey,
			X509ExtensionsGenerator extensions) throws Exception {
		if (ocspUrl != null)
			extensions.addExtension(X509Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		CCX509Certificate certificate = make(key.signer(), getCertificate().getSubjectKeyId(), subject, subjectKey, extensions, 730);
		Files.write(new File(folder, "issued/" + certificate.getSerialNumber().toString(16) + ".cer").toPath(),
				certificate.getEncoded());
		issued.put(certificate.getSerialNumber(), certificate);
		return certificate;
	}

	/** A certificate this CA issued, by serial number, or null (its own certificate is not among them). */
	public synchronized CCX509Certificate find(BigInteger serial) {
		return issued.get(serial);
	}

	public synchronized List<CCX509Certificate> issued() {
		return new ArrayList<>(issued.values());
	}

	/** The key of one of the CA's own services, in {@code <name>.key}, certified for the purpose; made on first call. */
	public synchronized ServiceKey serviceKey(String name, KeyPurposeId purpose) throws Exception {
		return ServiceKey.open(new File(folder, name.toLowerCase() + ".key"), password, getCertificate(), (provider, k) -> {
			X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
			extensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			extensions.addExtension(X509Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
			return issue(new X509Name("CN=Stand-in " + name + ",O=Stand-in,C=UA"),
					JCEHelper.getSpkiFromPublicKey(k.getPubKey()), extensions);
		});
	}

	/**
	 * Makes a certificate as the program's test key media issue it: the body signed by the signer,
	 * whose key has the identifier given.
	 */
	private synchronized CCX509Certificate make(SignatureProvider signer, KeyIdentifier issuerKeyId, X509Name subject,
			SubjectPublicKeyInfo subjectKey, X509ExtensionsGenerator extensions, int days) throws Exception {
		extensions.addExtension(X509Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(
				KeyIdentifier.getInstance(CryptoPolicy.getDefaultPolicy().getCryptoConfig(), subjectKey).getBytes()));
		extensions.addExtension(X509Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(issuerKeyId.getBytes()));
		long now = System.currentTimeMillis();
		serial = Math.max(serial + 1, now);
		V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
		tbsGen.setIssuer(NAME);
		tbsGen.setSubject(subject);
		tbsGen.setSerialNumber(new DERInteger(BigInteger.valueOf(serial)));
		tbsGen.setStartDate(new DERUTCTime(new Date(now - 3600_000L)));
		tbsGen.setEndDate(new DERUTCTime(new Date(now + days * DAY)));
		tbsGen.setSubjectPublicKeyInfo(subjectKey);
		tbsGen.setExtensions(extensions.generate());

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
}
