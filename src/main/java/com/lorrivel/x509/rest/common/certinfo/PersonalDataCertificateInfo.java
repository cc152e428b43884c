/*
 * Collects five identity values from the certificate info, each paired with a localized label from
 * ResourceHelper, and exposes them through getters for JSON output. The section is labelled by
 * getDescription.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

public class PersonalDataCertificateInfo implements IJsonComposite {
    private final CertificateInfoPrimitive customId;
    private final CertificateInfoPrimitive passport;
    private final CertificateInfoPrimitive drfou;
    private final CertificateInfoPrimitive edrpou;
    private final CertificateInfoPrimitive eddrun;

    /**
     * Values are taken exactly as the certificate info getters return them, with no defaulting,
     * trimming or formatting applied here.
     */
    public PersonalDataCertificateInfo(CCX509CertificateInfo aCi) {
        customId = new CertificateInfoPrimitive(aCi.getCustomId(),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"customId"));
        passport = new CertificateInfoPrimitive(aCi.getPassport(),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"passport"));
        drfou = new CertificateInfoPrimitive(aCi.getDRFOU(),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"drfou"));
        edrpou = new CertificateInfoPrimitive(aCi.getEDRPOU(),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"edrpou"));
        eddrun = new CertificateInfoPrimitive(aCi.getEDDRUN(),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"eddrun"));
    }

    @Override
    public String getDescription() {
        // The section label uses the key "personalData", which is separate from the per-field
        // keys. All of these keys are resolved against this class.
        return ResourceHelper.getInstance().getLocalizedString(getClass(),"personalData");
    }

    public CertificateInfoPrimitive getCustomId() {
        return customId;
    }

    public CertificateInfoPrimitive getPassport() {
        return passport;
    }

    public CertificateInfoPrimitive getDrfou() {
        return drfou;
    }

    public CertificateInfoPrimitive getEdrpou() {
        return edrpou;
    }

    public CertificateInfoPrimitive getEddrun() {
        return eddrun;
    }
}
