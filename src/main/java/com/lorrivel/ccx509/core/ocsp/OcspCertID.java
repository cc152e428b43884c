/*
 * Represents an OCSP CertID (hash algorithm, issuer name hash, issuer key hash, serial) that can
 * serve as a set or map key: its hash code is computed once at construction, and equals compares
 * by value against any CertID. Factories can wrap an existing CertID. They can also hash the
 * issuer name of a certificate and the public key of its issuer, using a configured or a given
 * digest. Or they can start from an issuer principal, a serial and a key identifier when no issuer
 * certificate is available.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;

import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class OcspCertID extends CertID {

	/**
	 * Computed once in each constructor from the issuer name hash, issuer key hash and serial,
	 * which are the same fields that equals compares.
	 */
	private final int hashCodeValue;

	private static final int calcHashCode(CertID certId) {
		int hash = certId.getIssuerNameHash().hashCode() * 31 + certId.getIssuerKeyHash().hashCode();
		// Each step multiplies by 31 before adding the next part, so the order of the three values
		// affects the result.
		hash = hash * 31 + certId.getSerialNumber().getPositiveValue().hashCode();
		return hash;
	}
	
	public OcspCertID(AlgorithmIdentifier hashAlgorithm, ASN1OctetString issuerNameHash, ASN1OctetString issuerKeyHash, DERInteger serialNumber) {
		super(hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber);
		this.hashCodeValue = calcHashCode(this);
	}

	public OcspCertID(ASN1Sequence seq) {
		super(seq);
		this.hashCodeValue = calcHashCode(this);
	}

	public static OcspCertID getInstance(CertID certId) {
		return new OcspCertID(
							certId.getHashAlgorithm()
							, certId.getIssuerNameHash()
							, certId.getIssuerKeyHash()
							, certId.getSerialNumber()
						);
	}
	
	public static OcspCertID getInstance( CCX509Certificate cert
										, CCX509Certificate issuer_cert ) throws CCX509UnsupportedAlgorithmException  {
		// The digest algorithm is chosen by CryptoConfig based on the certificate being checked.
		AlgorithmIdentifier digestAlgId = CryptoConfig.getDigestAlgIdForOcspCertId(cert);
		return getInstance(digestAlgId, cert, issuer_cert);
	}
	
	public static OcspCertID getInstance( AlgorithmIdentifier digestAlgId
										, CCX509Certificate cert
										, CCX509Certificate issuer_cert ) throws CCX509UnsupportedAlgorithmException {
		SubjectPublicKeyInfo issuerPublicKeyInfo = issuer_cert.getSubjectPublicKeyInfo();
		Hash digest = DigestFactory.getInstance(digestAlgId);
		
		// The name hash covers the DER encoding of the issuer name as it is written in cert, not
		// the subject name read from issuer_cert.
		byte[] data = cert.getCertificate().getTBSCert().getIssuer().getDEREncoded();
		digest.update(data);
		byte[] digestValue = digest.doFinal();
		DEROctetString osIssuerDNHash = new DEROctetString(digestValue);
		// Reset so that the key hash below starts from a fresh digest state.
		digest.reset();
		
		// Only the bit-string contents of the issuer key are hashed, without the algorithm
		// identifier or the BIT STRING header.
		data = issuerPublicKeyInfo.getPublicKeyData().getBytes();
		digest.update(data);
		digestValue = digest.doFinal();
		DEROctetString osPubKeyHash = new DEROctetString(digestValue);
		
		DERInteger serial = cert.getCertificate().getTBSCert().getSerialNumber();
		
		OcspCertID certid = new OcspCertID(digestAlgId, osIssuerDNHash, osPubKeyHash, serial);
		
		return certid;
	}
	
	public static OcspCertID getInstance( AlgorithmIdentifier digestAlgId
										, X500Principal issuer
										, BigInteger serial
										, KeyIdentifier keyId ) throws CCX509UnsupportedAlgorithmException {
		Hash digest = DigestFactory.getInstance(digestAlgId);

		byte[] data = issuer.getEncoded();
		digest.update(data);
		byte[] digestValue = digest.doFinal();
		DEROctetString ostrIssuerDNHash = new DEROctetString(digestValue);
		
		// Without an issuer certificate, the key identifier bytes are used as the key hash as they
		// are, not hashed. When keyId is null, the field becomes a zero-filled array as long as
		// the digest output, for example 32 bytes for a 256-bit digest.
		if(null != keyId)
			digestValue = keyId.getBytes();
		else {
			digestValue = new byte[digest.getDigestSize()];
		}
		DEROctetString ostrPubKeyHash = new DEROctetString(digestValue); 
		
		DERInteger derSerial = new DERInteger(serial);
		
		OcspCertID certid = new OcspCertID(digestAlgId, ostrIssuerDNHash, ostrPubKeyHash, derSerial);
		return certid;

	}

	
	@Override
	public int hashCode() {
		return hashCodeValue;
	}
	
	@Override
	public String toString() {
		CryptoAlgsConfig.DigestAlgDescriptor desc = 
				CryptoAlgsConfig.getDigestDescriptorUnsafe(
						this.getHashAlgorithm().getAlgorithm());
		String digestAlgName = desc != null
							 ? desc.getJCEAlgName()
							 : this.getHashAlgorithm().getAlgorithm().getId();		
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("serial=%s hashAlgId=%s issuerNameHash=%s issuerKeyHash=%s"
								, this.getSerialNumber().getPositiveValue().toString()
								, digestAlgName
								, DSTUUtils.toHex(this.getIssuerNameHash().getOctets())
								, DSTUUtils.toHex(this.getIssuerKeyHash().getOctets()
										)));
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Accepts any CertID, not only OcspCertID, and ignores the hash algorithm, so two IDs
		// built with different digests but identical hash bytes and serial are equal.
		if( (obj == null) || !(obj instanceof CertID) )
			return false;
		if( obj == this )
			return true;
		
		CertID other = (CertID) obj;
		if(!Arrays.equals(this.getIssuerKeyHash().getOctets(), other.getIssuerKeyHash().getOctets()))
			return false;
		if(!Arrays.equals(this.getIssuerNameHash().getOctets(), other.getIssuerNameHash().getOctets()))
			return false;
		if(!this.getSerialNumber().equals(other.getSerialNumber()))
			return false;
		
		return true;
	}
}
