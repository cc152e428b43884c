package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509CRLLoadException;
import com.lorrivel.ccx509.core.utils.ConnectionTimeout;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CrlLoaderFactory {
    /**
     * Keyed by scheme name. A later loader that claims the same scheme replaces the earlier one.
     */
    private static final Map<String, CrlLoader> loaders = new LinkedHashMap<String, CrlLoader>();

    static {
        // Registration order matters only for shared schemes, where the last loader added wins.
        addLoader(new CrlFileLoader());
        addLoader(new CrlLdapLoader());
        addLoader(new CrlHttpLoader());
    }

    /**
     * Synchronized so that concurrent registrations do not corrupt the map. Lookups in getInstance
     * are not synchronized.
     */
    public static synchronized void addLoader(CrlLoader loader) {
        Objects.requireNonNull(loader);
        Set<String> supportedSchemes = loader.getSupportedSchemes();
        for (String scheme : supportedSchemes) {
            loaders.put(scheme, loader);
        }
    }

    /**
     * Returns CrlLoader that supports the scheme of given URI
     * 
     * @param uri URI whose scheme e.g. "http", "ldap", "file" is looked up;
     *            a URI without scheme is treated as "file"
     * @return CrlLoader instance or null
     */
    public static final CrlLoader getInstance(URI uri) {
        String scheme = uri.getScheme();
        // A URI without a scheme, such as a plain path, is handled as a file.
        if (null == scheme) {
            scheme = "file";
        }
        // Lookup is case-sensitive, so "LDAP" finds no loader unless it was registered under that
        // exact name.
        CrlLoader loader = loaders.get(scheme);
        return loader;
    }

    /**
     * Loads a CRL from given URI.
     * 
     * @param uri     URI of the CRL.
     * @param timeout max timeout
     * @return CertificateRevocationList
     * @throws CCX509CRLLoadException if error is occured in process.
     */
    public static CertificateRevocationList loadCrl(URI uri, ConnectionTimeout timeout) throws CCX509CRLLoadException {
        // A null uri fails fast with NullPointerException, before the scheme lookup.
        CrlLoader loader = getInstance(Objects.requireNonNull(uri));
        if (null == loader) {
            throw new CCX509CRLLoadException(String.format("Непідтримуваний протокол доступу в URL СВС: '%s'", uri),
                    uri.toString());
        } else {
            CertificateRevocationList crl = loader.load(uri, timeout);
            return crl;
        }
    }

}
