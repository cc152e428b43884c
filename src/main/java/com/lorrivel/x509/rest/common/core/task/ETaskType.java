package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

/**
 * Defines task type.
 */
public enum ETaskType {

    /** Document signature creation task. */
    ES_CREATE("creatingDs"),

    /** Document signature verification task. */
    ES_VERIFY("verifyingDs"),

    /** Timestamp creation task. */
    TS_CREATE("creatingTs"),

    /** Timestamp verification task. */
    TS_VERIFY("verifyingTs"),

    /** Key generation task. */
    KEYS_GENERATE("generatingKeys"),

    /** Document signature modifying task. */
    ES_MODIFY("modifyingDs"),

    /** Document encryption task. */
    ENCRYPTION("encryptData"),

    /** Document decryption task. */
    DECRYPTION("decryptData"),

    /** Document signature creation using mobile data. */
    MOBILE_ES_CREATE("creatingMobileDs"),

    /** Task set for unit testing. */
    UNITTEST("test");

    /**
     * This is a resource key, not display text; the text is resolved on every call.
     */
    private final String publicName;

    ETaskType(String aPublicName) {
        publicName = aPublicName;
    }

    public String getPublicName() {
        // Looks the key up against this enum class, so every constant needs a matching localized
        // entry.
        return ResourceHelper.getInstance().getLocalizedString(getClass(), publicName);
    }
}
