/*
 * Converts X.500 names between the JDK X500Principal and the library's X509Name and X500Name
 * types, prints and parses names using a shared table of attribute keywords, and extracts
 * attribute values from names. Most value lookups convert the principal with toX500Name, select
 * RDNs by attribute OID and read the string values of matching type-and-value pairs. The static
 * initializer builds the OID-to-keyword map and its uppercase reverse, both read-only afterwards.
 * It also picks the comparator that getX500PrincipalComparator hands out, a choice
 * setEnableTextNameMatching can switch at run time for every caller.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1String;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.x500.AttributeTypeAndValue;
import ply.bouncycastle.asn1.x500.RDN;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x500.style.BCStyle;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.X509Name;
import ply.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Сервісний клас для роботи з іменами X.500 / X.509.
 */
public class X509NameUtils {

	/**
	 * Read without locking; after class initialization it is written only inside
	 * setEnableTextNameMatching, under the class lock and together with the comparator.
	 */
	private static volatile boolean enableTextNameMatching = true;

	private static volatile X500PrincipalComparator x500PrincipalComparator;

	/**
	 * Both comparators are declared above the static block, so they are already set when that
	 * block assigns x500PrincipalComparator; declared below it, the assignment would store null.
	 */
	private static final X500PrincipalDerComparator x500PrincipalDerComparator = new X500PrincipalDerComparator();

	private static final X500PrincipalTextComparator x500PrincipalTextComparator = new X500PrincipalTextComparator();

	/**
	 * Зіставлення символічних назв елементам DN з ідентифікаторами елементів.
	 */
	private static final Map<String, String> oid2NameMap;

	private static final Map<String, String> name2OidMap;

	public final static ASN1ObjectIdentifier organizationIdentifier = new ASN1ObjectIdentifier("2.5.4.97");

	static {
		// X500Principal.getName uses this table to print these attributes by keyword instead of as
		// dotted OIDs.
		Map<String, String> oidNameMap = new HashMap<>();

		oidNameMap.put(X509ObjectIdentifiers.id_at_name.getId(), "NAME");
		oidNameMap.put("2.5.4.42", "GIVENNAME");
		oidNameMap.put("2.5.4.4", "SURNAME");
		oidNameMap.put("2.5.4.12", "T");
		oidNameMap.put("2.5.4.13", "description");
		oidNameMap.put("2.5.4.16", "PostalAddress");
		oidNameMap.put("2.5.4.17", "PostalCode");
		oidNameMap.put("2.5.4.18", "postOfficeBox");
		oidNameMap.put("2.5.4.20", "telephoneNumber");
		oidNameMap.put("2.5.4.43", "initials");
		oidNameMap.put("2.5.4.45", "uniqueIdentifier");
		oidNameMap.put("2.5.4.97", "organizationIdentifier");
		oidNameMap.put("1.2.840.113549.1.9.1", "EmailAddress");

		oidNameMap.put("1.3.6.1.5.5.7.9.5", "CountryOfResidence");
		oidNameMap.put("1.3.6.1.5.5.7.9.4", "CountryOfCitizenship");

		oidNameMap.put("2.5.4.5", "serialNumber");

		oidNameMap.put("2.5.4.64", "familyInformation");
		oidNameMap.put("2.5.4.62", "attributeDescriptorCertificate");
		oidNameMap.put("2.5.4.61", "aACertificate");

		// Формуємо відображення імен атрибутів на їх ідентіфікатори.
		Map<String, String> nameOidMap = new HashMap<>();
		for (String oid : oidNameMap.keySet()) {
			String name = oidNameMap.get(oid).toUpperCase();
			nameOidMap.put(name, oid);
		}

		// Робимо обидва відображення незмінними.
		oid2NameMap = Collections.unmodifiableMap(oidNameMap);
		name2OidMap = Collections.unmodifiableMap(nameOidMap);

		// Ініціалізуємо компаратор для ідентифікуючих атрибутів з
		// врахуванням умов по замовчуванню
		if (enableTextNameMatching)
			x500PrincipalComparator = x500PrincipalTextComparator;
		else
			x500PrincipalComparator = x500PrincipalDerComparator;
	}

