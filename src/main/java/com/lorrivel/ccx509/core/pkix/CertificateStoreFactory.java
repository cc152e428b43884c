/*
 * Creates an ICertStore from certificate source properties. The only accepted type is
 * IITOcspCertificateSourceProperties, whose URL is passed with the supported issuers and the
 * configuration to a new IITOcspCertStore. Null properties throw NullPointerException, and any
 * other type throws IllegalArgumentException naming its class; the private constructor keeps the
 * class static-only.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CertificateSourceProperties;
import com.lorrivel.ccx509.IITOcspCertificateSourceProperties;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.IITOcspCertStore;
import com.lorrivel.ccx509.core.config.CCX509Config;

import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class CertificateStoreFactory {
    
    private CertificateStoreFactory() {}
    
    public static ICertStore getInstance(CertificateSourceProperties props, Set<? extends X500Principal> supportedIssuers, CCX509Config config) {
        if (null== props) throw new NullPointerException("props");
        if (props instanceof IITOcspCertificateSourceProperties) {
            IITOcspCertificateSourceProperties ocspProps = (IITOcspCertificateSourceProperties) props;
            String url = ocspProps.getUrl();
            return new IITOcspCertStore(url, supportedIssuers, config);
        }
        else {
            throw new IllegalArgumentException("Непідтримуваний тип джерела сертифікатів: " + props.getClass().getName());
        }
    }

}
