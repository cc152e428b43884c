/*
 * Lists the four cipher modes with their text form, whether each needs an initialization vector
 * (all but ECB) and whether it counts as a stream mode (OFB and CFB only).
 */
package com.lorrivel.ccx509.core.crypto;

public enum CipherMode {

    ECB, OFB, CFB, CBC;

    public String getStringMode() {
        switch (this) {
            case ECB: return "ECB";
            case OFB: return "OFB";
            case CFB: return "CFB";
            case CBC: return "CBC";
            default: throw new IllegalStateException("Unknown cipher mode: " + this);
        }
    }

    public boolean needsIV() {
        return this != ECB;
    }

    public boolean isStreamCipher() {
        switch (this) {
            case OFB:
            case CFB:
                return true;
            default:
                return false;
        }
    }

}
