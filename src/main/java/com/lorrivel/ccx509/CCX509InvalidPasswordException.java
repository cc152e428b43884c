/*
 * Checked exception for a rejected password, built only from a message with an optional error_code
 * and cause; there is no cause-only constructor, and each form delegates to CCX509Exception.
 */
package com.lorrivel.ccx509;

public class CCX509InvalidPasswordException extends CCX509Exception
{
	private static final long serialVersionUID = 1L;

    /**
     * Конструктор
     *
     * @param reason причина
     */
    public CCX509InvalidPasswordException(String reason)
    {
        super(reason);
    }

    public CCX509InvalidPasswordException(int error_code, String reason) {
        super(error_code, reason);
    }

    public CCX509InvalidPasswordException(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509InvalidPasswordException(int error_code, String reason, Throwable obj) {
        super(error_code, reason, obj);
    }


}
