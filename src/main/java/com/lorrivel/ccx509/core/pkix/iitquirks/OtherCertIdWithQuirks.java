package com.lorrivel.ccx509.core.pkix.iitquirks;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ess.OtherCertID;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.IssuerSerial;

/**
 * OtherCertID whose IssuerSerial may hold the issuer as a bare Name instead of GeneralNames (see
 * {@link IssuerSerialWithQuirks}); a parsed instance encodes back in the form it was read.
 */
public class OtherCertIdWithQuirks extends OtherCertID {

	/**
	 * The OtherHash element as parsed (a bare SHA-1 OCTET STRING or OtherHashAlgAndValue), or null
	 * when the instance was built from an algorithm and a hash value.
	 */
	private final DEREncodable parsedCertHash;

	public OtherCertIdWithQuirks(AlgorithmIdentifier algId, byte[] digest, IssuerSerialWithQuirks issuerSerial) {
		this(algId, digest, issuerSerial, null);
	}

	private OtherCertIdWithQuirks(AlgorithmIdentifier algId, byte[] digest, IssuerSerialWithQuirks issuerSerial,
			DEREncodable parsedCertHash) {
		super(algId, digest, issuerSerial);
		this.parsedCertHash = parsedCertHash;
	}

	public static OtherCertIdWithQuirks getInstance(Object obj) {
		// A null argument returns null, and an existing instance is returned as is.
		if (null == obj || obj instanceof OtherCertIdWithQuirks)
			return (OtherCertIdWithQuirks) obj;
		else if (obj instanceof ASN1Sequence) {
			ASN1Sequence seq = (ASN1Sequence)obj;

			// OtherCertID holds a required hash and an optional IssuerSerial, so only one or two
			// elements are valid.
			if (seq.size() < 1 || seq.size() > 2)
				throw new IllegalArgumentException("OtherCertIdWithQuirks: неприпустима довжина SEQUENCE: " + seq.size());

			// The hash part is read by OtherCertID itself; the IssuerSerial is read with quirks.
			OtherCertID hashOnly = new OtherCertID(new DERSequence(seq.getObjectAt(0)));
			IssuerSerialWithQuirks issuerSerial = (seq.size() > 1)
					? IssuerSerialWithQuirks.getInstance(seq.getObjectAt(1)) : null;

			// The original hash element is kept, so encoding reproduces the bare OCTET STRING or
			// the OtherHashAlgAndValue form exactly as it was read.
			return new OtherCertIdWithQuirks(hashOnly.getAlgorithmHash(), hashOnly.getCertHash(), issuerSerial,
					seq.getObjectAt(0));
		}

		throw new IllegalArgumentException("OtherCertIdWithQuirks: непідтримуваний об'єкт у фабриці: " + obj
				.getClass().getName());
	}

	@Override
	public DERObject toASN1Object() {
		// Instances built from an algorithm and a digest are encoded by OtherCertID as usual.
		if (null == parsedCertHash)
			return super.toASN1Object();

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(parsedCertHash);
		IssuerSerial issuerSerial = getIssuerSerial();
		if (null != issuerSerial)
			v.add(issuerSerial);
		return new DERSequence(v);
	}
}
