/*
 * Pairs a PSD2 authorisation number with the PSD2 QC type statement of the same certificate. Both
 * are held by reference, and toString joins their own string forms.
 */
package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.cert.qc.PSD2AuthorizationNumberIdentifierInfo;
import com.lorrivel.ccx509.cert.qc.PSD2Info;
import com.lorrivel.ccx509.cert.qc.PSD2QcType;

import java.util.Objects;

/**
 * Відомості PSD2 сертифіката: номер авторизації PSP з Subject та PSD2QcType з QCStatements.
 */
public class PSD2InfoImpl implements PSD2Info {

    private final PSD2AuthorizationNumberIdentifierInfo authNumberInfo;

    private final PSD2QcType psd2Info;

    public PSD2InfoImpl(PSD2AuthorizationNumberIdentifierInfo authNumberInfo, PSD2QcType psd2Info) {
        // Both parts are mandatory: a null for either fails construction with
        // NullPointerException, so the getters never return null.
        this.authNumberInfo = Objects.requireNonNull(authNumberInfo);
        this.psd2Info = Objects.requireNonNull(psd2Info);
    }

    @Override
    public PSD2AuthorizationNumberIdentifierInfo getAuthNumberInfo() {
        return authNumberInfo;
    }

    @Override
    public PSD2QcType getPsd2Info() {
        return psd2Info;
    }

    @Override
    public String toString() {
        return String.format("authNumber: %s, psd2QcType: %s", authNumberInfo, psd2Info);
    }
}
