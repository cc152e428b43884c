/*
 * Turns the PSD2 data of a certificate into four labelled display values: the PSP identifier, the
 * NCA identifier, the NCA name and the PSP roles. Each value is paired with a label looked up
 * through ResourceHelper under a key scoped to this class. getDescription supplies the heading
 * label for the group.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.cert.qc.PSD2Info;
import com.lorrivel.ccx509.cert.qc.RoleOfPSP;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.stream.Collectors;

public class OpenBankingCertificateInfo implements IJsonComposite {
    private CertificateInfoPrimitive pspId;
    private CertificateInfoPrimitive ncaId;
    private CertificateInfoPrimitive ncaName;
    private CertificateInfoPrimitive pspRoles;

    /**
     * Everything is read once here, and psd2Info and its nested authorization and PSD2 info
     * objects are dereferenced directly with no null checks.
     */
    public OpenBankingCertificateInfo(PSD2Info psd2Info) {
        pspId = new CertificateInfoPrimitive(psd2Info.getAuthNumberInfo().getPspIdentifier(),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"pspId")
        );
        ncaId = new CertificateInfoPrimitive(psd2Info.getPsd2Info().getNcaId(),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"ncaId")
        );
        ncaName = new CertificateInfoPrimitive(psd2Info.getPsd2Info().getNcaName(),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"ncaName")
        );
        // Role names are joined with a bare comma, so two roles give "A,B" with no space, and an
        // empty role list gives an empty string.
        pspRoles = new CertificateInfoPrimitive(psd2Info.getPsd2Info()
                .getRolesOfPSP()
                .stream()
                .map(RoleOfPSP::getName)
                .collect(Collectors.joining(",")),
                ResourceHelper.getInstance().getLocalizedString(getClass(),"pspRoles")
        );
    }

    @Override
    public String getDescription() {
        return ResourceHelper.getInstance().getLocalizedString(getClass(),"openBankingInfo");
    }

    public CertificateInfoPrimitive getPspId() {
        return pspId;
    }

    public CertificateInfoPrimitive getNcaId() {
        return ncaId;
    }

    public CertificateInfoPrimitive getNcaName() {
        return ncaName;
    }

    public CertificateInfoPrimitive getPspRoles() {
        return pspRoles;
    }

}
