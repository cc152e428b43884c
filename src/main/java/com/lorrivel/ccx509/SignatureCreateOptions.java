/*
 * Collects the settings that shape how a digital signature is produced (signature type or level,
 * certificate embedding, timestamping, duplicate signers, format quirks and digest algorithm) and
 * resolves each one against a static defaults instance. Settings are usually gathered by the
 * nested Builder, which packs them into a map keyed by Value and passes it to the map constructor.
 * That constructor falls back to defaults for most absent keys. Many settings are tri-state:
 * UNDEFINED means "not set here", and query methods such as duplicateSignersEnabled or
 * getEmbedCertificates then take the value from defaults. A chosen signature type overrides the
 * certificate-embedding and signature-timestamp choices, and Quirks adds a lookup chain that also
 * consults CCX509Config.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.utils.TriState;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/*
 * Містить опції які можуть впливати на форматування цифрових підписів для різних типів документів. 
 * Приклади: заборона створення декількох підписантів; 
 */
public class SignatureCreateOptions {	
		
	/**
	 * Left UNDEFINED, the effective value comes from defaults, which holds TRUE.
	 */
	protected TriStateBoolean enableDuplicateSigners;
	/**
	 * Ignored by getEmbedCertificates whenever the signature type or level demands a full
	 * certificate chain.
	 */
	protected TriState<EmbedOption> embedCertificates;	
	/**
	 * Null unless a type was chosen; the builder keeps this and sigLevel from both being set at
	 * once.
	 */
	protected SignedDocumentSigType sigType;
	protected Quirks quirks;
	/**
	 * Not final: the map constructor leaves it null when the TIMESTAMPOPTIONS key is absent.
	 */
	protected TimestampOptions timestampOptions;
	protected final boolean skipCertPathValidation;
	protected final boolean createPAdESConformantSignature;
	protected final SignatureLevel sigLevel;
	/**
	 * Null means no digest algorithm was chosen, and getDigestAlgorithm then returns null.
	 */
	protected final ASN1ObjectIdentifier digestAlgOid;
			
	/**
	 * When the Builder creates this object, its signature-timestamp flag has already been replaced
	 * by the signature type's own answer if a type was set.
	 */
	public static class TimestampOptions {						
		private TriStateBoolean useTSAFromSigningCertificate;
		private Set<String> tsaServers;
		protected final TriStateBoolean addContentTimestamp;
		protected final TriStateBoolean addSignatureTimestamp;
		protected final ASN1ObjectIdentifier digestAlgOid;
		
		/**
		 * The set is stored as given, not copied, so the set handed over by the Builder becomes
		 * this object's set.
		 */
		protected TimestampOptions(TriStateBoolean addContentTimestamp, 
				TriStateBoolean addSignatureTimestamp,
				TriStateBoolean useTSAFromSigningCertificate,
				Set<String> tsaServers,
				ASN1ObjectIdentifier digestAlgOid) {
			
			this.useTSAFromSigningCertificate = useTSAFromSigningCertificate;
			this.tsaServers = tsaServers;
			this.addContentTimestamp = addContentTimestamp;
			this.addSignatureTimestamp = addSignatureTimestamp;
			this.digestAlgOid = digestAlgOid;
		}	
		
		/**
		 * The server set is copied into a LinkedHashSet, which keeps the source's iteration order;
		 * the other fields are copied by reference.
		 */
		public TimestampOptions(TimestampOptions options) {
			
			this.useTSAFromSigningCertificate = options.useTSAFromSigningCertificate;
			this.tsaServers = new LinkedHashSet<>(options.tsaServers);			
			this.addContentTimestamp = options.addContentTimestamp;
			this.addSignatureTimestamp = options.addSignatureTimestamp;
			this.digestAlgOid = options.digestAlgOid;
		
		}
						
		public TriStateBoolean getUseTSAFromSigningCertificate() {
			
			return useTSAFromSigningCertificate;
		}
		
		/**
		 * Returns the internal set itself. When the Builder never had setTSAServers called, this
		 * is an unmodifiable empty set.
		 */
		public Collection<String> getTSAServers() {
			
			
			return tsaServers;
		}
		
		/**
		 * Expects a non-null set; the Builder and the outer class's constructors always pass one.
		 */
		public boolean isTSAServersDefined() {
			
			return !tsaServers.isEmpty();
		}

		public TriStateBoolean getAddContentTimestamp() {
			return addContentTimestamp;
		}
		
