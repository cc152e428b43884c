package com.lorrivel.ccx509.gen;

/**
 * Шаблон запроса на сертификат.
 */
public interface CertificateTemplate {
    /**
     * Список профилей, описываемых шаблоном.
     * @return Список профилей.
     */
	CertificateProfile[] getProfiles();
}
