/*
 * An ESSCertIDv2 whose DER encoding writes the hash algorithm, then the certificate hash as an
 * octet string, then the IssuerSerial when present. A SHA-256 algorithm identifier is written only
 * when a flag captured at construction allows it.
 */
package com.lorrivel.ccx509.core.pkix.iitquirks;

import com.lorrivel.ccx509.core.crypto.CryptoOids;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.IssuerSerial;

public class ESSCertIDv2WithQuirks extends ESSCertIDv2 {

	/**
	 * Field initializers run after the super constructor, so this sees the algorithm that was
	 * parsed or passed in; it is true only when that algorithm was SHA-256.
	 */
	private final boolean sha256Quirk = this.getHashAlgorithm().getAlgorithm().equals(CryptoOids.id_sha256);

	public ESSCertIDv2WithQuirks(ASN1Sequence seq) {
		super(seq);
	}
	
	public ESSCertIDv2WithQuirks(AlgorithmIdentifier algId, byte[] certHash) {
		super(algId, certHash);
	}

	public ESSCertIDv2WithQuirks(AlgorithmIdentifier algId, byte[] certHash, IssuerSerial issuerSerial) {
		super(algId, certHash, issuerSerial);
	}

	@Override
	public DERObject toASN1Object() {
	    ASN1EncodableVector v = new ASN1EncodableVector();

	    AlgorithmIdentifier hashAlgorithm = getHashAlgorithm();

		// Any algorithm other than SHA-256 is always written.
		if (!hashAlgorithm.getAlgorithm().equals(CryptoOids.id_sha256) || this.sha256Quirk) {
			v.add(hashAlgorithm);
		}

	    byte[] certHash = getCertHash();
	    v.add(new DEROctetString(certHash).toASN1Object());

	    IssuerSerial issuerSerial = getIssuerSerial();
	    if (issuerSerial != null) {
	        v.add(issuerSerial);
	    }

	    return new DERSequence(v);
    }
}