		public TriStateBoolean getAddSignatureTimestamp() {
			return addSignatureTimestamp;
		}
		
		/**
		 * Gives the OID in dotted-decimal form, or null when no digest algorithm was chosen.
		 */
		public final String getDigestAlgorithmStr() {
			
			if (null != digestAlgOid) {
				return digestAlgOid.getId();
			} else {
				return null;
			}
		}
	};
	
	/*
	 * Опції для коректної роботи з деякими нестандартними форматами електронного документообігу.
	 */
	public static class Quirks {
		/**
		 * Keys of the quirk map; each one maps to one TriStateBoolean field of Quirks.
		 */
		public enum QuirkType {
			// Флаг коригування утворення значень CACertificateRefs.
			CACERT_REFS_IIT_QUIRKS,

			// Флаг додавання нульових значень до посилань на дані про статус сертифікатів.
			REVREFS_ADD_NULLS_IIT_QUIRKS,
			
			// Флаг обмеження сертифікатів OCSP-відповіді лише сертифікатом OCSP-сервера.
			LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT,
			
			// Флаг обмеження OCSP-відповідей лише відповіддю для підписувача.
			LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY,			
		};
																													
		/**
		 * After construction none of these four fields is null, because missing keys become
		 * UNDEFINED.
		 */
		private TriStateBoolean caCertRefsIITQuirks;
		private TriStateBoolean revRefsAddNullsIITQuirks;
		private TriStateBoolean limitOCSPResponseCerts;
		private TriStateBoolean limitOcspResponsesToSignerOnly;
		
		/**
		 * Preset maps, wrapped as unmodifiable so callers of the static getters cannot alter the
		 * shared presets.
		 */
		private static final Map<QuirkType, TriStateBoolean> allIITEnabledValues;
		private static final Map<QuirkType, TriStateBoolean> allIITDisabledValues;
		
		private static final Quirks allIITEnabled;
		private static final Quirks allIITDisabled;
		