	private X509NameUtils() {
	}

	/**
	 * Returns the previous setting; the flag and comparator change in one synchronized block, so
	 * concurrent calls cannot leave the comparator out of step with the flag.
	 */
	public final static boolean setEnableTextNameMatching(boolean enable) {
		boolean prevValue;
		synchronized (X509NameUtils.class) {
			prevValue = enableTextNameMatching;
			enableTextNameMatching = enable;
			if (enableTextNameMatching)
				x500PrincipalComparator = x500PrincipalTextComparator;
			else
				x500PrincipalComparator = x500PrincipalDerComparator;
		}
		return prevValue;
	}

	public final static boolean getEnableTextNameMatching() {
		return enableTextNameMatching;
	}

	/**
	 * @return Таблиця відображення ідентифікаторів атрибутів у назвах суб'єкта
	 *         або видавця на їх символічні назви.
	 */
	public static Map<String, String> getOidToNameMap() {
		return oid2NameMap;
	}

	public static String nameToString(X509Name name) {
		return name.toString(true, X509Name.DefaultSymbols);
	}

	/**
	 * Goes through the DER encoding so X500Name output gets the same RFC 2253 format and keyword
	 * table as the Principal overload.
	 */
	public static String nameToString(X500Name name) {
		return nameToString(new X500Principal(name.getDEREncoded()));
	}

	/**
	 * Only an X500Principal gets RFC 2253 output with the keyword table; any other Principal is
	 * returned as its own getName text.
	 */
	public static String nameToString(Principal name) {
		if (name instanceof X500Principal) {
			X500Principal x500Principal = (X500Principal) name;
			return x500Principal.getName(X500Principal.RFC2253, oid2NameMap);
		} else {
			return name.getName();
		}
	}

	public static X500Principal toX500Principal(X509Name name) {
		if (name == null) {
			return null;
		}
		return new X500Principal(name.getDEREncoded());
	}

	public static X500Principal toX500Principal(X500Name name) {
		if (name != null) {
			return new X500Principal(name.getDEREncoded());
		}
		return null;
	}

	/**
	 * Any other principal is rebuilt by parsing its getName string, which the X500Principal
	 * constructor rejects with IllegalArgumentException when it is not a distinguished name.
	 */
	public static X500Principal toX500Principal(Principal name) {
		if (name == null) {
			return null;
		}
		if (name instanceof X500Principal) {
			return (X500Principal) name;
		} else {
			return new X500Principal(name.getName());
		}
	}

	/**
	 * Returns the first directoryName entry that decodes; one that fails is logged and the search
	 * continues, and null comes back for null input or when none decode.
	 */
	public static X500Principal toX500Principal(GeneralNames names) {
		X500Principal issuerName = null;

		if (null != names) {
			GeneralName[] nameList = names.getNames();
			for (GeneralName name : nameList) {
				if (name.getTagNo() == GeneralName.directoryName) {
					try {
						issuerName = new X500Principal(name.getName().getDERObject().getDEREncoded());
						break;
					} catch (Exception e) {
						DebugHelper.error("Помилка у форматі directoryName імені: " + e.getLocalizedMessage());
						DebugHelper.error(e);
					}
				}
			}
		}

		return issuerName;
	}

