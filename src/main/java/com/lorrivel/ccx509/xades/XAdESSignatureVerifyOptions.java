/*
 * Carries the settings for verifying a XAdES signature: the expected signature level and two
 * tri-state flags. Builder and the static defaults both pass their values through a map keyed by
 * OptionType to the constructor, which fills in fallbacks for absent entries. Flags left UNDEFINED
 * are resolved at read time from the defaults instance. The level decides whether embedded
 * certificates, signature timestamps and embedded certificate status data are required.
 */
package com.lorrivel.ccx509.xades;

import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Опции проверки подписи XAdES.
 */
public class XAdESSignatureVerifyOptions {
	private final SignatureLevel sigLevel;
	private final TriStateBoolean limitRevocationCheckToSignerOnly;
	private final TriStateBoolean skipCertValidityCheck;

	// список внутренних идентификаторов опций
	enum OptionType {
		LIMIT_REVCHECK_TO_SIGNER_ONLY,
		SIG_LEVEL,
		SKIP_CERT_VALIDITY_CHECK,
	}
	
	private static final XAdESSignatureVerifyOptions defaults;
	
	static {
		// The defaults are built through the same map path, with both flags defined: limit TRUE,
		// skip FALSE.
		Map<OptionType, Object> options = new HashMap<>();
		options.put(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY, TriStateBoolean.TRUE);
		options.put(OptionType.SIG_LEVEL, SignatureLevel.LEVEL_B_B);
		options.put(OptionType.SKIP_CERT_VALIDITY_CHECK, TriStateBoolean.FALSE);
		
		defaults = new XAdESSignatureVerifyOptions(options);
	}

	protected XAdESSignatureVerifyOptions(Map<OptionType, Object> options) {
		// Each absent or null entry gets a fallback: UNDEFINED for flags and LEVEL_B_B for the
		// level. A value of the wrong type throws ClassCastException in the cast.
		Object obj;
		obj = options.get(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY);
		if (null != obj) {
			limitRevocationCheckToSignerOnly = (TriStateBoolean)obj;
		} else {
			limitRevocationCheckToSignerOnly = TriStateBoolean.UNDEFINED;
		}
		obj = options.get(OptionType.SIG_LEVEL);
		if (null != obj) {
			sigLevel = (SignatureLevel)obj;
		} else {
			sigLevel = SignatureLevel.LEVEL_B_B;
		}
		obj = options.get(OptionType.SKIP_CERT_VALIDITY_CHECK);
		if (null != obj) {
			skipCertValidityCheck = (TriStateBoolean)obj; 
		} else {
			skipCertValidityCheck = TriStateBoolean.UNDEFINED;
		}
	}
	
	public static final XAdESSignatureVerifyOptions getDefaults() {
		return defaults;
	}
	
	public static final Builder getBuilder() {
		return new Builder();
	}
	
	// Геттеры
	public SignatureLevel getSigLevel() {
		return sigLevel == null ? defaults.sigLevel : sigLevel;
	}
	
	public IgnoreUseRequire getEmbeddedCertsUsage() {
		// Levels ordered at or after LEVEL_B_LT require embedded certificates. Lower levels get
		// USE.
		if (sigLevel.compareTo(SignatureLevel.LEVEL_B_LT) >= 0 ) {
			return IgnoreUseRequire.REQUIRE;
		}
		return IgnoreUseRequire.USE;
	} 
	
	public IgnoreUseRequire getSigTimeStampUsage() {
		// The signature timestamp is required from LEVEL_B_T on and ignored below it.
		if (sigLevel.compareTo(SignatureLevel.LEVEL_B_T) >= 0) {
			return IgnoreUseRequire.REQUIRE;
		}
		return IgnoreUseRequire.IGNORE;
	}
	
	public IgnoreUseRequire getEmbeddedCertStatusUsage() {
		if (sigLevel.compareTo(SignatureLevel.LEVEL_B_LT) >= 0) {
			return IgnoreUseRequire.REQUIRE;
		}
		return IgnoreUseRequire.USE;
	} 
	
	/**
	 * Возвращает признак того, что проверка статуса отзыва выполняется только для сертификата подписанта.
	 */
	public boolean getLimitRevocationCheckToSignerOnly() {
		// An undefined flag defers to the defaults' TRUE. asBoolean(false) supplies the value if
		// the defaults' flag were ever undefined too.
		return limitRevocationCheckToSignerOnly.isDefined() ? limitRevocationCheckToSignerOnly.asBoolean() : defaults.limitRevocationCheckToSignerOnly.asBoolean(false);
	}
	
	public boolean getSkipCertValidityCheck() {
		// An undefined flag falls back to the defaults' FALSE, so validity checks run unless
		// skipping is explicitly enabled.
		return skipCertValidityCheck.isDefined() ? skipCertValidityCheck.asBoolean() : defaults.skipCertValidityCheck.asBoolean();
	}
	
	/**
	 * Строитель XAdESSignatureVerifyOptions.
	 */
	public static final class Builder {
		private SignatureLevel sigLevel = SignatureLevel.LEVEL_B_B;
		private TriStateBoolean limitRevocationCheckToSignerOnly = TriStateBoolean.UNDEFINED;
		/**
		 * Both flags start UNDEFINED, so an untouched builder yields options that read their flag
		 * values from getDefaults.
		 */
		private TriStateBoolean skipCertValidityCheck = TriStateBoolean.UNDEFINED;
		
		protected Builder() {
		}
		
		public SignatureLevel getSigLevel() {
			return sigLevel;
		}
		
		public Builder setSignatureLevel(SignatureLevel sigLevel) {
			// Null is rejected right away, so build always receives a non-null level.
			this.sigLevel = Objects.requireNonNull(sigLevel);
			return this;
		}
		
		public Builder setLimitRevocationCheckToSignerOnly(boolean limit) {
			limitRevocationCheckToSignerOnly = limit 
					? TriStateBoolean.TRUE 
					: TriStateBoolean.FALSE;
			return this;
		}
		
		public Builder setSkipValidityCheck(boolean enable) {
			skipCertValidityCheck = TriStateBoolean.valueOf(enable);
			return this;
		}

		public XAdESSignatureVerifyOptions build() {
			// All three entries are always put, so the constructor's absent-entry fallbacks are
			// never reached from this builder.
			Map<OptionType, Object> options = new HashMap<>();
			options.put(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY, limitRevocationCheckToSignerOnly);
			options.put(OptionType.SIG_LEVEL, sigLevel);
			options.put(OptionType.SKIP_CERT_VALIDITY_CHECK, skipCertValidityCheck);
			
			return new XAdESSignatureVerifyOptions(options);
		}
	}
}
