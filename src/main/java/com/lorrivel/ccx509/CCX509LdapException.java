/*
 * Checked exception for LDAP failures with the five constructors of CCX509Exception, each
 * delegating unchanged; the message-only, cause-only and message-and-cause forms leave error_code
 * at 0.
 */
package com.lorrivel.ccx509;

public class CCX509LdapException extends CCX509Exception
{
	private static final long serialVersionUID = 1L;
    /**
     * Конструктор
     * @param reason описание
     */
    public CCX509LdapException(String reason)
    {
        super(reason);
    }

    /**
     * Конструктор
     * @param e причина
     */
    public CCX509LdapException(Throwable e)
    {
        super(e);
    }

    public CCX509LdapException(int error_code, String reason) {
        super(error_code, reason);
    }

    public CCX509LdapException(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509LdapException(int error_code, String reason, Throwable obj) {
        super(error_code, reason, obj);
    }

}
