/*
 * Sorts a PDF signature dictionary into CMS signature, document timestamp, not signed or unknown
 * by reading its filter and subfilter.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public enum SigFieldSigType {
    PKCS7,
    TIMESTAMP,
    NOTSIGNED,
    UNKNOWN;   

    public static final SigFieldSigType getInstance(final PDSignature sig) {

        if (null == sig)
            return NOTSIGNED;

        final String filter = sig.getFilter();

        // A missing filter is accepted; only a filter that is present and differs from
        // Adobe.PPKLite gives UNKNOWN.
        if ((null != filter) && !filter.equals(PDSignature.FILTER_ADOBE_PPKLITE.getName()))
            return UNKNOWN;

        final String subFilter = sig.getSubFilter();

        if (null == subFilter)
            return UNKNOWN;

        // Both adbe.pkcs7.detached and ETSI.CAdES.detached count as PKCS7, ETSI.RFC3161 counts as
        // a timestamp, and any other subfilter, such as adbe.pkcs7.sha1, falls through to UNKNOWN.
        if (subFilter.equals(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName()) ||
            subFilter.equals(PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName()))
            return PKCS7;

        if (subFilter.equals(PDFUtils.SUBFILTER_ETSI_RFC3161))
            return TIMESTAMP;

        return UNKNOWN;
    }
    
}