		static {
			{
				// The "enabled" preset turns three quirks on but leaves
				// LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY at FALSE.
				Map<QuirkType, TriStateBoolean> map = new HashMap<>();
				map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.TRUE);
				map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.TRUE);
				map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.TRUE);
				map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);
				allIITEnabledValues = Collections.unmodifiableMap(map);
			}
			
			// Must follow the block above, because the constructor reads the map that block
			// assigns.
			allIITEnabled = new Quirks(allIITEnabledValues);
			
			{
				Map<QuirkType, TriStateBoolean> map = new HashMap<>();
				map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.FALSE);
				map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.FALSE);
				map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.FALSE);
				map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);
				allIITDisabledValues = Collections.unmodifiableMap(map);
			}
			
			allIITDisabled = new Quirks(allIITDisabledValues);			
		}
		
		
		/**
		 * An absent key and a key mapped to null both become UNDEFINED, so Builder.setQuirk(type,
		 * null) acts as if the quirk was never set.
		 */
		private static TriStateBoolean getQuirkValueFromMap(Map<QuirkType, TriStateBoolean> quirks, QuirkType quirkType) {
			
			TriStateBoolean value = quirks.get(quirkType);
			
			if (null == value) {
				value = TriStateBoolean.UNDEFINED;
			}
			
			return value;
		}
		
		/**
		 * Reads the four QuirkType keys; any key that is absent yields UNDEFINED for that quirk.
		 */
		public Quirks(Map<QuirkType, TriStateBoolean> quirks) {
			
			this.caCertRefsIITQuirks = getQuirkValueFromMap(quirks, QuirkType.CACERT_REFS_IIT_QUIRKS);
			this.revRefsAddNullsIITQuirks = getQuirkValueFromMap(quirks, QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS);
			this.limitOCSPResponseCerts = getQuirkValueFromMap(quirks, QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT);
			this.limitOcspResponsesToSignerOnly = getQuirkValueFromMap(quirks, QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY);			
		}
		
		/**
		 * Builds a fresh mutable map on each call, so a caller such as Builder.setQuirks can
		 * change it without touching this instance. Its values are never null.
		 */
		public Map<QuirkType, TriStateBoolean> getValues() {
			
			Map<QuirkType, TriStateBoolean> map = new HashMap<>();
			map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, this.caCertRefsIITQuirks);
			map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, this.revRefsAddNullsIITQuirks);
			map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, this.limitOCSPResponseCerts);
			map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, this.limitOcspResponsesToSignerOnly);
			return map;
		}
		
		public TriStateBoolean getCaCertRefsIITQuirks() {
			
			return this.caCertRefsIITQuirks;
		}
				
		/**
		 * Resolves in this order: this instance, then the config, then the defaults' quirks, then
		 * false. Example: own value UNDEFINED and config TRUE gives true without consulting
		 * defaults. A null config is skipped.
		 */
		public boolean getCaCertRefsIITQuirksEffectiveValue(CCX509Config config) {
			
			if (this.caCertRefsIITQuirks.isDefined()) {
				
				return this.caCertRefsIITQuirks.asBoolean();
			}
			
			if (null != config) {
				if (config.getCACertRefsIITQuirks().isDefined()) {
					
					return config.getCACertRefsIITQuirks().asBoolean();
				}
			}
			
			if (SignatureCreateOptions.defaults.getQuirks().getCaCertRefsIITQuirks().isDefined()) {
				
				return SignatureCreateOptions.defaults.getQuirks().getCaCertRefsIITQuirks().asBoolean();
			}
			
			return false;
		}
		
		/**
		 * Same chain as the instance method, but a null quirks object is also skipped. For
		 * example, (null, null) falls through to the defaults' quirks, which hold FALSE.
		 */
		public static boolean getCaCertRefsIITQuirksEffectiveValue(Quirks quirks, CCX509Config config) {
			
			if (null != quirks) {
				if (quirks.caCertRefsIITQuirks.isDefined()) {
					return quirks.caCertRefsIITQuirks.asBoolean();
				}
			}
			
			if (null != config) {
				if (config.getCACertRefsIITQuirks().isDefined()) {
					
					return config.getCACertRefsIITQuirks().asBoolean();
				}
			}
			
			if (SignatureCreateOptions.defaults.getQuirks().getCaCertRefsIITQuirks().isDefined()) {
				
				return SignatureCreateOptions.defaults.getQuirks().getCaCertRefsIITQuirks().asBoolean();
			}
			
			return false;
		}

		/**
		 * Same four-step chain for the revocation-reference nulls quirk, using the config's
		 * dedicated getter.
		 */
		public static boolean getRevRefsAddNullsIITQuirksEffectiveValue(Quirks quirks, CCX509Config config) {
			
			if (null != quirks) {
				if (quirks.revRefsAddNullsIITQuirks.isDefined()) {
					return quirks.revRefsAddNullsIITQuirks.asBoolean();
				}
			}
			
			if (null != config) {
				if (config.getQuirkRevRefsAddNullsIIT().isDefined()) {
					
					return config.getQuirkRevRefsAddNullsIIT().asBoolean();
				}
			}
			
			if (SignatureCreateOptions.defaults.getQuirks().revRefsAddNullsIITQuirks.isDefined()) {
				
				return SignatureCreateOptions.defaults.getQuirks().revRefsAddNullsIITQuirks.asBoolean();
			}
			
			return false;
		}
		
		/**
		 * Same four-step chain for limiting OCSP response certificates to the server certificate.
		 */
		public static boolean getLimitOcspResponseCertsIITQuirksEffectiveValue(Quirks quirks, CCX509Config config) {
			
			if (null != quirks) {
				if (quirks.limitOCSPResponseCerts.isDefined()) {
					return quirks.limitOCSPResponseCerts.asBoolean();
				}
			}
			
			if (null != config) {
				if (config.getQuirkLimitOCSPResponseCerts().isDefined()) {
					
					return config.getQuirkLimitOCSPResponseCerts().asBoolean();
				}
			}
			
			if (SignatureCreateOptions.defaults.getQuirks().limitOCSPResponseCerts.isDefined()) {
				
				return SignatureCreateOptions.defaults.getQuirks().limitOCSPResponseCerts.asBoolean();
			}
			
			return false;
		}
		
		/**
		 * Same four-step chain for limiting OCSP responses to the signer.
		 */
		public static boolean getLimitOcspResponsesToSignerOnlyIITQuirksEffectiveValue(Quirks quirks, CCX509Config config) {
			
			if (null != quirks) {
				if (quirks.limitOcspResponsesToSignerOnly.isDefined()) {
					return quirks.limitOcspResponsesToSignerOnly.asBoolean();
				}
			}
			
			if (null != config) {
				if (config.getQuirkLimitOcspResponsesToSignerOnly().isDefined()) {
					
					return config.getQuirkLimitOcspResponsesToSignerOnly().asBoolean();
				}
			}
			
			if (SignatureCreateOptions.defaults.getQuirks().limitOcspResponsesToSignerOnly.isDefined()) {
				
				return SignatureCreateOptions.defaults.getQuirks().limitOcspResponsesToSignerOnly.asBoolean();
			}
			
			return false;
		}
										
		/**
		 * Unmodifiable, but it can still be passed to Builder.setQuirks(Map), because that method
		 * copies it.
		 */
		static public Map<QuirkType, TriStateBoolean> getAllIITQuirksEnabledMap() {
			
			return allIITEnabledValues;
		}
		
		static public Quirks getAllIITQuirksEnabled() {
			
			return allIITEnabled;
		}

		public static Map<QuirkType, TriStateBoolean> getAllIITQuirksDisabledMap() {
						
			
			return allIITDisabledValues;
		}
		
		public static Quirks getAllIITQuirksDisabled() {
						
			return allIITDisabled;
		}
		
		/**
		 * The quirks of the defaults instance, all set to FALSE in the static block at the end of
		 * the class.
		 */
		public static Quirks getDefaults() {
			
			return  SignatureCreateOptions.defaults.getQuirks();
		}
	}
		
	/**
	 * The three methods below decide what goes into the signature. NONE embeds nothing and
	 * SIGNER_ONLY_CERT only the signer certificate. SIGNER_CERT_AND_CA_REFS adds CA references,
	 * COMPLETE_CERT_REFS gives CA references without the signer certificate, and
	 * COMPLETE_CERT_CHAIN embeds the signer certificate, CA references and CA values.
	 */
	public enum EmbedOption {
		NONE,
		SIGNER_ONLY_CERT,
		SIGNER_CERT_AND_CA_REFS,
		COMPLETE_CERT_REFS,
		COMPLETE_CERT_CHAIN;
		
		public boolean embedSignerCert() {
			switch (this) {
				case NONE:
					return false;
				
				case COMPLETE_CERT_REFS:
					return false;
					
				case COMPLETE_CERT_CHAIN:
					return true;
					
				// Covers SIGNER_ONLY_CERT and SIGNER_CERT_AND_CA_REFS, which both embed the signer
				// certificate.
				default:
					return true;
			}
		}
		
		public boolean embedCACertRefs() {
			switch (this) {
				case SIGNER_CERT_AND_CA_REFS:
				case COMPLETE_CERT_REFS:
				case COMPLETE_CERT_CHAIN:
					return true;
				default:
					return false;
			}
		}
		
		public boolean embedCACertValues() {
			switch (this) {
				case COMPLETE_CERT_CHAIN:
					return true;
				default:
					return false;
			}
		}
	};
	
	/**
	 * Keys of the parameter map read by the map constructor. Each value must have the type the
	 * constructor casts it to, or a ClassCastException follows. The enum is package-private, so
	 * only code in this package can name the keys.
	 */
	enum Value {
		ENABLE_DUP_SIGNERS,
		EMBED_CERTIFICATES,
		SIG_TYPE,
		SIG_LEVEL,
		QUIRKS,
		TIMESTAMPOPTIONS,
		SKIP_CERTPATH_VALIDATION,
		CREATE_PADES_SIGNATURE,
		DIGEST_ALG_OID;
	};	

	/**
	 * Call order matters: setSigType and setSigLevel clear each other. enableSignatureTimestamp
	 * and embedCertificates throw once a signature type is set, so call them before setSigType.
	 */
	public static class Builder {
		
		protected TriStateBoolean enableDuplicateSigners;
		protected TriStateBoolean addSignatureTimestamp;
		protected TriStateBoolean addContentTimestamp;
		private TriState<EmbedOption> embedCertificates;
		private SignedDocumentSigType sigType;
		private TriStateBoolean useTSAFromSigningCertificate;
		private Set<String> tsaServers;
		private Map<Quirks.QuirkType, TriStateBoolean> quirkValues;
		private boolean skipCertPathValidation;
		private boolean createPAdESConformantSignature;
		private SignatureLevel sigLevel;
		private ASN1ObjectIdentifier digestAlgOid;
		
		/**
		 * Starts with every choice unset, so options built without any setter calls resolve each
		 * query through defaults.
		 */
		public Builder() {
			
			this.enableDuplicateSigners = TriStateBoolean.UNDEFINED;
			this.addSignatureTimestamp = TriStateBoolean.UNDEFINED;
			this.addContentTimestamp = TriStateBoolean.UNDEFINED;
			
			this.embedCertificates = TriState.empty();
			this.sigType = null;
			this.useTSAFromSigningCertificate = TriStateBoolean.UNDEFINED;
			// An unmodifiable empty set, passed unchanged into TimestampOptions when setTSAServers
			// is never called.
			this.tsaServers = Collections.emptySet();
			// Mutable, so setQuirk can add entries without an earlier setQuirks call.
			this.quirkValues = new HashMap<>();
			this.skipCertPathValidation = false;
			this.createPAdESConformantSignature = false;
			this.sigLevel = SignatureLevel.LEVEL_UNKNOWN;
			this.digestAlgOid = null;
		}
		
		public Builder setUseTSAFromSigningCertificate(boolean enable) {
			
			this.useTSAFromSigningCertificate = TriStateBoolean.valueOf(enable);
			return this;
		}
				
		/**
		 * Replaces any earlier list. Null gives an empty set, duplicates collapse, and the HashSet
		 * does not keep the caller's order.
		 */
		public Builder setTSAServers(Collection<String> tsaServerList) {
			
			this.tsaServers = new HashSet<String>();
			
			if (null != tsaServerList) {
				this.tsaServers.addAll(tsaServerList);
			}
			
			return this;
		}
		
		public Builder enableDuplicateSigners(boolean enable) {
			
			this.enableDuplicateSigners = TriStateBoolean.valueOf(enable);			
			return this;
		}
				
		/**
		 * In build() the signature type decides this flag, so the call is refused once a type is
		 * set.
		 */
		public Builder enableSignatureTimestamp(boolean enable) {
			
			this.addSignatureTimestamp = TriStateBoolean.valueOf(enable);
			
			if (null != sigType) {
				throw new IllegalStateException("Використання методу не дозволяється оскільки вже"
						+ " встановлений тип ЕЦП.");
			}
			
			return this;
		}

		public Builder enableContentTimestamp(boolean enable) {
			
			this.addContentTimestamp = TriStateBoolean.valueOf(enable);			
			return this;
		}
		
		/**
		 * Refused once a type is set, because a type with certificate references fixes the
		 * embedding in the constructor.
		 */
		public Builder embedCertificates(EmbedOption embed) {
			
			this.embedCertificates = new TriState<EmbedOption>(embed);
			
			if (null != sigType) {
				throw new IllegalStateException("Використання методу не дозволяється оскільки вже"
						+ " встановлений тип ЕЦП.");
			}
			
			return this;
		}
		
		/**
		 * Two types are rejected outright. Choosing a type resets the level to LEVEL_UNKNOWN so
		 * the two never coexist.
		 */
		public Builder setSigType(SignedDocumentSigType sigType) {
			
			if (sigType == SignedDocumentSigType.CAdES_EPES || sigType == SignedDocumentSigType.CAdES_C) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + sigType);
			}
			
			this.sigType = sigType;
			this.sigLevel = SignatureLevel.LEVEL_UNKNOWN;
			
			return this;
		}
		
		/**
		 * Null throws NullPointerException. Any real level clears the type, while LEVEL_UNKNOWN
		 * leaves the type in place.
		 */
		public Builder setSigLevel(SignatureLevel sigLevel) {			
			
			this.sigLevel = Objects.requireNonNull(sigLevel);
			
			if (this.sigLevel != SignatureLevel.LEVEL_UNKNOWN) {
				this.sigType = null;
			}
			
			return this;
		}
		
		/**
		 * Copies the map, so later changes to the caller's map do not reach the builder.
		 */
		public Builder setQuirks(Map<Quirks.QuirkType, TriStateBoolean> quirkValues) {			
			
			this.quirkValues = new HashMap<>(quirkValues);			
			return this;
		}
		
		/**
		 * Takes a fresh copy through getValues, including entries that are UNDEFINED.
		 */
		public Builder setQuirks(Quirks quirks) {			
			
			this.quirkValues = quirks.getValues();		
			return this;
		}
		
		/**
		 * Adds to or overrides the current map; a null value becomes UNDEFINED in the built
		 * Quirks.
		 */
		public Builder setQuirk(Quirks.QuirkType quirkType, TriStateBoolean enable) {			
			
			this.quirkValues.put(quirkType, enable);
			return this;
		}
		
		public boolean getSkipCertPathValidation() {

			return this.skipCertPathValidation;
		}
		public Builder setSkipCertValidation(boolean skipCertPathValidation) {	
	
			this.skipCertPathValidation = skipCertPathValidation;
			return this;
		}
				
		public Builder setCreatePAdESConformantSignature(boolean enable) {			
			
			this.createPAdESConformantSignature = enable;			
			return this;
		}
		
		/**
		 * Two checks apply: the string must parse as an OID, and CryptoAlgsConfig must return a
		 * descriptor for it. Either failure throws IllegalArgumentException and keeps the previous
		 * value. Null clears the choice.
		 */
		public Builder setDigestAlgorithm(String digestAlgOidStr) {
									
			if (null != digestAlgOidStr) {
				
				ASN1ObjectIdentifier digestAlgOid;
				try {
					digestAlgOid = new ASN1ObjectIdentifier(digestAlgOidStr);
				} catch (IllegalArgumentException e) {
					// Replaces the parser's exception with one that names the rejected input.
					throw new IllegalArgumentException(String.format("Неприпустиме значення алгоритму гешування: %s.", 
							digestAlgOidStr));
				}
								
				CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = CryptoAlgsConfig.getDigestDescriptorUnsafe(digestAlgOid);
				
				if (null == digestAlgDesc) {
					throw new IllegalArgumentException(String.format("Непідтримуваний алгоритм гешування: %s.", 
							digestAlgOidStr));
				}
													
				this.digestAlgOid = digestAlgOid;
				
			} else {
				this.digestAlgOid = null;
			}
						
			return this;
		}
		
		public SignatureCreateOptions build() throws IllegalStateException {
			
			// A second guard after the setters' mutual clearing, so a type and a real level never
			// reach the constructor together.
			if ((sigType != null) && (sigLevel != SignatureLevel.LEVEL_UNKNOWN)) {
				throw new IllegalStateException(String.format("Неприпустимо вказувати одночасно "
						+ "тип та рівень цифового підпису: %s та %s", sigType, sigLevel));
			}
			
			final Quirks quirks = new Quirks(this.quirkValues); 
			
			Map<Value, Object> params = new HashMap<Value, Object>();
			
			params.put(Value.CREATE_PADES_SIGNATURE, this.createPAdESConformantSignature);
			
			params.put(Value.EMBED_CERTIFICATES, this.embedCertificates);
			params.put(Value.ENABLE_DUP_SIGNERS, this.enableDuplicateSigners);
			params.put(Value.QUIRKS, quirks);
			params.put(Value.SKIP_CERTPATH_VALIDATION, this.skipCertPathValidation);
			
			// When a type is set, its hasSigTimestamp decides the flag and overrides
			// enableSignatureTimestamp. Example: a type with a signature timestamp gives TRUE even
			// after enableSignatureTimestamp(false).
			final TimestampOptions timestampOptions = 
					new TimestampOptions(this.addContentTimestamp, 
										 (sigType != null) ? 
										 TriStateBoolean.valueOf(sigType.hasSigTimestamp())
										 : this.addSignatureTimestamp, 
										 this.useTSAFromSigningCertificate, 
										 this.tsaServers,
										 this.digestAlgOid);
			params.put(Value.TIMESTAMPOPTIONS, timestampOptions);
			
			// Left out when null, so the constructor takes its null branch for the type.
			if (null != sigType) {
				params.put(Value.SIG_TYPE, this.sigType);
			}
			
			params.put(Value.SIG_LEVEL, this.sigLevel);
			
			// Left out when null, so the built options report no digest algorithm.
			if (null != this.digestAlgOid) {
				params.put(Value.DIGEST_ALG_OID, this.digestAlgOid);
			}
			
			return new SignatureCreateOptions(params);
		}
	}
		
	/**
	 * Each key is read separately, with unchecked casts. Absent keys take the defaults' value,
	 * except SIG_TYPE and DIGEST_ALG_OID, which become null, and TIMESTAMPOPTIONS, which leaves
	 * the field null.
	 */
	public SignatureCreateOptions(Map<Value, Object> params) {
		
		Object obj;
				
		obj = params.get(Value.ENABLE_DUP_SIGNERS);
		
		if (null != obj) {
			enableDuplicateSigners = (TriStateBoolean)obj;
		} else {
			enableDuplicateSigners = defaults.enableDuplicateSigners;
		}
		
		obj = params.get(Value.SIG_TYPE);
		if (null != obj) {
			sigType = (SignedDocumentSigType)obj;
		} else {
			sigType = null;
		}
		
		obj = params.get(Value.SIG_LEVEL);
		if (null != obj) {
			sigLevel = (SignatureLevel)obj;
		} else {
			sigLevel = defaults.sigLevel;
		}
				
		obj = params.get(Value.QUIRKS);
		if (null != obj) {
			quirks = (Quirks)obj;
		} else {
			quirks = defaults.quirks;
		}
		
		// A type with certificate references overrides EMBED_CERTIFICATES: COMPLETE_CERT_CHAIN
		// when the type also carries certificate values, otherwise COMPLETE_CERT_REFS.
		if ((null != sigType) && sigType.hasCertRefs()) {
			if (sigType.hasCertValues()) {
				embedCertificates = new TriState<EmbedOption>(EmbedOption.COMPLETE_CERT_CHAIN);
			} else {
				embedCertificates = new TriState<EmbedOption>(EmbedOption.COMPLETE_CERT_REFS);	
			}
		} else {
			obj = params.get(Value.EMBED_CERTIFICATES);
			if (null != obj) {
				embedCertificates = (TriState<EmbedOption>)obj;
			} else {
				embedCertificates = defaults.embedCertificates;
			}
		}
		
		obj = params.get(Value.TIMESTAMPOPTIONS);
		if (null != obj) {
			timestampOptions = (TimestampOptions)obj;
		}
		
		obj = params.get(Value.CREATE_PADES_SIGNATURE);
		if (null != obj) {
			createPAdESConformantSignature = (boolean)obj;
		} else {
			createPAdESConformantSignature = defaults.createPAdESConformantSignature;
		}
		
		obj = params.get(Value.SKIP_CERTPATH_VALIDATION);
		if (null != obj) {
			skipCertPathValidation = (boolean)obj;
		} else {
			skipCertPathValidation = defaults.skipCertPathValidation;
		}
		
		obj = params.get(Value.DIGEST_ALG_OID);
		if (null != obj) {
			this.digestAlgOid = (ASN1ObjectIdentifier)obj;
		} else {
			this.digestAlgOid = null;
		}
	}
			
	/**
	 * Creates CAdES_BES-typed options that take quirks, flags, level and digest from defaults.
	 * Duplicate signers, embedding and every timestamp flag stay UNDEFINED, so the query methods
	 * resolve them through defaults.
	 */
	public SignatureCreateOptions() {
		
		enableDuplicateSigners = TriStateBoolean.UNDEFINED;			
		Set<String> serverList = Collections.emptySet();			
		embedCertificates = TriState.empty();
		sigType = SignedDocumentSigType.CAdES_BES;
		quirks = defaults.getQuirks();
		skipCertPathValidation = defaults.getSkipCertPathValidation();
		createPAdESConformantSignature = defaults.createPAdESConformantSignature;
		sigLevel = defaults.sigLevel;	
		digestAlgOid = defaults.digestAlgOid;
		timestampOptions = new TimestampOptions(TriStateBoolean.UNDEFINED, TriStateBoolean.UNDEFINED,
				TriStateBoolean.UNDEFINED, serverList, this.digestAlgOid);		
	}
	
	public boolean getSkipCertPathValidation() {
		
		return skipCertPathValidation;
	}
	
	/**
	 * Example: UNDEFINED here takes defaults' TRUE, so the result is true.
	 */
	public boolean duplicateSignersEnabled() {

		if (!enableDuplicateSigners.isDefined()) {
			return defaults.enableDuplicateSigners.asBoolean();
		} else {
			return enableDuplicateSigners.asBoolean();
		}
	}
	
	/**
	 * Checks in this order: the type, then a level that requires a timestamp, then the explicit
	 * flag, then defaults' FALSE. Example: no type, a level without a timestamp and an UNDEFINED
	 * flag give false.
	 */
	public boolean signatureTimestampEnabled() {
		
		if (sigType != null) {
			
			return sigType.hasSigTimestamp();
			
		} else {
			
			if (sigLevel.hasSignatureTimestamp()) {
				return true;
			}
			
			//otherwise
			TriStateBoolean addSignatureTimestamp = this.timestampOptions.getAddSignatureTimestamp();
			
			return  (addSignatureTimestamp.isDefined()) ? 
					addSignatureTimestamp.asBoolean() :
					defaults.timestampOptions.addSignatureTimestamp.asBoolean();
		}
		
	}
		
	/**
	 * Type and level play no part here; it uses the explicit flag, otherwise defaults' FALSE.
	 */
	public boolean contentTimestampEnabled() {
		
		TriStateBoolean addContentTimestamp = this.timestampOptions.getAddContentTimestamp();
		
		return  (addContentTimestamp.isDefined()) ? 
				addContentTimestamp.asBoolean() :
				defaults.timestampOptions.addContentTimestamp.asBoolean();
	}
		
	public TimestampOptions getTimestampOptions() {
		
		return timestampOptions;
	}

	/**
	 * A type with certificate values, or no type and a level with certificate values, gives
	 * COMPLETE_CERT_CHAIN. A type with references but no values falls through to the field, which
	 * the constructor set to COMPLETE_CERT_REFS. Otherwise the own value is used, then defaults'
	 * NONE.
	 */
	public EmbedOption getEmbedCertificates() {
		
		
		if (null != sigType) {
			
			if (sigType.hasCertValues()) {
				return EmbedOption.COMPLETE_CERT_CHAIN;
			}
			
		} else if (sigLevel.hasCertificateValues()) {
			return EmbedOption.COMPLETE_CERT_CHAIN;
		}
		
		if (embedCertificates.isDefined()) {
			return embedCertificates.get();
		}
		
		return defaults.embedCertificates.get();
	}
	
	
	/**
	 * The level is checked before the type. The no-arg constructor sets a type with LEVEL_UNKNOWN,
	 * so there the type answers. With neither set, no revocation info is embedded.
	 */
	public final boolean getEmbedRevocationInfo() {
		
		if (SignatureLevel.LEVEL_UNKNOWN != this.sigLevel) {
			return this.sigLevel.hasRevocationValues();
		}
		
		if (null != this.sigType) {
			return this.sigType.hasRevocationValues();
		}

		return false;
	}

	public SignedDocumentSigType getSigType() {
		
		return sigType;
	}
	
	public final SignatureLevel getSigLevel() {
		
		return sigLevel;
	}
	
	public Quirks getQuirks() {
		
		return quirks;
	}
	
	public boolean getCreatePAdESConformantSignature() {
		
		return createPAdESConformantSignature;
	}
		
	/**
	 * Built through the map constructor in the static block below.
	 */
	protected static final SignatureCreateOptions defaults;
		
	static {
		// Explicit FALSE for every quirk, so the defaults step of each effective-value chain is
		// defined.
		final Map<Quirks.QuirkType, TriStateBoolean> quirksMap =  new HashMap<>();
		
		quirksMap.put(Quirks.QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.FALSE);
		quirksMap.put(Quirks.QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.FALSE);
		quirksMap.put(Quirks.QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.FALSE);
		quirksMap.put(Quirks.QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);
		
		Set<String> serverList = Collections.emptySet();
				
		// No content or signature timestamp, no TSA from the signing certificate, no servers and
		// no digest algorithm.
		final TimestampOptions timestampOptions = 
				new TimestampOptions(TriStateBoolean.FALSE, TriStateBoolean.FALSE, 
						TriStateBoolean.FALSE, serverList, null);
		
		final Quirks quirks = new Quirks(quirksMap);
					
		// Every key whose absence would make the constructor read defaults is supplied, so the
		// constructor does not dereference this still-null field while creating it.
		Map<Value, Object> params = new HashMap<Value, Object>();
				
		params.put(Value.CREATE_PADES_SIGNATURE, false);
		params.put(Value.EMBED_CERTIFICATES, new TriState<EmbedOption>(EmbedOption.NONE));
		// Duplicate signers are allowed by default.
		params.put(Value.ENABLE_DUP_SIGNERS, TriStateBoolean.TRUE);
		params.put(Value.QUIRKS, quirks);
		params.put(Value.SKIP_CERTPATH_VALIDATION, false);
		params.put(Value.TIMESTAMPOPTIONS, timestampOptions);
		params.put(Value.SIG_LEVEL, SignatureLevel.LEVEL_UNKNOWN);		
		
		defaults = new SignatureCreateOptions(params); 
	}

	public static SignatureCreateOptions getDefaults() {
		
		return defaults;
	}
	
	/**
	 * Gives the dotted-decimal OID or null, matching TimestampOptions.getDigestAlgorithmStr.
	 */
	public String getDigestAlgorithm() {
		
		if (null != digestAlgOid) {
			return digestAlgOid.getId();
		} else {
			return null;
		}
	}
	
	/**
	 * Each call returns a new, independent builder.
	 */
	public static Builder getBuilder() {
		
		return new Builder();
	}
}
