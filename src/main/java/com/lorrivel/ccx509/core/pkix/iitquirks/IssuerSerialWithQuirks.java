/*
 * An IssuerSerial that can encode its issuer either as standard GeneralNames or, when the quirks
 * flag is set, as a bare directory Name. getInstance parses a two-element sequence, trying
 * GeneralNames first and falling back to a Name, and sets the flag to match. Re-encoding therefore
 * reproduces the form the input used. Without the flag, encoding defers to the parent; with it,
 * encoding writes the first directoryName, the serial, and the issuerUID when one is present.
 */
package com.lorrivel.ccx509.core.pkix.iitquirks;

import com.lorrivel.ccx509.core.utils.X509NameUtils;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;
import ply.bouncycastle.asn1.x509.X509Name;

public class IssuerSerialWithQuirks extends IssuerSerial {

	private boolean quirks;

	public IssuerSerialWithQuirks(boolean quirks, IssuerSerial issuerSerial) {
		super(issuerSerial.getIssuer(), issuerSerial.getSerial());
		
		this.quirks = quirks;
	}


	public IssuerSerialWithQuirks(boolean quirks, GeneralNames names, DERInteger serial) {
		super(names, serial);
		
		this.quirks = quirks;
	}

	public IssuerSerialWithQuirks(boolean quirks, X509Name issuer, DERInteger serial) {
		super(new GeneralNames(new GeneralName(issuer)), serial);
		
		this.quirks = quirks;
	}

	public IssuerSerialWithQuirks(boolean quirks, X500Name issuer, DERInteger serial) {
		super(new GeneralNames(new GeneralName(issuer)), serial);
		
		this.quirks = quirks;
	}

	public IssuerSerialWithQuirks(boolean quirks, X500Principal issuer, DERInteger serial) {
		super(new GeneralNames(new GeneralName(X509NameUtils.toX500Name(issuer))), serial);
		
		this.quirks = quirks;
	}

	public static IssuerSerialWithQuirks getInstance(Object obj) {
		// Null is returned as null and an existing instance as is; other types, including a plain
		// IssuerSerial, fall through to the exception below.
		if (null == obj || obj instanceof IssuerSerialWithQuirks)
			return (IssuerSerialWithQuirks) obj;
		else if (obj instanceof ASN1Sequence) {
			ASN1Sequence seq = (ASN1Sequence)obj;

			// Only issuer and serial are accepted, so a three-element form carrying an issuerUID
			// is rejected.
			if (seq.size() == 2) {
				GeneralNames issuer;
				boolean quirks;
				try {
					issuer = GeneralNames.getInstance(seq.getObjectAt(0));
					quirks = false;
				} catch (Exception e) {
					// Issuer encoded as a bare Name instead of GeneralNames.
					X500Name dirName = X500Name.getInstance(seq.getObjectAt(0));
					issuer = new GeneralNames(new GeneralName(dirName));
					// Recording the bare form makes toASN1Object re-encode the issuer the same way
					// it arrived.
					quirks = true;
				}
				DERInteger serial = DERInteger.getInstance(seq.getObjectAt(1));

				return new IssuerSerialWithQuirks(quirks, issuer, serial);
			} else {
				throw new IllegalArgumentException("IssuerSerialWithQuirks: неприпустима довжина SEQUENCE: " + seq.size());
			}
		}

		throw new IllegalArgumentException("IssuerSerialWithQuirks: непідтримуваний об'єкт у фабриці: " + obj
				.getClass().getName());
	}

	@Override
	public DERObject toASN1Object()	{
		if (!this.quirks)
		{
			return super.toASN1Object();
		}

		ASN1EncodableVector v = new ASN1EncodableVector();

		GeneralName[] names = super.getIssuer().getNames();

		GeneralName dirName = null;

		// The first directoryName wins and any other names are dropped; if there is none, encoding
		// fails with IllegalStateException.
		for (GeneralName name : names) {
			if (name.getTagNo() == GeneralName.directoryName) {
			    dirName = name;
			    break;
			}
		}
		if (null == dirName) {
			throw new IllegalStateException("У GeneralNames відсутнє directoryName.");
		}

		// Adds the Name itself rather than the tagged GeneralName, which gives the bare-Name form
		// that the fallback in getInstance parses.
		v.add(dirName.getName());
		v.add(this.getSerial());

		if (this.getIssuerUID() != null)
		{
			v.add(this.getIssuerUID());
		}

		return new DERSequence(v);
	}

	public boolean hasQuirks() {
		return quirks;
	}
}
