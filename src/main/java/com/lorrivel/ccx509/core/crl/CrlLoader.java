package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509CRLLoadException;
import com.lorrivel.ccx509.core.utils.ConnectionTimeout;

import java.math.BigInteger;
import java.net.URI;
import java.util.Date;
import java.util.Set;

/**
 * Base class for scheme-specific CRL loaders, which CrlLoaderFactory registers by the schemes they
 * report.
 */
public abstract class CrlLoader {
    /**
     * Returns string set of the protocol schemes e.g. "http", "ldap", "file" that
     * supported by this CrlLoader instance
     * 
     * @return set of strings. Every string is a name of the scheme.
     */
    public abstract Set<String> getSupportedSchemes();

    /**
     * Downloads CRL from given URI.
     * 
     * @param uri     URI of CRL
     * @param timeout connection timeout
     * 
     * @return new instance of CertificateRevocationList
     * 
     * @throws CCX509CRLLoadException if error is occured in process
     */
    public abstract CertificateRevocationList load(URI uri, ConnectionTimeout timeout) throws CCX509CRLLoadException;

    /**
     * Downloads actual version of CRL if its state is changed and returns new CRL.
     * 
     * @param uri                      URI of CRL
     * @param timeout                  connection timeout
     * @param currentCrlSerial         currently loaded crl version number
     * @param currentCrlThisUpdateTime this update time of currently loaded crl
     * @param isDeltaCrl               if true, CRL is delta, if false - main CRL
     * @return CertificateRevocationList or null if existing CRL is current
     */
    public abstract CertificateRevocationList update(URI uri, ConnectionTimeout timeout, BigInteger currentCrlSerial,
            Date currentCrlThisUpdateTime, boolean isDeltaCrl) throws CCX509CRLLoadException;

    /**
     * Convenience overload that takes the current number, thisUpdate time and delta flag from
     * currentCrlInfo. A null currentCrlInfo throws NullPointerException.
     */
    public CertificateRevocationList update(URI uri, ConnectionTimeout timeout, CertificateRevocationListInfo currentCrlInfo) throws CCX509CRLLoadException {
        BigInteger currentCrlSerial = currentCrlInfo.getCrlNumber();
        Date currentCrlTime = currentCrlInfo.getThisUpdate();
        boolean isDeltaCrl = currentCrlInfo.isDeltaCrl();
        return update(uri, timeout, currentCrlSerial, currentCrlTime, isDeltaCrl);
    }
}
