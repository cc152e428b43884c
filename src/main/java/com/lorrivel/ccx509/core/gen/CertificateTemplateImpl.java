/*
 * Parses, holds and re-encodes a DER certificate template: a version, a table of crypto parameters
 * keyed by OID, a list of profile descriptors, and optional certificates and attributes. The
 * parsing constructor reads the sequence in a fixed order and fills cryptoParameters before it
 * builds any ProfileDescriptor. It must, because each descriptor is an inner object that resolves
 * its signature and agreement ParamsID OIDs against that table when it is constructed. ParamsID
 * accepts one OID or a tagged SET/SEQUENCE of OIDs and keeps them deduplicated in order.
 * loadFromPfx and load get the DER sequence from a PFX secret or a raw stream and pass it to the
 * same constructor, and toASN1Object writes the fields back in the same order.
 */
package com.lorrivel.ccx509.core.gen;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs12.SecretBag;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.gen.CertificateProfile;
import com.lorrivel.ccx509.gen.CertificateTemplate;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.lorrivel.ccx509.gen.KeyParamsId;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1String;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.DERUTF8String;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.Attribute;

/**
 * 
 * <code>
 * CertificateTemplate ::= SEQUENCE {
 * 		version							INTEGER,
 * 		cryptoParameters				SEQUENCE OF CryptoParameter,
 *		descriptors						DESCRIPTORS,
 *		certificates [0] EXPLICIT		SEQUENCE OF Certificate	OPTIONAL,
 *		attributes [1] EXPLICIT			SEQUENCE OF Attribute OPTIONAL
 * }
 * CryptoParameter ::= SEQUENCE {
 * 		paramsID						OBJECT IDENTIFIER,
 * 		parameters						AlgorithmIdentifier
 *  }
 * DESCRIPTORS ::= SEQUENCE OF ProfileDescriptor
 * ProfileDescriptor ::= SEQUENCE {
 * 		profileID						OBJECT IDENTIFIER,
 * 		description						UTF8String OPTIONAL,
 * 		sigParams						ParamsID,
 * 		agreeParams [0] EXPLICIT		ParamsID OPTIONAL,
 * 		profileAttributes [1] EXPLICIT	SEQUENCE OF ProfileAttribute OPTIONAL				
 * }
 * ProfileAttribute ::= SEQUENCE {
 * 		type							OBJECT IDENTIFIER,
 * 		value							ANY DEFINED BY type OPTIONAL 
 * }
 * ParamsID ::= OBJECT IDENTIFIER | [0] EXPLICIT SET/SEQUENCE OF OBJECT IDENTIFIER | [1] EXPLICIT SET/SEQUENCE OF OBJECT IDENTIFIER
 * </code>
 * 
 * 
 */
