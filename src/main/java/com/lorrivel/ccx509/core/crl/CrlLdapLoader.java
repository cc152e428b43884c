/*
 * Loads certificate revocation lists from ldap and ldaps URLs by searching the directory through
 * LDAPCertStore.searchUrl, parsing each returned attribute value into a CertificateRevocationList
 * and returning the first one. update first calls checkIfNewer, which rewrites the query part of
 * the URL so the search asks only for the directory's stored date and serial of the published
 * list. It then compares them with the caller's values. Only a definite FALSE skips the download;
 * TRUE and UNDEFINED both lead to a full load. The class holds no instance state; every field is a
 * static constant.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509CRLLoadException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.certs.LDAPCertStore;
import com.lorrivel.ccx509.core.certs.LdapSearchResultAttribute;
import com.lorrivel.ccx509.core.utils.ConnectionTimeout;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import ply.bouncycastle.asn1.DERGeneralizedTime;

/**
 * Завантажувач СВС з URL, адреса якого має LDAP-схему
 * 
 */
public class CrlLdapLoader extends CrlLoader {
    /**
     * Attribute names passed as search constraints for a full download; the loop in loadDirect
     * parses every attribute that comes back without checking its id.
     */
    private static final String[] attributeNameConstraints = { "certificateRevocationList", "deltaRevocationList",
            "authorityRevocationList" };

    // Attribute names for update time check
    private static final String CRL_DATE = "CiXCRLDate";
    private static final String DELTA_CRL_DATE = "CiXDeltaCRLDate";
    /**
     * The delta names are chosen when isDeltaCrl is true; the date attribute is read as a
     * GeneralizedTime string and the serial as a decimal BigInteger string.
     */
    private static final String CRL_SERIAL = "CiXCRLSerialNumber";
    private static final String DELTA_CRL_SERIAL = "CiXDeltaCRLNumber";

    private static final String[] supportedSchemesArray = { "ldap", "ldaps" };
    /**
     * getSupportedSchemes returns this same static set, and CrlLoaderFactory.addLoader maps each
     * scheme in it to this loader.
     */
    private static final Set<String> supportedSchemes = new HashSet<String>(Arrays.asList(supportedSchemesArray));

    @Override
    public final Set<String> getSupportedSchemes() {
        return supportedSchemes;
    }

    /**
     * Wraps the raw attribute bytes in a stream and parses them with the URI as the list's source;
     * a format error propagates, so one bad attribute fails the whole load even if others are
     * valid.
     */
    private void processAttribute(URI url, LdapSearchResultAttribute attribute,
            Collection<CertificateRevocationList> crlList) throws CCX509InvalidFormatException {

        byte[] crlBytes = attribute.getValue();
        ByteArrayInputStream bis = new ByteArrayInputStream(crlBytes);
        CertificateRevocationList crl = CertificateRevocationList.getInstance(bis, url);
        crlList.add(crl);
    }

    /**
     * Every returned attribute is parsed, but only the first CRL is returned. An empty search
     * result is reported as CCX509CRLLoadException.
     */
    private CertificateRevocationList loadDirect(URI uri, ConnectionTimeout timeout) throws CCX509CRLLoadException {
        String url = uri.toString();
        ArrayList<CertificateRevocationList> crlList = new ArrayList<CertificateRevocationList>();

        try {
            List<LdapSearchResultAttribute> attributes = LDAPCertStore.searchUrl(url, attributeNameConstraints,
                    timeout);

            // process attributes and add needed CRLs to list
            for (LdapSearchResultAttribute attribute : attributes) {
                // Attributes are parsed in the order searchUrl returned them, so the first parsed
                // one is what loadDirect returns.
                processAttribute(uri, attribute, crlList);
            }

        } catch (NamingException | CCX509InvalidFormatException e) {
            // Wraps both search failures and format failures, keeping the URL and the cause.
            throw new CCX509CRLLoadException(
                    String.format("Помилка завантаження списку сертифікатів з LDAP URL='%s': %s", url,
                            e.getLocalizedMessage()),
                    url, e);
        }

        // An empty search result reaches this point without an exception and is reported here with
        // a null cause.
        if (crlList.isEmpty()) {
            throw new CCX509CRLLoadException(
                    String.format("Помилка завантаження списку сертифікатів з LDAP URL='%s'", url), url, null);
        }
        return crlList.get(0);
    }

    @Override
    public CertificateRevocationList load(URI uri, ConnectionTimeout timeout) throws CCX509CRLLoadException {
        // Every call runs a new directory search; nothing is cached between calls.
        return loadDirect(uri, timeout);
    }

