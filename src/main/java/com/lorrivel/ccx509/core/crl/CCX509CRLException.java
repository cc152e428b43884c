/*
 * Signals CRL-related failures as a CCX509Exception, with a message and optionally a cause.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509Exception;

public class CCX509CRLException extends CCX509Exception {

    private static final long serialVersionUID = 1L;

    public CCX509CRLException(String reason) {
        super(reason);
    }

    public CCX509CRLException(String reason, Throwable obj) {
        super(reason, obj);
    }
}
