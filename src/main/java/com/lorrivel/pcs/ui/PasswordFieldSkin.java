package com.lorrivel.pcs.ui;

import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;

/**
 * Skin of a password field that can show its text in the clear: while the covert flag is off the
 * text is not masked. The field redraws with the new flag once its text is set again.
 */
public class PasswordFieldSkin extends TextFieldSkin {

    /**
     * The field starts masked. Turning the flag off shows the text only once the skin masks the
     * text again.
     */
    private boolean covertFlag = true;

    public PasswordFieldSkin(final TextField aControl) {
        super(aControl);
    }

    public void setCovertFlag(final boolean aCovertFlag) {
        covertFlag = aCovertFlag;
    }

    @Override
    protected String maskText(final String aText) {
        // When the flag is off the text is returned as is, with no masking.
        return covertFlag ? super.maskText(aText) : aText;
    }
}