    /**
     * Asks the directory for the stored date and/or serial of the published CRL instead of
     * downloading it. Returns TRUE when either value is newer, FALSE when a readable value is not
     * newer, and UNDEFINED when nothing could be compared. A URL without a query is treated as
     * having an empty query.
     */
    public TriStateBoolean checkIfNewer(URI uri, ConnectionTimeout timeout, BigInteger currentSerial,
            Date currentCrlTime, boolean isDeltaCrl) throws NamingException {

        // An LDAP URL query is attributes?scope?filter?extensions, so element 0 holds the
        // attribute list that is replaced below. For example,
        // "certificateRevocationList?base?(objectClass=*)" splits into three parts. An empty query
        // yields one empty element.
        String[] parsedQuery = (uri.getQuery() == null ? "" : uri.getQuery()).split("\\?");
        // The array is empty only when the query consists solely of '?' characters, because split
        // drops trailing empty strings; that case falls through to UNDEFINED.
        if (parsedQuery.length > 0) {
            String timeAttrName = isDeltaCrl ? DELTA_CRL_DATE : CRL_DATE;
            String serialAttrName = isDeltaCrl ? DELTA_CRL_SERIAL : CRL_SERIAL;

            ArrayList<String> attrList = new ArrayList<String>();
            // Each attribute is requested only when the matching current value is given, which
            // also keeps the comparisons below from receiving a null argument for a requested
            // attribute.
            if (null != currentSerial) {
                attrList.add(serialAttrName);
            }
            if (null != currentCrlTime) {
                attrList.add(timeAttrName);
            }

            // With neither a serial nor a time there is nothing to compare, so no directory query
            // is made.
            if (attrList.isEmpty()) {
                return TriStateBoolean.UNDEFINED;
            }

            // Joins the names with commas, e.g. "CiXCRLSerialNumber,CiXCRLDate" for a main CRL
            // when both current values are given.
            StringBuilder sb = new StringBuilder();
            for (int index = 0; index < attrList.size(); index++) {
                sb.append(attrList.get(index));
                if (index < attrList.size() - 1) {
                    sb.append(',');
                }
            }

            // add rest of query [0]='attributes' [1... ]=are valid parts of query
            parsedQuery[0] = sb.toString();

            String[] constraints = attrList.toArray(new String[attrList.size()]);
            String newQuery = String.join("?", parsedQuery);

            try {
                // The multi-argument URI constructor re-quotes illegal characters; if it still
                // fails, the result is UNDEFINED.
                URI newUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(),
                        newQuery, uri.getFragment());
                String url = newUri.toString();
                // Stays UNDEFINED until a readable value is found, becomes FALSE for a value that
                // is not newer, and the first newer value returns TRUE at once, so later
                // attributes cannot override it.
                TriStateBoolean needUpdate = TriStateBoolean.UNDEFINED;
                List<LdapSearchResultAttribute> attributes = LDAPCertStore.searchUrl(url, constraints, timeout);
                for (LdapSearchResultAttribute attribute : attributes) {
                    if (attribute.getId().equalsIgnoreCase(timeAttrName)) {
                        // An unparseable time leaves needUpdate unchanged, and the loop continues
                        // so a serial attribute can still decide.
                        try {
                            String strValue = attribute.getStringValue();
                            DERGeneralizedTime derTime = new DERGeneralizedTime(strValue);

                            // after is strict, so a directory time equal to the current one counts
                            // as not newer.
                            if (derTime.getDate().after(currentCrlTime)) {
                                return TriStateBoolean.TRUE;
                            } else {
                                needUpdate = TriStateBoolean.FALSE;
                            }
                        } catch (ParseException | IllegalArgumentException e) {
                            // nothing to do, try to check by serial numbers
                        }
                    } else if (attribute.getId().equalsIgnoreCase(serialAttrName)) {
                        try {
                            String strValue = attribute.getStringValue();
                            BigInteger newSerial = new BigInteger(strValue);

                            // Example: with current serial 41, a directory value "42" returns
                            // TRUE, while "41" or "40" sets FALSE.
                            if (newSerial.compareTo(currentSerial) > 0) {
                                return TriStateBoolean.TRUE;
                            } else {
                                needUpdate = TriStateBoolean.FALSE;
                            }
                        } catch (NumberFormatException | IllegalStateException e) {
                            // nothing to do
                        }
                    }
                }

                // UNDEFINED here means no requested attribute came back in readable form.
                return needUpdate;
            } catch (URISyntaxException e) {
                return TriStateBoolean.UNDEFINED;
            }
        }

        return TriStateBoolean.UNDEFINED;
    }

    @Override
    public CertificateRevocationList update(URI uri, ConnectionTimeout timeout, BigInteger currentCrlSerial,
            Date currentCrlTime, boolean isDeltaCrl) throws CCX509CRLLoadException {
        try {
            TriStateBoolean needUpdate = checkIfNewer(uri, timeout, currentCrlSerial, currentCrlTime, isDeltaCrl);
            // Only FALSE skips the download, and returning null tells the caller its current list
            // is still valid; UNDEFINED is treated like TRUE.
            if (needUpdate == TriStateBoolean.FALSE) {
                // we don't need new version
                return null;
            }
        } catch (NamingException e) {
            // Search failures during the check are wrapped with the URL, so no download is
            // attempted.
            String urlStr = uri.toString();
            throw new CCX509CRLLoadException(
                    String.format("Помилка пошуку оновлень СВС в LDAP URL='%s': %s", urlStr, e.getLocalizedMessage()),
                    urlStr, e);
        }

        // new version is available
        return load(uri, timeout);
    }

}
