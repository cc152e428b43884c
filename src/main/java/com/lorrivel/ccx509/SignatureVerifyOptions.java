/*
 * Holds the options that steer signature verification and resolves each one to an effective value.
 * Most options are stored as tri-states, so an unset value can be told apart from a set one. The
 * getters fall back to the static defaults instance for unset values, and some getters let the
 * signature level or CAdES type override what is stored. A Builder gathers values, and build()
 * checks that a type and a known level are not both set. It then packs the values into an
 * OptionType-keyed map, which the package-private map constructor reads back, using undefined or
 * default values for absent keys.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.utils.TriState;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SignatureVerifyOptions
{
    public static class Quirks
    {
        public static enum QuirkTypes
        {
            LIMIT_OCSP_CHECK_TO_SIGNER_ONLY,
        }
    }

    /**
     * How a timestamp is treated during verification; getSignatureTimestampOption can raise
     * VERIFY_IF_PRESENT or an unset value to VERIFY_OR_FAIL_IF_NOT_PRESENT, but it never overrides
     * an IGNORE that was explicitly set.
     */
    public static enum TimestampOption
    {
        IGNORE,
        VERIFY_IF_PRESENT,
        VERIFY_OR_FAIL_IF_NOT_PRESENT,
    }

    /**
     * Prints the stored fields rather than the getter results, so an unset tri-state appears as
     * stored and a requirement forced by sigLevel or sigType is not shown; vri and the PAdES flag
     * are not printed.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("dataTimestampOption(" + dataTimestampOption + ")");
        sb.append(", ");
        sb.append("signatureTimestampOption(" + signatureTimestampOption + ")");
        sb.append(", ");
        sb.append("embeddedCertsUsage(" + embeddedCertsUsage + ")");
        sb.append(", ");
        sb.append("embeddedCertStatusUsage(" + embeddedCertStatusUsage + ")");
        sb.append(", ");
        sb.append("limitRevocationCheckToSignerOnly(" + limitRevocationCheckToSignerOnly + ")");
        sb.append(", ");
        sb.append("skipCertValidityCheck(" + skipCertValidityCheck + ")");
        sb.append(", ");
        sb.append("useUntrustedSigTime(" + useUntrustedSigTime + ")");
        sb.append(", ");
        sb.append("allowDoubleEnvelopedSig(" + allowDoubleEnvelopedSig + ")");
        sb.append(", ");
        sb.append("sigType(" + sigType + ")");
        sb.append(", ");
        sb.append("verifyOffline(" + verifyOfflineMode + ")");
        sb.append(", ");
        sb.append("sigLevel(" + sigLevel + ")");

        return sb.toString();
    }

    /**
     * Copies every field from the shared defaults, whose sigType is CAdES_BES, so the new instance
     * resolves exactly like defaults and isBaselineLevelSig() returns false.
     */
    public SignatureVerifyOptions()
    {
        this(defaults);
    }

    /**
     * Copies field references, not getter results, so unset tri-states stay unset in the copy and
     * still fall back to defaults, and the tri-state objects are shared with the source.
     */
    public SignatureVerifyOptions(SignatureVerifyOptions options)
    {
        dataTimestampOption = options.dataTimestampOption;
        signatureTimestampOption = options.signatureTimestampOption;
        embeddedCertsUsage = options.embeddedCertsUsage;
        embeddedCertStatusUsage = options.embeddedCertStatusUsage;
        limitRevocationCheckToSignerOnly = options.limitRevocationCheckToSignerOnly;
        useUntrustedSigTime = options.useUntrustedSigTime;
        allowDoubleEnvelopedSig = options.allowDoubleEnvelopedSig;
        sigType = options.sigType;
        skipCertValidityCheck = options.skipCertValidityCheck;
        vri = options.vri;
        padesCompatibleSignature = options.padesCompatibleSignature;
        verifyOfflineMode = options.verifyOfflineMode;
        sigLevel = options.sigLevel;
    }

    /**
     * Each key is read on its own. A present value is cast to the field's type, so a value of the
     * wrong type raises ClassCastException, and the boolean keys are unboxed. An absent or null
     * value leaves a tri-state undefined, leaves sigType and vri null, or takes a plain field from
     * defaults.
     */
    SignatureVerifyOptions(Map<OptionType, Object> options)
    {
        Object obj = options.get(OptionType.DATA_TIMESTAMP);
        if(null != obj) {
            dataTimestampOption = (TriState<TimestampOption>)obj;
        } else {
            dataTimestampOption = new TriState<>();
        }

        obj = options.get(OptionType.SIG_TIMESTAMP);
        if(null != obj) {
            signatureTimestampOption = (TriState<TimestampOption>)obj;
        } else {
            signatureTimestampOption = new TriState<>();
        }

        obj = options.get(OptionType.EMBEDDED_CERT_USAGE);
        if(null != obj) {
            embeddedCertsUsage = (TriState<IgnoreUseRequire>)obj;
        } else {
            embeddedCertsUsage = new TriState<>();
        }

        obj = options.get(OptionType.EMBEDDED_CERT_STATUS_USAGE);
        if(null != obj) {
            embeddedCertStatusUsage = (TriState<IgnoreUseRequire>)obj;
        } else {
            embeddedCertStatusUsage = new TriState<>();
        }

        obj = options.get(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY);
        if(null != obj) {
            limitRevocationCheckToSignerOnly = (TriStateBoolean)obj;
        } else {
            limitRevocationCheckToSignerOnly = TriStateBoolean.UNDEFINED;
        }

        obj = options.get(OptionType.USE_UNTRUSTED_SIG_TYPE);
        if(null != obj) {
            useUntrustedSigTime = (TriStateBoolean)obj;
        } else {
            useUntrustedSigTime = TriStateBoolean.UNDEFINED;
        }

        obj = options.get(OptionType.ALLOW_DOUBLE_ENVELOPED_SIG);
        if(null != obj) {
            allowDoubleEnvelopedSig = (TriStateBoolean)obj;
        } else {
            allowDoubleEnvelopedSig = TriStateBoolean.UNDEFINED;
        }

        obj = options.get(OptionType.SIG_TYPE);
        if(null != obj) {
            sigType = (SignedDocumentSigType)obj;
        } else {
            sigType = null;
        }
        
        obj = options.get(OptionType.SKIP_CERT_VALIDITY_CHECK);
        if(null != obj) {
            skipCertValidityCheck = (TriStateBoolean)obj;
        } else {
            skipCertValidityCheck = TriStateBoolean.UNDEFINED;
        }

        obj = options.get(OptionType.VRI);
        if(null != obj) {
            vri = (ValidationRelatedInfo)obj;
        } else {
            vri = null;
        }

        // The static initializer runs this constructor while defaults is still null, so a missing
        // PADES_COMPATIBLE_SIGNATURE, VERIFY_OFFLINE or SIGNATURE_LEVEL key there would throw
        // NullPointerException; that map supplies all three.
        obj = options.get(OptionType.PADES_COMPATIBLE_SIGNATURE);
        if(null != obj) {
            padesCompatibleSignature = (boolean)obj;
        } else {
            padesCompatibleSignature = defaults.padesCompatibleSignature;
        }

        obj = options.get(OptionType.VERIFY_OFFLINE);
        if(null != obj) {
            verifyOfflineMode = (boolean)obj;
        } else {
            verifyOfflineMode = defaults.verifyOfflineMode;
        }

        obj = options.get(OptionType.SIGNATURE_LEVEL);
        if(null != obj) {
            sigLevel = (SignatureLevel)obj;
        } else {
            sigLevel = defaults.sigLevel;
        }
    }

    /**
     * An explicitly set value wins, otherwise the default IGNORE is returned; neither level nor
     * type affects this option.
     */
    public TimestampOption getDataTimestampOption()
    {
        return dataTimestampOption.isDefined() ? dataTimestampOption.get() : defaults.dataTimestampOption.get();
    }

    /**
     * Resolution order: an explicit IGNORE wins first. Next, a level with a signature timestamp,
     * or a non-null type whose hasSigTimestamp() is true, forces VERIFY_OR_FAIL_IF_NOT_PRESENT.
     * Otherwise the set value or the default VERIFY_IF_PRESENT is returned. Example: CAdES_T with
     * an explicit VERIFY_IF_PRESENT returns VERIFY_OR_FAIL_IF_NOT_PRESENT, while CAdES_T with an
     * explicit IGNORE returns IGNORE.
     */
    public TimestampOption getSignatureTimestampOption()
    {
        if(signatureTimestampOption.isDefined()) {
            if(signatureTimestampOption.get() == TimestampOption.IGNORE) {
                return TimestampOption.IGNORE;
            }
        }
        if(sigLevel.hasSignatureTimestamp()) {
            return TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT;
        }
        if(null != sigType && sigType.hasSigTimestamp()) {
            return TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT;
        }
        return signatureTimestampOption.isDefined() ? signatureTimestampOption.get() : defaults.signatureTimestampOption.get();
    }

    /**
     * Unlike the timestamp getter, an explicit value is overridden here. A level with certificate
     * values, or the type CAdES_X_Long (the only type whose hasCertValues() is true), yields
     * REQUIRE; otherwise the set value or the default USE is returned.
     */
    public IgnoreUseRequire getEmbeddedCertsUsage()
    {
        if(sigLevel.hasCertificateValues()) {
            return IgnoreUseRequire.REQUIRE;
        }
        if(null != sigType && sigType.hasCertValues()) {
            return IgnoreUseRequire.REQUIRE;
        }
        return embeddedCertsUsage.isDefined() ? embeddedCertsUsage.get() : defaults.embeddedCertsUsage.get();
    }

    /**
     * Same shape as getEmbeddedCertsUsage, keyed on revocation values: CAdES_X_Long or a level
     * with revocation values yields REQUIRE, otherwise the set value or the default USE.
     */
    public IgnoreUseRequire getEmbeddedCertStatusUsage()
    {
        if(sigLevel.hasRevocationValues()) {
            return IgnoreUseRequire.REQUIRE;
        }
        if(null != sigType && sigType.hasRevocationValues()) {
            return IgnoreUseRequire.REQUIRE;
        }
        return embeddedCertStatusUsage.isDefined() ? embeddedCertStatusUsage.get() : defaults.embeddedCertStatusUsage.get();
    }

    public boolean getLimitRevocationCheckToSignerOnly()
    {
        // An unset value falls back to the defaults instance, where this option is stored as
        // TriStateBoolean.TRUE.
        return limitRevocationCheckToSignerOnly.isDefined() ? limitRevocationCheckToSignerOnly.asBoolean() : defaults.limitRevocationCheckToSignerOnly.asBoolean(false);
    }

    /**
     * Resolves the useUntrustedSigTime field; when it is unset, the result comes from defaults,
     * where it is stored as FALSE.
     */
    public boolean getUseUntrustedSigType()
    {
        return useUntrustedSigTime.isDefined() ? useUntrustedSigTime.asBoolean() : defaults.useUntrustedSigTime.asBoolean();
    }

    public boolean getAllowDoubleEnvelopedSig()
    {
        return allowDoubleEnvelopedSig.isDefined() ? allowDoubleEnvelopedSig.asBoolean() : defaults.allowDoubleEnvelopedSig.asBoolean();
    }

    /**
     * A baseline-level signature has no CAdES type, so null is returned; otherwise an unset type
     * resolves to the default CAdES_BES. Example: a builder with neither type nor level set stores
     * a null type and LEVEL_UNKNOWN, so this returns CAdES_BES.
     */
    public SignedDocumentSigType getSigType()
    {
        if(isBaselineLevelSig()) {
            return null;
        }
        return null == sigType ? defaults.sigType : sigType;
    }

    public SignatureLevel getSigLevel()
    {
        return sigLevel;
    }

    /**
     * True only when no type is stored and the level is a known one; build() rejects a stored type
     * combined with a known level.
     */
    public final boolean isBaselineLevelSig()
    {
        return null == sigType && sigLevel != SignatureLevel.LEVEL_UNKNOWN;
    }

    public boolean getSkipCertValidityCheck()
    {
        return skipCertValidityCheck.isDefined() ? skipCertValidityCheck.asBoolean() : defaults.skipCertValidityCheck.asBoolean();
    }

    public ValidationRelatedInfo getValidationRelatedInfo()
    {
        return vri;
    }

    /**
     * A plain boolean with no unset state; the builder and the map constructor seed it from
     * defaults, which stores false.
     */
    public boolean isPAdESCompatibleSignature()
    {
        return padesCompatibleSignature;
    }

    public boolean getVerifyOfflineMode()
    {
        return verifyOfflineMode;
    }

    /**
     * Tri-state fields record whether a value was set; an undefined one makes its getter consult
     * defaults.
     */
    private final TriState<TimestampOption> dataTimestampOption;
    private final TriState<TimestampOption> signatureTimestampOption;
    private final TriState<IgnoreUseRequire> embeddedCertsUsage;
    private final TriState<IgnoreUseRequire> embeddedCertStatusUsage;
    private final TriStateBoolean limitRevocationCheckToSignerOnly;
    private final TriStateBoolean skipCertValidityCheck;
    private final TriStateBoolean useUntrustedSigTime;
    private final TriStateBoolean allowDoubleEnvelopedSig;
    /**
     * Null means no type was chosen, and getSigType then picks between CAdES_BES and null based on
     * the level.
     */
    private final SignedDocumentSigType sigType;
    private final ValidationRelatedInfo vri;
    private final boolean padesCompatibleSignature;
    private final boolean verifyOfflineMode;
    /**
     * Several getters dereference this field. Through the Builder it is never null, since
     * setSigLevel rejects null and the seed is LEVEL_UNKNOWN.
     */
    private final SignatureLevel sigLevel;

    /**
     * Returns the shared instance that every getter falls back to, not a copy.
     */
    public static SignatureVerifyOptions getDefaults()
    {
        return defaults;
    }

    public static Builder getBuilder()
    {
        return new Builder();
    }

    /**
     * Mutable accumulator. Setters return this for chaining, and a later call overwrites an
     * earlier one, including the presets stored by setForSigType.
     */
    public static class Builder
    {
        /**
         * Starts with every tri-state unset and the plain fields taken from defaults, so calling
         * build() without any setter yields options that resolve entirely to defaults.
         */
        protected Builder()
        {
            dataTimestampOption = new TriState<>();
            signatureTimestampOption = new TriState<>();
            embeddedCertsUsage = new TriState<>();
            embeddedCertStatusUsage = new TriState<>();
            limitRevocationCheckToSignerOnly = TriStateBoolean.UNDEFINED;
            useUntrustedSigTime = TriStateBoolean.UNDEFINED;
            allowDoubleEnvelopedSig = TriStateBoolean.UNDEFINED;
            skipCertValidityCheck = TriStateBoolean.UNDEFINED;
            sigType = null;
            vri = null;
            padesCompatibleSignature = defaults.padesCompatibleSignature;
            verifyOfflineMode = defaults.verifyOfflineMode;
            sigLevel = defaults.sigLevel;
        }

        /**
         * Timestamp options go through the getters, so they arrive as defined, already-resolved
         * values: an unset data timestamp becomes a set IGNORE, and a CAdES_T source gives a set
         * VERIFY_OR_FAIL_IF_NOT_PRESENT. The other options copy the raw fields, so unset ones stay
         * unset.
         */
        public Builder set(SignatureVerifyOptions options)
        {
            dataTimestampOption = new TriState<>(options.getDataTimestampOption());
            signatureTimestampOption = new TriState<>(options.getSignatureTimestampOption());
            embeddedCertsUsage = options.embeddedCertsUsage;
            embeddedCertStatusUsage = options.embeddedCertStatusUsage;
            limitRevocationCheckToSignerOnly = options.limitRevocationCheckToSignerOnly;
            useUntrustedSigTime = options.useUntrustedSigTime;
            sigType = options.sigType;
            allowDoubleEnvelopedSig = options.allowDoubleEnvelopedSig;
            skipCertValidityCheck = options.skipCertValidityCheck;
            vri = options.vri;
            padesCompatibleSignature = options.padesCompatibleSignature;
            verifyOfflineMode = options.verifyOfflineMode;
            sigLevel = options.sigLevel;
            return this;
        }

        public Builder setDataTimestampOption(TimestampOption option)
        {
            dataTimestampOption = new TriState<>(option);
            return this;
        }

        public Builder setSignatureTimestampOption(TimestampOption option)
        {
            signatureTimestampOption = new TriState<>(option);
            return this;
        }

        public Builder setEmbeddedCertsUsage(IgnoreUseRequire usage)
        {
            embeddedCertsUsage = new TriState<>(usage);
            return this;
        }

        public Builder setEmbeddedCertStatusUsage(IgnoreUseRequire usage)
        {
            embeddedCertStatusUsage = new TriState<>(usage);
            return this;
        }

        /**
         * Either argument makes the option defined, so the default no longer applies to it.
         */
        public Builder setLimitRevocationCheckToSignerOnly(boolean limit)
        {
            limitRevocationCheckToSignerOnly = limit ? TriStateBoolean.TRUE : TriStateBoolean.FALSE;
            return this;
        }

        public Builder setUseUntrustedSigTime(boolean enable)
        {
            useUntrustedSigTime = TriStateBoolean.valueOf(enable);
            return this;
        }

        public Builder setAllowDoubleEnvelopedSig(boolean enable)
        {
            allowDoubleEnvelopedSig = TriStateBoolean.valueOf(enable);
            return this;
        }

        public Builder setSkipValidityCheck(boolean enable)
        {
            skipCertValidityCheck = TriStateBoolean.valueOf(enable);
            return this;
        }

        public Builder setValidationRelatedInfo(ValidationRelatedInfo vri)
        {
            this.vri = vri;
            return this;
        }

        /**
         * Choosing a type resets the level to LEVEL_UNKNOWN so that build() accepts it. It then
         * overwrites both embedded-usage options and the signature timestamp option with presets,
         * so call those setters afterwards to change a preset. CAdES_X_Long requires certificates,
         * status data and a timestamp.
         */
        public Builder setForSigType(SignedDocumentSigType sigType)
        {
            this.sigType = sigType;
            this.sigLevel = SignatureLevel.LEVEL_UNKNOWN;
            if(this.sigType == SignedDocumentSigType.CAdES_X_Long) {
                setEmbeddedCertsUsage(IgnoreUseRequire.REQUIRE);
                setEmbeddedCertStatusUsage(IgnoreUseRequire.REQUIRE);
                setSignatureTimestampOption(TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
            } else {
                setEmbeddedCertsUsage(IgnoreUseRequire.USE);
                // Because IGNORE is stored as a defined value, getEmbeddedCertStatusUsage returns
                // IGNORE for these types instead of the default USE.
                setEmbeddedCertStatusUsage(IgnoreUseRequire.IGNORE);
                TimestampOption sigTimestampOption = TimestampOption.VERIFY_IF_PRESENT;
                // These three types must carry a signature timestamp; their hasSigTimestamp() is
                // true, so the getter would force this anyway.
                if(this.sigType == SignedDocumentSigType.CAdES_T 
                    || this.sigType == SignedDocumentSigType.CAdES_E_T
                    || sigType == SignedDocumentSigType.CAdES_C)
                {
                    sigTimestampOption = TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT;
                }
                setSignatureTimestampOption(sigTimestampOption);
            }
            return this;
        }

        /**
         * A known level clears any chosen type, so whichever of setForSigType and setSigLevel runs
         * last decides, while LEVEL_UNKNOWN keeps the type. Presets stored by an earlier
         * setForSigType remain after the type is cleared. A null argument throws
         * NullPointerException.
         */
        public Builder setSigLevel(SignatureLevel sigLevel)
        {
            this.sigLevel = Objects.requireNonNull(sigLevel);
            if(sigLevel != SignatureLevel.LEVEL_UNKNOWN) {
                this.sigType = null;
            }
            return this;
        }

        public Builder setPAdESCompatibleSignature(boolean enable) 
        {
            padesCompatibleSignature = enable;
            return this;
        }

        public Builder setVerifyOffline(boolean enable)
        {
            this.verifyOfflineMode = enable;
            return this;
        }

        /**
         * Rejects a non-null type combined with any level other than LEVEL_UNKNOWN, and names both
         * in the message.
         */
        public SignatureVerifyOptions build() throws IllegalStateException
        {
            if(null != this.sigType && this.sigLevel != SignatureLevel.LEVEL_UNKNOWN) {
                throw new IllegalStateException(String.format(
                    "Неприпустимо вказувати одночасно тип та рівень цифрового підпису: %s та %s", 
                    this.sigType, this.sigLevel));
            }

            // Null sigType and vri are put into the map as they are; the constructor treats them
            // like absent keys.
            Map<OptionType, Object> options = new HashMap<>();
            options.put(OptionType.DATA_TIMESTAMP, dataTimestampOption);
            options.put(OptionType.SIG_TIMESTAMP, signatureTimestampOption);
            options.put(OptionType.EMBEDDED_CERT_USAGE, embeddedCertsUsage);
            options.put(OptionType.EMBEDDED_CERT_STATUS_USAGE, embeddedCertStatusUsage);
            options.put(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY, limitRevocationCheckToSignerOnly);
            options.put(OptionType.USE_UNTRUSTED_SIG_TYPE, useUntrustedSigTime);
            options.put(OptionType.SIG_TYPE, sigType);
            options.put(OptionType.ALLOW_DOUBLE_ENVELOPED_SIG, allowDoubleEnvelopedSig);
            options.put(OptionType.SKIP_CERT_VALIDITY_CHECK, skipCertValidityCheck);
            options.put(OptionType.VRI, vri);
            options.put(OptionType.PADES_COMPATIBLE_SIGNATURE, padesCompatibleSignature);
            options.put(OptionType.VERIFY_OFFLINE, verifyOfflineMode);
            options.put(OptionType.SIGNATURE_LEVEL, sigLevel);

            return new SignatureVerifyOptions(options);
        }

        private TriState<TimestampOption> dataTimestampOption;
        private TriState<TimestampOption> signatureTimestampOption;
        private TriState<IgnoreUseRequire> embeddedCertsUsage;
        private TriState<IgnoreUseRequire> embeddedCertStatusUsage;
        private TriStateBoolean limitRevocationCheckToSignerOnly;
        private TriStateBoolean useUntrustedSigTime;
        private TriStateBoolean allowDoubleEnvelopedSig;
        private TriStateBoolean skipCertValidityCheck;
        private SignedDocumentSigType sigType;
        private ValidationRelatedInfo vri;
        private boolean padesCompatibleSignature;
        private boolean verifyOfflineMode;
        private SignatureLevel sigLevel;
    }

    /**
     * Keys of the map that carries values from the Builder and the static initializer into the map
     * constructor; each value must have the type that constructor casts it to.
     */
    enum OptionType
    {
        DATA_TIMESTAMP,
        SIG_TIMESTAMP,
        EMBEDDED_CERT_USAGE,
        EMBEDDED_CERT_STATUS_USAGE,
        LIMIT_REVCHECK_TO_SIGNER_ONLY,
        USE_UNTRUSTED_SIG_TYPE,
        SIG_TYPE,
        ALLOW_DOUBLE_ENVELOPED_SIG,
        SKIP_CERT_VALIDITY_CHECK,
        VRI,
        PADES_COMPATIBLE_SIGNATURE,
        VERIFY_OFFLINE,
        SIGNATURE_LEVEL,
    }

    /**
     * Shared fallback for every getter's unset values and seed for the Builder's plain fields.
     */
    private static final SignatureVerifyOptions defaults;
    static {
        // Every option is given a defined value, so a getter's fallback on this instance never
        // meets an unset state; SIG_TYPE set to CAdES_BES is what getSigType() falls back to.
        Map<OptionType, Object> options = new HashMap<>();
        options.put(OptionType.DATA_TIMESTAMP, new TriState<>(TimestampOption.IGNORE));
        options.put(OptionType.SIG_TIMESTAMP, new TriState<>(TimestampOption.VERIFY_IF_PRESENT));
        options.put(OptionType.EMBEDDED_CERT_USAGE, new TriState<>(IgnoreUseRequire.USE));
        options.put(OptionType.EMBEDDED_CERT_STATUS_USAGE, new TriState<>(IgnoreUseRequire.USE));
        options.put(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY, TriStateBoolean.TRUE);
        options.put(OptionType.USE_UNTRUSTED_SIG_TYPE, TriStateBoolean.FALSE);
        options.put(OptionType.ALLOW_DOUBLE_ENVELOPED_SIG, TriStateBoolean.FALSE);
        options.put(OptionType.SIG_TYPE, SignedDocumentSigType.CAdES_BES);
        options.put(OptionType.SKIP_CERT_VALIDITY_CHECK, TriStateBoolean.FALSE);
        // The null VRI is read back as absent, which leaves vri null.
        options.put(OptionType.VRI, null);
        options.put(OptionType.PADES_COMPATIBLE_SIGNATURE, false);
        options.put(OptionType.VERIFY_OFFLINE, false);
        options.put(OptionType.SIGNATURE_LEVEL, SignatureLevel.LEVEL_UNKNOWN);

        defaults = new SignatureVerifyOptions(options);
    }
}
