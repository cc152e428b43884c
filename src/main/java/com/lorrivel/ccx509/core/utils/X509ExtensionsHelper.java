/*
 * Reads and rewrites X.509 extensions kept in a map keyed by extension OID, and parses
 * distribution-point extensions into lists of points and CRL URIs. The extended-key-usage methods
 * look up the entry under X509Extension.extendedKeyUsage and decode it with
 * ExtendedKeyUsage.getInstance. When they change it, they store a newly built non-critical
 * extension back into the caller's map. The list returned by getDistributionPointList is the kind
 * of collection simpleParseCrlDistributionPoints reduces to URIs.
 */
package com.lorrivel.ccx509.core.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1String;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.DistributionPoint;
import ply.bouncycastle.asn1.x509.DistributionPointName;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public class X509ExtensionsHelper {

	private X509ExtensionsHelper() {
	}

	/**
	 * Keys and values are copied into two parallel vectors in one pass, so the i-th OID pairs with
	 * the i-th extension and the map's insertion order becomes the extension order; an empty map
	 * gives a set with no extensions.
	 */
	public static X509Extensions generateExtensions(LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extMap) {
		int extCount = extMap.size();
		Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>(extCount);
		Vector<X509Extension> exts = new Vector<X509Extension>(extCount);
		Iterator<Map.Entry<ASN1ObjectIdentifier, X509Extension>> it = extMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ASN1ObjectIdentifier, X509Extension> entry = it.next();
			oids.add(entry.getKey());
			exts.add(entry.getValue());
		}
		return new X509Extensions(oids, exts);
	}

	/**
	 * Builds a new set on each call, empty when the map has no extended-key-usage entry; the
	 * LinkedHashSet keeps the encoded order and drops repeated purposes.
	 */
	public static LinkedHashSet<KeyPurposeId> getExtendedKeyUsage(Map<ASN1ObjectIdentifier, X509Extension> extensions) {
		X509Extension ext = extensions.get(X509Extension.extendedKeyUsage);
		if (null != ext) {
			ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(ext);
			LinkedHashSet<KeyPurposeId> extendedKeyUsage = new LinkedHashSet<KeyPurposeId>(eku.getUsages());
			return extendedKeyUsage;
		}
		return new LinkedHashSet<KeyPurposeId>();
	}

	/**
	 * Returns true only when at least one matching purpose was removed; otherwise the map is left
	 * untouched, including when it has no extended-key-usage entry.
	 */
	public static boolean removeKeyPurposeId(Map<ASN1ObjectIdentifier, X509Extension> extensions,
			ASN1ObjectIdentifier keyPurposeOid) {
		boolean modified = false;

		X509Extension ext = extensions.get(X509Extension.extendedKeyUsage);
		if (null != ext) {
			ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(ext);
			KeyPurposeId keyPurposeId = new KeyPurposeId(keyPurposeOid.getId());

			@SuppressWarnings("unchecked")
			Vector<KeyPurposeId> v = eku.getUsages();
			Iterator<KeyPurposeId> it = v.iterator();
			// Every matching entry is removed, not just the first, so a purpose listed twice
			// disappears completely.
			while (it.hasNext()) {
				KeyPurposeId kp = it.next();
				if (kp.equals(keyPurposeId)) {
					it.remove();
					modified = true;
				}
			}

			if (modified) {
				eku = new ExtendedKeyUsage(v);
				// The new value is the DER encoding of the shortened list in an octet string,
				// marked non-critical whatever the old entry's criticality was.
				ext = new X509Extension(false, new DEROctetString(eku));
				extensions.replace(X509Extension.extendedKeyUsage, ext);
			}
		}

		return modified;
	}

	/**
	 * Returns false when the purpose is already listed. Otherwise it appends the purpose to the
	 * existing list, or creates a one-purpose extension with put when the map has none, and
	 * returns true.
	 */
	public static boolean addKeyPurposeId(Map<ASN1ObjectIdentifier, X509Extension> extensions,
			ASN1ObjectIdentifier keyPurposeOid) {
		boolean modified = false;

		ExtendedKeyUsage eku;
		KeyPurposeId keyPurposeId = new KeyPurposeId(keyPurposeOid.getId());
		X509Extension ext = extensions.get(X509Extension.extendedKeyUsage);
		if (null != ext) {
			eku = ExtendedKeyUsage.getInstance(ext);
			if (!eku.hasKeyPurposeId(keyPurposeId)) {
				@SuppressWarnings("unchecked")
				Vector<KeyPurposeId> v = eku.getUsages();
				v.add(keyPurposeId);

				eku = new ExtendedKeyUsage(v);

				ext = new X509Extension(false, new DEROctetString(eku));
				extensions.replace(X509Extension.extendedKeyUsage, ext);
				modified = true;
			}
		} else {
			eku = new ExtendedKeyUsage(keyPurposeId);
			ext = new X509Extension(false, new DEROctetString(eku));
			extensions.put(X509Extension.extendedKeyUsage, ext);
			modified = true;
		}

		return modified;
	}

	/**
	 * Never returns null: a null extension set, an absent OID or a value that is not a sequence
	 * all yield an empty list.
	 */
	public static List<DistributionPoint> getDistributionPointList(X509Extensions extensions, ASN1ObjectIdentifier oid) {
		ArrayList<DistributionPoint> dpList = new ArrayList<DistributionPoint>();
		DistributionPoint dp;

		if (null != extensions) {
			X509Extension ext = extensions.getExtension(oid);
			if (null != ext) {
				try {
					ASN1Encodable obj = ext.getParsedValue();
					if (null != obj && obj instanceof ASN1Sequence) {
						ASN1Sequence seq = (ASN1Sequence) obj;
						for (int index = 0; index < seq.size(); index++) {
							DEREncodable o = seq.getObjectAt(index);
							// Each point is parsed in its own try, so a malformed entry at one
							// index is logged and skipped while later entries are still collected.
							try {
								dp = DistributionPoint.getInstance(o);
								dpList.add(dp);
							} catch (Exception e) {
								DebugHelper.error(String.format(
										"CertificateRevocationList.getDistributionPointList: error in DistributionPoint extension %s at index %d: %s",
										oid.getId(), index, e.getLocalizedMessage()));
								DebugHelper.error(e);
							}
						}
					}
				} catch (Exception e) {
					// Failures outside the per-entry try, such as decoding the extension value,
					// are logged here, and whatever was collected so far is returned.
					DebugHelper.error(String.format(
							"CertificateRevocationList.getDistributionPointList: error in DistributionPoint extension %s: %s",
							oid.getId(), e.getLocalizedMessage()));
					DebugHelper.error(e);
				}
			}
		}

		return dpList;
	}

	/**
	 * Keeps URIs in point order, only from URI-tagged general names whose value is a string; a
	 * string that does not parse as a URI is logged and skipped.
	 */
	public static final Collection<URI> simpleParseCrlDistributionPoints(Collection<DistributionPoint> dpList) {
		ArrayList<URI> crlUrlList = new ArrayList<URI>();

		for (DistributionPoint dp : dpList) {

			// Точка розповсюдження з обмеженням за причинами -- ігноруємо її.
			if (dp.getReasons() != null) {
				continue;
			}

			// A point with no distribution point name (only a CRL issuer) is skipped, so the
			// rest of the loop still runs.
			DistributionPointName dpName = dp.getDistributionPoint();
			if (null == dpName || dpName.getType() != DistributionPointName.FULL_NAME) {
				continue;
			}

			// A failure while reading one point's names is logged, the URIs already added are
			// kept, and the loop moves on to the next point.
			try {
				GeneralNames genNames = GeneralNames.getInstance(dpName.getName());
				GeneralName[] names = genNames.getNames();
				for (GeneralName name : names) {
					if (GeneralName.uniformResourceIdentifier == name.getTagNo()) {
						DEREncodable enc = name.getName();
						if (enc instanceof ASN1String) {
							String uriStr = ((ASN1String) enc).getString();
							try {
								URI uri = new URI(uriStr);
								crlUrlList.add(uri);
							} catch (URISyntaxException e) {
								DebugHelper.error(String.format("Помилка у синтаксисі URI в DistributionPointName '%s': %s",
										uriStr, e.getLocalizedMessage()));
								DebugHelper.error(e);
							}
						}
					}
				}
			} catch (Exception e) {
				DebugHelper.error(
						"Error in cRLDistributionPoints extension DistributionPointName: " + e.getLocalizedMessage());
				DebugHelper.error(e);
			}

		}

		return crlUrlList;
	}

}
