/*
 * Abstract, cloneable checker for X509 attribute certificates. Subclasses report the extensions
 * they support and check a certificate against its path, its holder's path and the unresolved
 * critical extensions, throwing CertPathValidatorException on failure.
 */
package ply.bouncycastle.x509;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.util.Collection;
import java.util.Set;

public abstract class PKIXAttrCertChecker
    implements Cloneable
{
    public abstract Set getSupportedExtensions();

    public abstract void check(X509AttributeCertificate attrCert, CertPath certPath,
        CertPath holderCertPath, Collection unresolvedCritExts) throws CertPathValidatorException;

    /**
     * Redeclared public and abstract, so any caller can clone a checker and each concrete subclass
     * must implement cloning itself.
     */
    @Override
    public abstract Object clone();
}
