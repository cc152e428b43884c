/*
 * Checked format error, also the parent of the signature-format exception, with five constructors
 * that hand their arguments unchanged to CCX509Exception; error_code is 0 unless passed in.
 */
package com.lorrivel.ccx509;

public class CCX509InvalidFormatException extends CCX509Exception {

    private static final long serialVersionUID = 1L;


    public CCX509InvalidFormatException(String reason) {
        super(reason);
    }

    public CCX509InvalidFormatException(Throwable e) {
        super(e);
    }

    public CCX509InvalidFormatException(int error_code, String reason) {
        super(error_code, reason);
    }

    public CCX509InvalidFormatException(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509InvalidFormatException(int error_code, String reason, Throwable obj) {
        super(error_code, reason, obj);
    }
}