	/**
	 * Re-reads the principal's DER encoding through an ASN1InputStream closed in finally; an
	 * IOException is rethrown unchecked.
	 */
	public static X509Name toX509Name(X500Principal principal) {
		if (principal == null) {
			return null;
		}
		try {
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(principal.getEncoded()));
			try {
				return X509Name.getInstance(ais.readObject());
			} finally {
				ais.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static X509Name toX509Name(X500Name x500Name) {
		if (x500Name == null) {
			return null;
		}
		return X509Name.getInstance(ASN1Sequence.getInstance(x500Name.getDERObject()));
	}

	/**
	 * Same parsing path as toX509Name(X500Principal), producing an X500Name instead.
	 */
	public static X500Name toX500Name(X500Principal principal) {
		if (principal == null) {
			return null;
		}
		try {
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(principal.getEncoded()));
			try {
				return X500Name.getInstance(ais.readObject());
			} finally {
				ais.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static X500Name toX500Name(X509Name x509Name) {
		if (x509Name == null) {
			return null;
		}
		return X500Name.getInstance(x509Name);
	}

	public static Map<String, String> getOidNameMap() {
		return oid2NameMap;
	}

	public static Map<String, String> getNameOidMap() {
		return name2OidMap;
	}

	/**
	 * @return the x500PrincipalComparator
	 */
	public final static X500PrincipalComparator getX500PrincipalComparator() {
		return x500PrincipalComparator;
	}

	/**
	 * Unlike toX500Principal(GeneralNames), genNames must not be null, and a decoding error in the
	 * first directoryName reaches the caller; returns null when no entry has that tag.
	 */
	public static X500Principal getName(GeneralNames genNames) {
		for (GeneralName genName : genNames.getNames()) {
			if (genName.getTagNo() == GeneralName.directoryName) {
				// конвертація імені з формату Bouncy Castle в X500Principal
				X500Principal name = new X500Principal(genName.getName().getDERObject().getDEREncoded());
				return name;
			}
		}
		return null;
	}

	/**
	 * Parses a string DN, also accepting the uppercase keywords from the reverse table, e.g.
	 * GIVENNAME=... is read as attribute 2.5.4.42.
	 */
	public static X500Principal toX500Principal(String name) {
		return new X500Principal(name, name2OidMap);
	}

	/**
	 * The short name is looked up lowercased in X509Name.DefaultLookUp, giving null for an unknown
	 * name; otherwise the first non-empty string value of that type wins, and non-string or empty
	 * values are skipped.
	 */
	public static String getFirstRDNValue(X500Principal name, String rdnId) {
		X500Name x500Subject = toX500Name(name);

		DERObjectIdentifier rdnDerOid = (DERObjectIdentifier) X509Name.DefaultLookUp.get(rdnId.toLowerCase());
		if (null == rdnDerOid)
			return null;

		ASN1ObjectIdentifier rdnOid = new ASN1ObjectIdentifier(rdnDerOid.getId());
		RDN[] subNameRdns = x500Subject.getRDNs(rdnOid);
		for (int rdnIndex = 0; rdnIndex < subNameRdns.length; rdnIndex++) {
			RDN rdn = subNameRdns[rdnIndex];

			AttributeTypeAndValue[] atv = rdn.getTypesAndValues();
			for (int atvIndex = 0; atvIndex < atv.length; atvIndex++) {
				if (atv[atvIndex].getType().equals(rdnOid)) {
					ASN1Encodable obj = atv[atvIndex].getValue();
					if (obj instanceof ASN1String) {
						String str = ((ASN1String) obj).getString();
						if (!str.isEmpty())
							return str;
					}
				}
			}
		}
		return null;
	}

	/**
	 * rdnId must be non-null; an unknown name gives an empty list rather than null.
	 */
	public static List<String> getRDNValues(X500Principal name, String rdnId) {
		Objects.requireNonNull(rdnId);

		DERObjectIdentifier rdnDerOid = (DERObjectIdentifier) X509Name.DefaultLookUp.get(rdnId.toLowerCase());
		if (null == rdnDerOid)
			return Collections.<String>emptyList();

		ASN1ObjectIdentifier rdnOid = new ASN1ObjectIdentifier(rdnDerOid.getId());
		return getRDNValues(name, rdnOid);
	}

	/**
	 * Collects every non-empty string value of the type in RDN order, including values inside
	 * multi-valued RDNs.
	 */
	public static List<String> getRDNValues(X500Principal name, ASN1ObjectIdentifier rdnOid) {
		ArrayList<String> valueList = new ArrayList<String>();
		X500Name x500Subject = toX500Name(name);

		RDN[] subNameRdns = x500Subject.getRDNs(rdnOid);
		for (int rdnIndex = 0; rdnIndex < subNameRdns.length; rdnIndex++) {
			RDN rdn = subNameRdns[rdnIndex];

			AttributeTypeAndValue[] atv = rdn.getTypesAndValues();
			for (int atvIndex = 0; atvIndex < atv.length; atvIndex++) {
				if (atv[atvIndex].getType().equals(rdnOid)) {
					ASN1Encodable obj = atv[atvIndex].getValue();
					if (obj instanceof ASN1String) {
						String str = ((ASN1String) obj).getString();
						if (!str.isEmpty())
							valueList.add(str);
					}
				}
			}
		}

		return valueList;
	}

	/**
	 * Get country code from subject name RDNs.
	 * 
	 * @param name
	 *            subject name
	 * @return country code or <code>null</code>
	 */
	public static String getCountryCode(X500Principal name) {
		// Returns the first country value exactly two characters long; values "UKR" then "UA"
		// yield "UA", and with no such value the result is null.
		String countryCode = null;

		X500Name x500Subject = toX500Name(name);

		RDN[] countryCodes = x500Subject.getRDNs(BCStyle.C);
		if (countryCodes.length > 0) {
			for (int rdnIndex = 0; rdnIndex < countryCodes.length; rdnIndex++) {
				RDN rdn = countryCodes[rdnIndex];

				AttributeTypeAndValue[] atv = rdn.getTypesAndValues();
				for (int atvIndex = 0; atvIndex < atv.length; atvIndex++) {
					if (atv[atvIndex].getType().equals(BCStyle.C)) {
						ASN1Encodable obj = atv[atvIndex].getValue();
						if (obj instanceof ASN1String) {
							String c = ((ASN1String) obj).getString();
							if (c.length() == 2) {
								countryCode = c;
								return countryCode;
							}
						}
					}
				}
			}
		}

		return countryCode;
	}

	/**
	 * Returns the text after the first dash of the first rdnOid value starting with idPrefix
	 * (case-sensitive): prefix TIN and "TIN-12345" give "12345", while "TIN-" with nothing after
	 * the dash or "TIN12345" without a dash are skipped.
	 */
	private static String getIdInfoFromDN(X500Principal name, ASN1ObjectIdentifier rdnOid, String idPrefix) {
		X500Name x500Name = toX500Name(name);
		RDN rdns[] = x500Name.getRDNs(rdnOid);
		for (RDN rdn : rdns) {
			AttributeTypeAndValue[] atvList = rdn.getTypesAndValues();
			for (AttributeTypeAndValue atv : atvList) {
				if (atv.getType().equals(rdnOid)) {
					ASN1Encodable encValue = atv.getValue();
					if (encValue instanceof ASN1String) {
						String attrValue = ((ASN1String) encValue).getString();
						if (attrValue.startsWith(idPrefix)) {
							int dashIndex = attrValue.indexOf('-');
							if (dashIndex >= 0 && dashIndex < attrValue.length() - 1) {
								return attrValue.substring(dashIndex + 1);
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * TIN, PAS and PNO are read from the serial-number attribute and NTR from
	 * organizationIdentifier, all through getIdInfoFromDN.
	 */
	public static String getTIN(X500Principal name) {
		final String tin = getIdInfoFromDN(name, BCStyle.SERIALNUMBER, "TIN");
		return tin;
	}

	public static String getPassport(X500Principal name) {
		final String passport = getIdInfoFromDN(name, BCStyle.SERIALNUMBER, "PAS");
		return passport;
	}

	public static String getPNO(X500Principal name) {
		final String pno = getIdInfoFromDN(name, BCStyle.SERIALNUMBER, "PNO");
		return pno;
	}

	public static String getNTR(X500Principal name) {
		final String ntr = getIdInfoFromDN(name, organizationIdentifier, "NTR");
		return ntr;
	}

	/**
	 * Unlike getNTR, returns the whole first non-empty organizationIdentifier value with its
	 * prefix, or null when there is none.
	 */
	public final static String getOrganizationIdentifier(X500Principal name) {
		final List<String> organizationIdentifierValues = getRDNValues(name, organizationIdentifier);
		final String organizationIdentifierValue = organizationIdentifierValues.isEmpty() ? null
				: organizationIdentifierValues.get(0);
		return organizationIdentifierValue;
	}
}
