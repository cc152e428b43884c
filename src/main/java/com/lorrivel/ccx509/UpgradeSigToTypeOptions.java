/*
 * Holds options for upgrading a signature to another type. These are three tri-state flags for
 * skipping the signature, signature-timestamp and data-timestamp checks, plus verify options and
 * creation quirks. A static defaults instance has all flags FALSE and uses the default verify
 * options and quirks. It is what getDefaults returns, and each getter also reads its flag values.
 * The Builder produces instances through the map-taking constructor.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.HashMap;
import java.util.Map;

public class UpgradeSigToTypeOptions {
    private final TriStateBoolean skipSignatureVerification;
    private final TriStateBoolean skipSigTimestampVerification;
    private final TriStateBoolean skipDataTimestampVerification;
    private final SignatureVerifyOptions verifyOptions;
    private final SignatureCreateOptions.Quirks quirks;
    /**
     * Must be assigned in the static block before any Builder is created, because Builder field
     * initializers read its verifyOptions and quirks.
     */
    private static final UpgradeSigToTypeOptions defaults;

    static {
        Map<OptionType, Object> map = new HashMap<>();
        map.put(OptionType.SKIP_SIGNATURE_VERIFICATION, TriStateBoolean.FALSE);
        map.put(OptionType.SKIP_SIG_TIMESTAMP_VERIFICATION, TriStateBoolean.FALSE);
        map.put(OptionType.SKIP_DATA_TIMESTAMP_VERIFICATION, TriStateBoolean.FALSE);
        SignatureVerifyOptions verifyOptions = SignatureVerifyOptions.getDefaults();
        SignatureCreateOptions.Quirks quirks = SignatureCreateOptions.Quirks.getDefaults();
        defaults = new UpgradeSigToTypeOptions(verifyOptions, quirks, map);
    }

    protected enum OptionType {
        SKIP_SIGNATURE_VERIFICATION,
        SKIP_SIG_TIMESTAMP_VERIFICATION,
        SKIP_DATA_TIMESTAMP_VERIFICATION
    }

    /**
     * Each flag is read from the map by key; a missing key or a null value becomes UNDEFINED. A
     * value that is not a TriStateBoolean fails the cast with ClassCastException.
     */
    protected UpgradeSigToTypeOptions(SignatureVerifyOptions verifyOptions, SignatureCreateOptions.Quirks quirks, Map<OptionType, Object> options) {
        Object obj = options.get(OptionType.SKIP_SIGNATURE_VERIFICATION);
        this.skipSignatureVerification = (obj != null) ? (TriStateBoolean) obj : TriStateBoolean.UNDEFINED;

        obj = options.get(OptionType.SKIP_SIG_TIMESTAMP_VERIFICATION);
        this.skipSigTimestampVerification = (obj != null) ? (TriStateBoolean) obj : TriStateBoolean.UNDEFINED;

        obj = options.get(OptionType.SKIP_DATA_TIMESTAMP_VERIFICATION);
        this.skipDataTimestampVerification = (obj != null) ? (TriStateBoolean) obj : TriStateBoolean.UNDEFINED;

        this.verifyOptions = verifyOptions;
        this.quirks = quirks;
    }

    public static UpgradeSigToTypeOptions getDefaults() {
        return UpgradeSigToTypeOptions.defaults;
    }

    public boolean getSkipSignatureVerify() {
        // Passes the defaults instance's value of the same flag, FALSE as set in the static block,
        // into asBoolean on this instance's flag.
        return skipSignatureVerification.asBoolean(defaults.skipSignatureVerification.asBoolean());
    }

    public boolean getSkipSigTimestampVerify() {
        return skipSigTimestampVerification.asBoolean(defaults.skipSigTimestampVerification.asBoolean());
    }

    public boolean getSkipDataTimestampVerify() {
        return skipDataTimestampVerification.asBoolean(defaults.skipDataTimestampVerification.asBoolean());
    }

    public SignatureVerifyOptions getSignatureVerifyOptions() {
        return this.verifyOptions;
    }

    public SignatureCreateOptions.Quirks getQuirks() {
        return this.quirks;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Flags start UNDEFINED, and verify options and quirks start from the defaults instance.
         * Calling build on an untouched builder therefore gives UNDEFINED flags with the default
         * verify options and quirks.
         */
        private TriStateBoolean skipSignatureVerification = TriStateBoolean.UNDEFINED;
        private TriStateBoolean skipSigTimestampVerification = TriStateBoolean.UNDEFINED;
        private TriStateBoolean skipDataTimestampVerification = TriStateBoolean.UNDEFINED;
        private SignatureVerifyOptions verifyOptions = UpgradeSigToTypeOptions.defaults.verifyOptions;
        private SignatureCreateOptions.Quirks quirks = UpgradeSigToTypeOptions.defaults.quirks;

        protected Builder() {
        }

        public Builder setSkipSignatureVerification(boolean skip) {
            // False maps to UNDEFINED rather than FALSE, so turning a skip off stores no explicit
            // value and the getter's defaults argument applies.
            this.skipSignatureVerification = skip ? TriStateBoolean.TRUE : TriStateBoolean.UNDEFINED;
            return this;
        }

        public Builder setSkipSigTimestampVerification(boolean skip) {
            this.skipSigTimestampVerification = skip ? TriStateBoolean.TRUE : TriStateBoolean.UNDEFINED;
            return this;
        }

        public Builder setSkipDataTimestampVerification(boolean skip) {
            this.skipDataTimestampVerification = skip ? TriStateBoolean.TRUE : TriStateBoolean.UNDEFINED;
            return this;
        }

        public Builder setSignatureVerifyOptions(SignatureVerifyOptions verifyOptions) {
            // Null is rejected here, so a built instance cannot receive null verify options or
            // quirks from these setters.
            if (null == verifyOptions) {
                throw new NullPointerException("Значення null не дозволяється.");
            }
            this.verifyOptions = verifyOptions;
            return this;
        }

        public Builder setQuirks(SignatureCreateOptions.Quirks quirks) {
            if (null == quirks) {
                throw new NullPointerException("Значення null не дозволяється.");
            }
            this.quirks = quirks;
            return this;
        }

        public UpgradeSigToTypeOptions build() {
            // Packs the three flags into the map form that the constructor reads, the same form
            // the static block uses for the defaults.
            Map<OptionType, Object> map = new HashMap<>();
            map.put(OptionType.SKIP_SIGNATURE_VERIFICATION, this.skipSignatureVerification);
            map.put(OptionType.SKIP_SIG_TIMESTAMP_VERIFICATION, this.skipSigTimestampVerification);
            map.put(OptionType.SKIP_DATA_TIMESTAMP_VERIFICATION, this.skipDataTimestampVerification);
            return new UpgradeSigToTypeOptions(this.verifyOptions, this.quirks, map);
        }
    }
}
