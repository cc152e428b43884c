/*
 * Creates trusted anchor lists from an XML source given by URL or stream, or from a certificate
 * collection, and hands out one shared empty list. Loading failures of any kind are wrapped in
 * CCX509ConfigException, which carries the cause's localized message.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.TrustedAnchorListImpl;
import com.lorrivel.ccx509.core.certs.XMLTrustedAnchorList;

import java.io.InputStream;
import java.util.Collection;

public class TrustedAnchorListFactory {
    /**
     * Built once with the no-argument XML list constructor; every getEmpty call returns this same
     * instance.
     */
    private static TrustedAnchorList EMPTY = new XMLTrustedAnchorList();

    public static TrustedAnchorList getInstance(String url) throws CCX509ConfigException {
        try {
            return XMLTrustedAnchorList.getInstance(url);
        } catch (Exception e) {
            throw new CCX509ConfigException("Помилка завантаження довірчого списку: " + e.getLocalizedMessage(), e);
        }
    }

    public static TrustedAnchorList getInstance(InputStream is) throws CCX509ConfigException {
        try {
            return XMLTrustedAnchorList.getInstance(is);
        } catch (Exception e) {
            throw new CCX509ConfigException("Помилка завантаження довірчого списку: " + e.getLocalizedMessage(), e);
        }
    }

    public static TrustedAnchorList getInstance(Collection<? extends CCX509CertificateInfo> trustedAnchorList) {
        // Rejects null early with an explicit message; an empty collection is accepted.
        if (null == trustedAnchorList) {
            throw new NullPointerException("довірчий список сертифікатів не може бути null.");
        }

        return new TrustedAnchorListImpl(trustedAnchorList);
    }

    public static TrustedAnchorList getEmpty() {
        return TrustedAnchorListFactory.EMPTY;
    }
}