public class CertificateTemplateImpl extends ASN1Encodable implements
		CertificateTemplate {
	/**
	 * Key of the profile attribute whose UTF8String value getRequestParametersDescriptor returns;
	 * other value types under this key are ignored.
	 */
	private static final ASN1ObjectIdentifier id_JSON = new ASN1ObjectIdentifier(
			"1.3.6.1.4.1.7845.4.2.2");
	/**
	 * <code>
	 * CertificateTemplate ::= SEQUENCE {
	 * 		version DERInteger
	 * 	}
	 * </code>
	 */
	private final DERInteger version;

	/**
	 * <code>
	 * CertificateTemplate ::= SEQUENCE {
	 * 		cryptoParameters		LinkedHashMap<ASN1ObjectIdentifier,KeyAlgorithmIdentifier>,  		// SEQUENCE OF CryptoParameter 
	 * 	}
	 * </code>
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, KeyAlgorithmIdentifier> cryptoParameters;

	/**
	 * <code>
	 * CertificateTemplate ::= SEQUENCE {
	 * 		descriptors		LinkedHashMap<ASN1ObjectIdentifier,ProfileDescriptor>,  		// SEQUENCE OF ProfileDescriptor 
	 * 	}
	 * </code>
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, ProfileDescriptor> profiles;

	/**
	 * <code>
	 * CertificateTemplate ::= SEQUENCE {
	 * 			certificates			Collection&lt;CCX509Certificate&gt;,
	 * 	}
	 * </code>
	 */
	private Collection<CCX509Certificate> certificates;

	/**
	 * <code>
	 * CertificateTemplate ::= SEQUENCE {
	 * 			attributes				ArrayList&lt;Attribute&gt;,
	 * 	}
	 * </code>
	 */
	private ArrayList<Attribute> attributes;

	/**
	 * <code>
	 * ProfileDescriptor ::= SEQUENCE {
	 * 		profileId		ASN1ObjectIdentifier,  		   
	 * 		signatureParameters		ParamsID,
	 * 		agreementParameters [0]	EXPLICIT ParamsID	OPTIONAL,
	 * 		profileAttributes [1] EXPLICIT Sequence of ProfileAttribute OPTIONAL
	 * 	}
	 * </code>
	 */
	public class ProfileDescriptor extends ASN1Encodable implements
			CertificateProfile {
		/**
		 * <code>
		 * ProfileDescriptor ::= SEQUENCE {
		 * 		profileId		ASN1ObjectIdentifier,  		   
		 * 	}
		 * </code>
		 */
		private ASN1ObjectIdentifier profileId;

		/**
		 * <code>
		 * ProfileDescriptor ::= SEQUENCE {
		 * 		signatureParameters		ParamsID,
		 * 	}
		 * </code>
		 */
		private ParamsID signatureParameters;

		/**
		 * <code>
		 * ProfileDescriptor ::= SEQUENCE {
		 *  	agreementParameters	[0]	EXPLICIT ParamsID		OPTIONAL,
		 * 	}
		 * </code>
		 */
		private ParamsID agreementParameters;

		/**
		 * <code>
		 * ProfileDescriptor ::= SEQUENCE {
		 *  	profileAttributes [1] EXPLICIT Sequence of ProfileAttribute OPTIONAL
		 * 	}
		 * </code>
		 */
		private LinkedHashMap<ASN1ObjectIdentifier, DEREncodable> profileAttributes;

		/**
		 * <code>
		 * ProfileDescriptor ::= SEQUENCE {
		 * 		description			String		OPTIONAL,
		 * 	}
		 * </code>
		 */
		private String description;

		/**
		 * Set of KeyGenAlgorithm based on signature parameters
		 */
		private Collection<KeyAlgorithmIdentifier> sigKeyAlgorithms = new ArrayList<KeyAlgorithmIdentifier>();
		/**
		 * Set of KeyGenAlgorithm based on agreement parameters
		 */
		private Collection<KeyAlgorithmIdentifier> agreementKeyAlgorithms = new ArrayList<KeyAlgorithmIdentifier>();

		/**
		 * 
		 * @param paramsId
		 *            - набір ідентифікаторів параметрів.
		 * @return
		 */
		private Collection<KeyAlgorithmIdentifier> linkKeyAlgorithms(
				ParamsID paramsId) {
			// An absent ParamsID, such as an omitted agreementParameters, yields an immutable
			// empty list, so that key type reports no algorithms.
			if (null == paramsId) {
				return Collections.<KeyAlgorithmIdentifier> emptyList();
			}
			ArrayList<KeyAlgorithmIdentifier> keyAlgIdList = new ArrayList<KeyAlgorithmIdentifier>();
			// Each OID must name an entry in the enclosing template's cryptoParameters, so that
			// map has to be filled before this runs. Example: signature OIDs {A, B} with both in
			// the table give [algA, algB] in OID order.
			Collection<? extends ASN1ObjectIdentifier> paramsIdList = paramsId
					.getOids();
			for (ASN1ObjectIdentifier paramsOid : paramsIdList) {
				KeyAlgorithmIdentifier keyGenAlgId = cryptoParameters
						.get(paramsOid);

				// One unknown OID rejects the whole descriptor; while parsing, the template
				// constructor wraps this with the profile's index.
				if (null == keyGenAlgId) {
					throw new IllegalArgumentException(String.format(
							"Відсутні параметри алгоритма ключа для параметрів з ідентифікатором %s.",
							paramsOid.getId()));
				}
				keyAlgIdList.add(keyGenAlgId);
			}
			return keyAlgIdList;
		}

		/**
		 * Both lists are rebuilt from the current ParamsID fields and replace the empty defaults.
		 * Both constructors call this last, after every field is set.
		 */
		private void linkKeyAlgorithms() {
			sigKeyAlgorithms = linkKeyAlgorithms(signatureParameters);
			agreementKeyAlgorithms = linkKeyAlgorithms(agreementParameters);
		}

		/**
		 * 
		 * @param seq
		 */
		public ProfileDescriptor(ASN1Sequence seq) {
			// Two objects is the minimum, the profile OID plus the signature ParamsID; five is the
			// maximum, with description, [0] and [1] all present.
			if (seq.size() < 2 || seq.size() > 5) {
				throw new IllegalArgumentException(
						"Неприпустима кількість об'єктів: " + seq.size());
			}
			// Rebuilding from the dotted string stores the profile ID as an ASN1ObjectIdentifier,
			// whatever OID class the parser produced.
			this.profileId = new ASN1ObjectIdentifier(
					ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0))
							.getId());
			int index = 1;
			// The description is optional and is recognised only by being a string type. A
			// ParamsID is an OID or a tagged object, so the two can't be confused.
			if (seq.getObjectAt(index) instanceof ASN1String) {
				this.description = ((ASN1String) seq.getObjectAt(index++))
						.getString();
			}
			DEREncodable derEncObj = seq.getObjectAt(index++);
			// The signature ParamsID is required and sits right after the profile OID or the
			// description.
			this.signatureParameters = ParamsID.getInstance(derEncObj);

			// Created even when no [1] element follows, so later code can call isEmpty and get on
			// it without a null check.
			profileAttributes = new LinkedHashMap<>();

			// Remaining elements must be tagged, but their order isn't checked; a repeated [0]
			// replaces the earlier agreement parameters.
			for (; index < seq.size(); index++) {
				ASN1TaggedObject tagged = DERTaggedObject.getInstance(seq
						.getObjectAt(index));
				switch (tagged.getTagNo()) {
				case 0: {
					this.agreementParameters = ParamsID.getInstance(tagged,
							true);
					break;
				}
				case 1: {
					ASN1Sequence seqProfileAttributes = ASN1Sequence
							.getInstance(tagged, true);
					for (Enumeration<?> en = seqProfileAttributes.getObjects(); en
							.hasMoreElements();) {
						ASN1Sequence profileAttribute = ASN1Sequence
								.getInstance(en.nextElement());
						// A ProfileAttribute holds a type OID and at most one value; any other
						// size fails the whole descriptor.
						if (profileAttribute.size() < 1
								|| profileAttribute.size() > 2) {
							throw new IllegalArgumentException(
									"Неприпустима кількість об'єктів в атрибутах профіля: "
											+ profileAttribute.size());
						}
						ASN1ObjectIdentifier attrId = new ASN1ObjectIdentifier(
								ASN1ObjectIdentifier.getInstance(
										profileAttribute.getObjectAt(0))
										.getId());
						DEREncodable attrValue;
						// An attribute with only a type is stored with a null value, and
						// toASN1Object writes it back as a one-element sequence.
						if (profileAttribute.size() > 1) {
							attrValue = profileAttribute
									.getObjectAt(1);
						} else {
							attrValue = null;
						}
						// Attributes with the same type OID collapse to the last one read, because
						// the map keeps one value per key.
						profileAttributes.put(attrId, attrValue);
					}
					break;
				}
				default: {
					throw new IllegalArgumentException(
							"Непідтримуваний номер тега: " + tagged.getTagNo());
				}
				}
			}
			// Resolves the ParamsID OIDs through the enclosing template, so a descriptor built
			// here refers to the crypto parameters already loaded.
			linkKeyAlgorithms();
		}

		/**
		 * 
		 * @param profileId
		 * @param description
		 * @param signatureParameters
		 * @param agreementParameters
		 * @param profileAttributes
		 */
		public ProfileDescriptor(ASN1ObjectIdentifier profileId,
				String description, ParamsID signatureParameters,
				ParamsID agreementParameters,
				Map<ASN1ObjectIdentifier, DEREncodable> profileAttributes) {
			this.profileId = profileId;
			this.description = description;
			// The caller's ParamsID objects are kept as given, and linkKeyAlgorithms below
			// resolves them against the enclosing template's cryptoParameters.
			this.signatureParameters = signatureParameters;
			this.agreementParameters = agreementParameters;

			// Порожній список атрибутів замість null.
			if (null == profileAttributes) {
				this.profileAttributes = new LinkedHashMap<>(); // замість null
			} else {
				this.profileAttributes = new LinkedHashMap<>(profileAttributes); // копія переданого
			}
			linkKeyAlgorithms();
		}

		@Override
		public String getId() {
			return profileId.getId();
		}

		public ASN1ObjectIdentifier getProfileId() {
			return profileId;
		}

		@Override
		public String getDescription() {
			return description;
		}

		public ParamsID getSignatureParameters() {
			return signatureParameters;
		}

		public ParamsID getAgreementParameters() {
			return agreementParameters;
		}

		public Map<ASN1ObjectIdentifier, DEREncodable> getProfileAttributes() {
			return profileAttributes;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()
		 */
		@Override
		public DERObject toASN1Object() {
			// Writes the fields in the order the parsing constructor expects: profile OID,
			// optional UTF8 description, signature ParamsID, optional [0] agreement, optional [1]
			// attributes.
			ASN1EncodableVector v = new ASN1EncodableVector();
			/*
			 * ProfileDescriptor ::= SEQUENCE { 
			 * 		profileId ASN1ObjectIdentifier, 
			 * 		[description ASN1StringUTF8,]
			 * 		signatureParameters ParamsID,
			 * 		[[0] EXPLICIT agreementParameters ParamsID,]
			 * 		[[1] profileAttributes ProfileAttribute,]
			 * }
			 */
			v.add(profileId);
			if (null != description) {
				v.add(new DERUTF8String(description));
			}
			v.add(signatureParameters);
			if (null != agreementParameters) {
				v.add(new DERTaggedObject(true, 0, agreementParameters));
			}
			// An empty attribute map writes no [1] element at all, never an empty tagged sequence.
			if (!profileAttributes.isEmpty()) {
				ASN1EncodableVector vAttrs = new ASN1EncodableVector();
				for (Iterator<Map.Entry<ASN1ObjectIdentifier, DEREncodable>> it = profileAttributes
						.entrySet().iterator(); it.hasNext();) {
					Map.Entry<ASN1ObjectIdentifier, DEREncodable> entry = it
							.next();
					ASN1EncodableVector vAttr = new ASN1EncodableVector();
					vAttr.add(entry.getKey()); // OID
					// A null value is left out, so the pair re-encodes as a SEQUENCE holding just
					// the type OID.
					if (null != entry.getValue()) {
						vAttr.add(entry.getValue());
					}
					vAttrs.add(new DERSequence(vAttr));
				}
				v.add(new DERTaggedObject(true, 1, new DERSequence(vAttrs)));
			}
			return new DERSequence(v);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.lorrivel.ccx509.gen.CertificateProfile#
		 * isAgreementKeysGenerationSupported ()
		 */
		@Override
		public boolean isAgreementKeysGenerationSupported() {
			// Agreement keys are supported only when agreement parameters exist and contain at
			// least one OID.
			if (null != agreementParameters) {
				return !agreementParameters.getOids().isEmpty();
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.lorrivel.ccx509.gen.CertificateProfile#
		 * isSignatureKeysGenerationSupported ()
		 */
		@Override
		public boolean isSignatureKeysGenerationSupported() {
			// Same rule as for agreement keys, applied to the signature parameters.
			if (null != signatureParameters) {
				return !signatureParameters.getOids().isEmpty();
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.lorrivel.ccx509.gen.CertificateProfile#getRequestParametersDescriptor
		 * ()
		 */
		@Override
		public String getRequestParametersDescriptor() {
			// Returns the text only when the attribute exists and is a DERUTF8String; a missing
			// attribute or any other type gives null.
			DEREncodable obj = profileAttributes.get(id_JSON);
			if (null != obj && obj instanceof DERUTF8String) {
				return ((DERUTF8String) obj).getString();
			} else {
				return null;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.lorrivel.ccx509.gen.CertificateProfile#getKeyGenAlgorithms(com.
		 * cipher.ccx509.KeyType)
		 */
		@Override
		public Collection<? extends KeyGenAlgorithm> getKeyGenAlgorithms(
				KeyType keyType) {
			// Returns the lists linked at construction, so a later change to cryptoParameters
			// doesn't alter them. Any KeyType other than the two handled is rejected.
			switch (keyType) {
			case SIGNATURE: {
				return sigKeyAlgorithms;
			}
			case KEY_AGREEMENT: {
				return agreementKeyAlgorithms;
			}
			default: {
				throw new IllegalArgumentException(
						"Непідтримуваний тип ключа: " + keyType);
			}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Formats as "<profile OID>: <description>"; a profile without a description prints
			// "null" after the colon.
			return String.format("%s: %s", getProfileId(), getDescription());
		}
	}

	/**
	 * 
	 * @param cryptoParameters
	 *            - набір сформованих параметрів.
	 * @param profiles
	 * @param certificates
	 * @param attributes
	 */
	public CertificateTemplateImpl(
			LinkedHashMap<ASN1ObjectIdentifier, KeyAlgorithmIdentifier> cryptoParameters,
			LinkedHashMap<ASN1ObjectIdentifier, ProfileDescriptor> profiles,
			Collection<CCX509Certificate> certificates,
			ArrayList<Attribute> attributes) {
		// Templates built from maps always get version 0, while parsed templates keep the version
		// read from the input.
		this.version = new DERInteger(BigInteger.ZERO);

		// The maps and certificate collection are stored as passed, not copied, so the caller's
		// later changes show up here.
		this.cryptoParameters = cryptoParameters;
		this.profiles = profiles;
		this.certificates = certificates;
		// A null attribute list becomes an empty one, so toASN1Object just omits the [1] element.
		if (null == attributes) {
			this.attributes = new ArrayList<Attribute>();
		} else {
			this.attributes = attributes;
		}
	}

	/**
	 * ParamsID ::= OBJECT IDENTIFIER | [0] EXPLICIT SET/SEQUENCE OF OBJECT IDENTIFIER |
	 * [1] EXPLICIT SET/SEQUENCE OF OBJECT IDENTIFIER
	 * 
	 */
	public static class ParamsID extends ASN1Encodable implements KeyParamsId {
		/**
		 * LinkedHashSet drops repeated OIDs but keeps first-seen order; input [A, B, A] is stored
		 * as {A, B}.
		 */
		private Set<ASN1ObjectIdentifier> oidList = new LinkedHashSet<ASN1ObjectIdentifier>();
		/**
		 * Chooses the encoding form: true writes a bare OID, false writes a [1] EXPLICIT SEQUENCE
		 * even when the list holds one OID.
		 */
		private final boolean singleId;

		public ParamsID(ASN1ObjectIdentifier oid) {
			if (oid == null)
				throw new NullPointerException("oid");
			oidList.add(oid);
			singleId = true;
		}

		/**
		 * 
		 * @param oids
		 */
		public ParamsID(Collection<? extends ASN1ObjectIdentifier> oids) {
			// A list form must hold at least one OID, so isSignatureKeysGenerationSupported sees
			// an empty set only if the set is changed later.
			if (oids == null)
				throw new NullPointerException("oids");
			if (oids.isEmpty())
				throw new IllegalArgumentException(
						"Пустий список ідентифікаторів.");
			for (ASN1ObjectIdentifier oid : oids) {
				oidList.add(oid);
			}
			singleId = false;
		}

		/**
		 * 
		 * @param o
		 * @return
		 */
		public static ParamsID getInstance(Object o) {
			// Null passes through unchanged, so an absent optional component stays null instead of
			// failing.
			if (null == o || o instanceof ParamsID) {
				return (ParamsID) o;
			} else if (o instanceof DERObjectIdentifier) {
				// лише один ідентифікатор
				ASN1ObjectIdentifier oid = ParamsID
						.loadASN1ObjectIdentifier((DERObjectIdentifier) o);
				return new ParamsID(oid);
			} else if (o instanceof DEREncodable) {
				Collection<ASN1ObjectIdentifier> oidList = ParamsID
						.loadParamsID((DEREncodable) o);
				return new ParamsID(oidList);
			} else {
				// Reached only for a non-null object that is not a DEREncodable.
				throw new IllegalArgumentException(
						"Непідтримуваний тип об'єкта у фабриці ParamsID: "
								+ o.getClass().getName());
			}
		}

		/**
		 * 
		 * @param tagged
		 * @param explicit
		 * @return
		 */
		public static ParamsID getInstance(ASN1TaggedObject tagged,
				boolean explicit) {
			// Only explicit tagging is handled; both the caller's flag and the tag's own encoding
			// must say EXPLICIT.
			if (!explicit) {
				throw new IllegalArgumentException(
						"ParamsID: IMPLICIT not supported yet.");
			}
			if (!tagged.isExplicit()) {
				throw new IllegalArgumentException(
						"ParamsID: очікується EXPLICIT, але знайден IMPLICIT.");
			}
			// Unwraps the outer tag and parses the inner object as a ParamsID of either form.
			DERObject obj = tagged.getObject();
			return ParamsID.getInstance(obj);
		}

		/**
		 * Повторні ідентифікатори виключаються.
		 * 
		 * @return
		 */
		public Collection<? extends ASN1ObjectIdentifier> getOids() {
			// Returns the internal set itself in insertion order, not a copy.
			return oidList;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()
		 */
		@Override
		public DERObject toASN1Object() {
			// The single-OID form is stored as its only element, so the first element is the whole
			// value.
			if (singleId) {
				return (DERObject) oidList.iterator().next();
			} else {
				ASN1EncodableVector v = new ASN1EncodableVector();
				for (ASN1ObjectIdentifier oid : oidList) {
					v.add(oid);
				}
				DERSequence seq = new DERSequence(v);
				// Lists always re-encode under tag [1] as a SEQUENCE, so input read from [0] or
				// from a SET comes back in this form.
				return new DERTaggedObject(true, 1, seq);
			}
		}

		/**
		 * 
		 * @param obj
		 * @return
		 */
		private static ASN1ObjectIdentifier loadASN1ObjectIdentifier(
				DEREncodable obj) {
			// Accepts both OID classes and turns the older DERObjectIdentifier into an
			// ASN1ObjectIdentifier through its dotted string.
			if (obj instanceof DERObjectIdentifier) {
				ASN1ObjectIdentifier oid;
				if (obj instanceof ASN1ObjectIdentifier) {
					oid = (ASN1ObjectIdentifier) obj;
				} else {
					DERObjectIdentifier derOid = (DERObjectIdentifier) obj;
					oid = new ASN1ObjectIdentifier(derOid.getId());
				}
				return oid;
			} else {
				throw new IllegalArgumentException(
						String.format(
								"ParamsID: очікується OBJECT IDENTIFIER, але знайден об'єкт типу %s.",
								obj.getClass().getName()));
			}
		}

		/**
		 * 
		 * @param obj
		 * @return
		 */
		private static Collection<ASN1ObjectIdentifier> loadParamsID(
				DEREncodable obj) {

			// Repeated OIDs are kept here; the ParamsID constructor drops them when it copies this
			// list into its set.
			ArrayList<ASN1ObjectIdentifier> idSet = new ArrayList<ASN1ObjectIdentifier>();

			if (obj instanceof DERObjectIdentifier) {
				ASN1ObjectIdentifier oid = ParamsID.loadASN1ObjectIdentifier(obj);
				idSet.add(oid);
			} else if (obj instanceof DERTaggedObject) {
				DERTaggedObject tagged = (DERTaggedObject) obj;
				// Tags [0] and [1] are read the same way, so the tag number doesn't change the
				// result.
				if (tagged.getTagNo() != 0 && tagged.getTagNo() != 1) {
					throw new IllegalArgumentException(
							String.format(
									"ParamsID: очікується об'єкт з тегом [0], але знайден з тегом [%d]",
									tagged.getTagNo()));
				}
				try {
					DERObject derObj = tagged.getObject();
					Enumeration<?> en;
					// The inner object's type decides between SET and SEQUENCE; both give OIDs in
					// their encoded order.
					if (derObj instanceof ASN1Set) {
						ASN1Set set = DERSet.getInstance(tagged, true);
						for (en = set.getObjects(); en.hasMoreElements();) {
							DEREncodable der = (DEREncodable) en.nextElement();
							ASN1ObjectIdentifier oid = ParamsID.loadASN1ObjectIdentifier(der);
							idSet.add(oid);
						}
					} else {
						ASN1Sequence seq = DERSequence.getInstance(tagged,
								true);
						for (en = seq.getObjects(); en.hasMoreElements();) {
							DEREncodable der = (DEREncodable) en.nextElement();
							ASN1ObjectIdentifier oid = ParamsID.loadASN1ObjectIdentifier(der);
							idSet.add(oid);
						}
					}
				} catch (IllegalArgumentException e) {
					// Any decoding error inside the tag, including a non-OID element, is rethrown
					// with the ParamsID context and the original as cause.
					throw new IllegalArgumentException(
							"Неприпустиме кодування типу ParamsID: "
									+ e.getLocalizedMessage(), e);
				}
			} else {
				throw new IllegalArgumentException(
						"Неприпустиме кодування типу ParamsID: "
								+ obj.getClass().getName());
			}
			return idSet;
		}

		@Override
		public Set<? extends String> getIds() {
			// Gives the dotted OID strings in the same order as getOids, in a new set each call.
			LinkedHashSet<String> set = new LinkedHashSet<String>();
			for (ASN1ObjectIdentifier oid : oidList) {
				set.add(oid.getId());
			}
			return set;
		}
	}

	/**
	 * 
	 * @param cryptoConfig
	 * @param obj
	 * @return
	 */
	public static CertificateTemplateImpl getInstance(CryptoConfig cryptoConfig, Object obj) {
		// Null and ready-made templates pass through; only an ASN1Sequence is parsed, with its
		// format error turned into IllegalArgumentException.
		if (null == obj || obj instanceof CertificateTemplateImpl) {
			return (CertificateTemplateImpl) obj;
		} else if (obj instanceof ASN1Sequence) {
			try {
				return new CertificateTemplateImpl(cryptoConfig, (ASN1Sequence) obj);
			} catch (CCX509InvalidFormatException e) {
				throw new IllegalArgumentException(e);
			}
		}
		// Reached only for non-null objects of other types, so getClass is safe here.
		throw new IllegalArgumentException(
				"Непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
	}

	/**
	 * 
	 * @param cryptoConfig
	 * @param seq
	 * @throws CCX509InvalidFormatException
	 */
	@SuppressWarnings("unchecked")
	public CertificateTemplateImpl(CryptoConfig cryptoConfig, ASN1Sequence seq)
			throws CCX509InvalidFormatException {
		final String methodName = "CertificateTemplateImpl: ";
		try {
			// Version, crypto parameters and descriptors are required, and [0] and [1] are
			// optional, which gives 3 to 5 elements.
			if (seq.size() < 3 || seq.size() > 5) {
				throw new CCX509InvalidFormatException(
						"Неприпустима кількість об'єктів у шаблоні: "
								+ seq.size());
			}
			// [0] Loading version
			version = DERInteger.getInstance(seq.getObjectAt(0));

			// Fresh collections are created before parsing, so an absent [0] or [1] leaves an
			// empty list rather than null.
			this.cryptoParameters = new LinkedHashMap<ASN1ObjectIdentifier, KeyAlgorithmIdentifier>();
			this.profiles = new LinkedHashMap<ASN1ObjectIdentifier, ProfileDescriptor>();
			this.certificates = new ArrayList<CCX509Certificate>();
			this.attributes = new ArrayList<Attribute>();

			// [1] Loading crypto-parameters
			for (Enumeration<?> enCryptoParameters = ASN1Sequence
					.getInstance(seq.getObjectAt(1)).getObjects(); enCryptoParameters
					.hasMoreElements();) {

				// Each CryptoParameter is read as its first two elements, a parameter OID and an
				// AlgorithmIdentifier.
				Enumeration<?> enSingleCryptoParameter = ASN1Sequence
						.getInstance(enCryptoParameters.nextElement())
						.getObjects();

				ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(
						ASN1ObjectIdentifier.getInstance(
								enSingleCryptoParameter.nextElement())
								.getId());
				AlgorithmIdentifier algId = AlgorithmIdentifier
						.getInstance(enSingleCryptoParameter.nextElement());
				KeyAlgorithmIdentifier keyGenAlgId = new KeyAlgorithmIdentifier(cryptoConfig, algId);

				// A repeated parameter OID replaces the earlier entry, unlike a repeated profile
				// ID, which is rejected below.
				cryptoParameters.put(id, keyGenAlgId);
			}
			// Descriptors resolve their OIDs through this table, so an empty table is refused
			// before any profile is parsed.
			if (cryptoParameters.isEmpty()) {
				throw new IllegalArgumentException("Пустий список криптопараметрів.");
			}
			// [2] Loading profile descriptors
			int profileIndex = 0;
			// profileIndex counts descriptors from 0, so an error message names the failing entry,
			// e.g. "index 2" for the third.
			for (Enumeration<?> enProfiles = ASN1Sequence
					.getInstance(seq.getObjectAt(2)).getObjects(); enProfiles
					.hasMoreElements(); profileIndex++) {
				ProfileDescriptor profile;
				try {
					ASN1Sequence seqProfile = ASN1Sequence
							.getInstance(enProfiles.nextElement());
					// Inner-class construction: the descriptor reads this template's
					// cryptoParameters, filled in the loop above.
					profile = new ProfileDescriptor(seqProfile);
				} catch (Exception e) {
					throw new IllegalArgumentException(String.format(
							"Помилка у форматі профіля з індексом %d: %s",
							profileIndex, e.getLocalizedMessage()),
							e);
				}
				// put returns the displaced value, so a non-null result means the profile ID was
				// already present.
				if (profiles.put(profile.getProfileId(), profile) != null) {
					throw new IllegalArgumentException(
							"Декілька дескрипторів профілей з однаковим ідентифікатором: "
									+ profile.getProfileId());
				}
			}
			if (profiles.isEmpty()) {
				throw new IllegalArgumentException(
						"Пустий список дескрипторів профілей.");
			}

			// Elements after the first three must be tagged: [0] holds certificates and [1] holds
			// attributes, and any other tag fails.
			for (int index = 3; index < seq.size(); index++) {
				ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq
						.getObjectAt(index));
				switch (tagged.getTagNo()) {
				case 0: {
					// tag [0]: certificates of start certifiers; invalid ones are skipped
					for (Enumeration<?> enCertificates = ASN1Sequence
							.getInstance(tagged, true).getObjects(); enCertificates
							.hasMoreElements();) {
						// An unreadable certificate is only logged through DebugHelper and
						// skipped, so the template still loads with the rest.
						try {
							ASN1Encodable obj = (ASN1Encodable) enCertificates
									.nextElement();
							CCX509Certificate cert = CCX509Certificate
									.getInstance(obj);
							certificates.add(cert);
						} catch (Exception e) {
							DebugHelper
									.println(
											"CertificateTemplateImpl: помилка у форматі сертифіката: "
													+ e.getLocalizedMessage());
						}
					}
					break;
				}
				case 1: {
					// tag [1]: loading structured attributes of the template
					for (Enumeration<?> enAttributes = ASN1Sequence.getInstance(tagged, true)
																				.getObjects();enAttributes.hasMoreElements();) {
						// Attribute.getInstance turns each element into an Attribute, and the list
						// keeps their encoded order.
						Attribute attr = Attribute.getInstance(enAttributes.nextElement());
						attributes.add(attr);	
					}
					// An explicit [1] that holds no attributes is refused; an absent [1] is fine.
					if (attributes.isEmpty()) {
						throw new IllegalArgumentException("Пустий список атрибутів в шаблоні.");
					}
					break;
				}				
				default: {
					throw new IllegalArgumentException(
							"Непідтримуваний номер тега: " + tagged.getTagNo());
				}
				}
			}
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is wrapped here, which covers errors raised by this
			// parser and the ones it wraps.
			throw new CCX509InvalidFormatException("Помилка у форматі шаблона:"
					+ e.getLocalizedMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()
	 */
	@Override
	public DERObject toASN1Object() {
		// Builds the sequence in the same order the parsing constructor reads it, so the output
		// can be parsed again.
		ASN1EncodableVector v = new ASN1EncodableVector();
		// add version
		v.add(version);

		// add crypto parameters
		ASN1EncodableVector vCryptoParameters = new ASN1EncodableVector();
		// Parameters are written in the map's insertion order, each as a SEQUENCE of its OID and
		// algorithm identifier.
		for (Iterator<Map.Entry<ASN1ObjectIdentifier, KeyAlgorithmIdentifier>> itCryptoParameters = cryptoParameters
				.entrySet().iterator(); itCryptoParameters.hasNext();) {
			Map.Entry<ASN1ObjectIdentifier, KeyAlgorithmIdentifier> entry = itCryptoParameters
					.next();
			ASN1EncodableVector vCryptoParameter = new ASN1EncodableVector();
			vCryptoParameter.add(entry.getKey());
			vCryptoParameter.add(entry.getValue());
			vCryptoParameters.add(new DERSequence(vCryptoParameter));
		}
		v.add(new DERSequence(vCryptoParameters));

		// Add profile descriptors
		ASN1EncodableVector vProfiles = new ASN1EncodableVector();
		// Each descriptor encodes itself through its own toASN1Object when the sequence is
		// written.
		for (Iterator<ProfileDescriptor> itProfiles = profiles.values()
				.iterator(); itProfiles.hasNext();) {
			ProfileDescriptor profile = itProfiles.next();
			vProfiles.add(profile);
		}
		v.add(new DERSequence(vProfiles));

		// Add the optional certificates of start certifiers
		if (!certificates.isEmpty()) {
			// [0] EXPLICIT SEQUENCE OF Certificate
			ASN1EncodableVector vCertificates = new ASN1EncodableVector();
			// Written only when the collection isn't empty, so a parsed template whose
			// certificates were all skipped re-encodes with no [0].
			for (Iterator<CCX509Certificate> itCertificates = certificates
					.iterator(); itCertificates.hasNext();) {
				vCertificates.add(itCertificates.next());
			}
			v.add(new DERTaggedObject(true, 0, new DERSequence(vCertificates)));
		}
		
		//Add the optional attributes of the template        
		if (!attributes.isEmpty()) {
			// [1] EXPLICIT SEQUENCE OF Attribute
			ASN1EncodableVector vAttributes=new ASN1EncodableVector();
			// Same rule as for certificates: an empty attribute list writes no [1] element.
			for (Iterator<Attribute> itAttributes=attributes.iterator();itAttributes.hasNext();) {
				vAttributes.add(itAttributes.next());
			}
			v.add(new DERTaggedObject(true, 1, new DERSequence(vAttributes)));
		}
		
		return new DERSequence(v);
	}

	/**
	 * 
	 * @return - список доступних параметрів
	 */
	public Map<ASN1ObjectIdentifier, ? extends AlgorithmIdentifier> getCryptoParameters() {
		// A read-only view of the live map; later changes to the underlying map still show through
		// it.
		return Collections.unmodifiableMap(cryptoParameters);
	}

	/**
	 * 
	 * @return - список дескрипторів профілів
	 */
	public Map<ASN1ObjectIdentifier, ProfileDescriptor> getProfilesMap() {
		// A read-only view in insertion order, keyed by each descriptor's profile OID.
		return Collections.unmodifiableMap(profiles);
	}

	@Override
	public CertificateProfile[] getProfiles() {
		Collection<ProfileDescriptor> descriptors = profiles.values();
		// The array is presized to the map's size, so toArray fills it and returns it in insertion
		// order.
		ProfileDescriptor[] oidArray = new ProfileDescriptor[descriptors.size()];
		return descriptors.toArray(oidArray);
	}

	/**
	 * 
	 * @return
	 */
	public Collection<CCX509Certificate> getCertificates() {
		// A read-only view of the certificates kept while parsing or passed to the constructor.
		return Collections.unmodifiableCollection(certificates);
	}
	
	/***
	 * OID of the PFX secret holding the certificate template: 1.3.6.1.4.1.7845.4.1.2
	 */
	public static final ASN1ObjectIdentifier id_certTemplate = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.4.1.2");
	/**
	 * Password that loadFromPfx passes when opening the PFX container.
	 */
	private static final String password = "12345678"; 
	/**
	 * 
	 * @param cryptoConfig
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws CCX509InvalidFormatException 
	 */
	public static CertificateTemplateImpl loadFromPfx(CryptoConfig cryptoConfig, InputStream is) 
			                           throws IOException, 
			                                  CCX509InvalidFormatException {
		try {
			// The whole stream is handed to ByteArrayContainerIO, and the container is opened with
			// the fixed password.
			PfxContainer pfx = PfxContainer.loadFrom(cryptoConfig, new ByteArrayContainerIO(is), password);
			Collection<SecretBag> secrets = pfx.getSecrets(id_certTemplate);
			if (secrets.isEmpty()) {
				throw new CCX509InvalidFormatException("Відсутній шаблон стартового сертифіката.");
			}
			// Only the first secret filed under id_certTemplate is used; any others are ignored.
			ASN1Encodable obj =secrets.iterator().next().getSecret();
			// The secret must itself be a DER SEQUENCE laid out as a CertificateTemplate.
			if (!(obj instanceof ASN1Sequence)) {
				throw new CCX509InvalidFormatException("Неприпустимий формат шаблона стартового сертифіката.");
			}
			ASN1Sequence seq = (ASN1Sequence)obj;
			CertificateTemplateImpl template = new CertificateTemplateImpl(cryptoConfig, seq);
			return template;
		} catch (CCX509InvalidPasswordException | CCX509InvalidKeyContainerException e) {
			throw new CCX509InvalidFormatException("Помилка у форматі шаблона стартового сертифіката.",e);
		} catch (CCX509KeyContainerException e) {
			throw new IOException("Поимлка завантаження шаблона стартового сертифіката.",e);
		}
	}

	/**
	 * 
	 * @param cryptoConfig
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws CCX509InvalidFormatException 
	 */
	public static CertificateTemplateImpl load(CryptoConfig cryptoConfig, InputStream is) 
			                           throws IOException, 
			                                  CCX509InvalidFormatException {
		// Reads exactly one DER object from the stream; anything after it is not read.
		ASN1InputStream ais = new ASN1InputStream(is);
		DERObject obj = ais.readObject();
		
		// Closing the ASN1InputStream also closes the caller's stream.
		ais.close();
		// An empty stream or a non-sequence top-level object fails here as a format error.
		if (!(obj instanceof ASN1Sequence)) {
			throw new CCX509InvalidFormatException("Неприпустимий формат шаблона стартового сертифіката.");
		}
		return new CertificateTemplateImpl(cryptoConfig, (ASN1Sequence)obj);
	}
}
