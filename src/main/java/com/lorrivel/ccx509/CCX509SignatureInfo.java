/*
 * Extends CCX509CertificateInfo with the date a signature was made.
 */
package com.lorrivel.ccx509;

import java.util.Date;

public interface CCX509SignatureInfo extends CCX509CertificateInfo {
    
    public abstract Date getSignDate();
}
