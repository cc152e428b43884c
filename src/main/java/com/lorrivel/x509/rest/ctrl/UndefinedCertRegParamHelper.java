package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

/**
 * Parameter helper used when owner type couldn't be discovered automatically.
 * It produces no &lt;code&gt;CertificateRequestParameters&lt;/code&gt; and reports
 * the undefined owner type as failure data.
 *
 */
class UndefinedCertRegParamHelper implements ICertificateRequestParameterHelper {

    @Override
    public boolean verifyParameterPresence() {
        // Always false, so callers treat the owner's parameters as missing and use the failure
        // data.
        return false;
    }

    @Override
    public Optional<CertificateRequestParameters> formParameterSet() {
        // Always empty: no parameter set can be formed without a known owner type.
        return Optional.empty();
    }

    @Override
    public Collection<String> getFailureData() {
        
        Collection<String> c = new ArrayList<>();
        // Failure data always holds exactly one localized message, so callers never get an empty
        // collection from this helper.
        String message = ResourceHelper.getInstance()
                .getLocalizedString(getClass(), "undefinedOwnerTypeParameter");
        c.add(message);
        
        return c;
    }
}
